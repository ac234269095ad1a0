/*
 * Blocking contract for the cloud service calls: registration and a registration check,
 * certificate lookup and recording, signing history and key deletion. Each method either returns
 * its result directly or throws, with SyncMobileShieldException for errors that carry a code and
 * EOFException also declared. Keys are addressed by user, algorithm type and key length, and
 * certStatus is passed as an int.
 */
package quatetix.saas.mobileshield.sdk.postinfo.sync.define;

import java.io.EOFException;

import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;

/** 云服务信息接口 */
public interface SyncPostModel {

    void register(String userUid, String pwd, String comName, String phone, String email) throws EOFException, SyncMobileShieldException;

    void canRegisterUser(String loginid) throws EOFException, SyncMobileShieldException;

    CertInfoDataBean getCert(String userUid, int keyLength, String algType) throws EOFException, SyncMobileShieldException;

    CertBaseDataBean getCertInfo(String userUid, int keyLength, String algType) throws EOFException, SyncMobileShieldException;

    SignInfoListDataBean getSignInfoList(String userUid) throws EOFException, SyncMobileShieldException;

    void recordCert(String userUid, int keyLength, String algType, int certStatus, String encCert, String signCert,
                    String encPrivateKey) throws EOFException, SyncMobileShieldException;

    void deleteKey(String userUid, int keyLength, String algType) throws EOFException, SyncMobileShieldException;
}
