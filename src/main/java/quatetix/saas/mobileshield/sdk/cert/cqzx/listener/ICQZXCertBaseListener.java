package quatetix.saas.mobileshield.sdk.cert.cqzx.listener;

import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;
import quatetix.saas.mobileshield.sdk.cert.cqzx.bean.response.CQZXCertResponseData;

/**
 * CQZX证书请求接口EVENT回调
 */
public interface ICQZXCertBaseListener extends ICertBaseListener {

    /**
     * CQZX证书请求成功之后回调
     * @param responseData
     */
    public void onReqSuccess(CQZXCertResponseData responseData);

    /**
     * CQZX证书请求失败之后回调
     * @param certResponse
     */
    public void onReqError(CertResponse certResponse);

}
