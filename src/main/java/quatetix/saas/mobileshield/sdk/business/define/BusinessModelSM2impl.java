package quatetix.saas.mobileshield.sdk.business.define;

import com.google.gson.Gson;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.MobileShieldCryptoException;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.BxCipherDecObj;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Data;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Form;
import quatetix.saas.mobileshield.sdk.business.listener.BXBatchEncKeyDecListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.listener.SocketResponseListener;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodSM2;
import quatetix.saas.mobileshield.sdk.internal.common.PostRequest;

/**
 * app调用移动盾sdk操作的业务流程模块
 */
public class BusinessModelSM2impl extends BusinessModel {
    
    /**
     * appId and packageName are fixed at construction and sent with each request that carries
     * credentials. packageName is taken from the Context given to the constructor.
     */
    private final String  appId;
    private final String  packageName;

    /* 身份令牌 */
    private       String  secretKey;

    /* 通信主机请求方式 */
    private final RequestMethodSM2 requestMethod;
    
    /* 额外的参数 */
    private Map<String, String> extraParams = new HashMap<>();


    /**
     * 构造函数
     *
     * @param context   app组件
     * @param appId     用户请求id
     * @param secretKey 用户请求令牌
     */
    public BusinessModelSM2impl(@NonNull final Context context,
                                @NonNull final String appId,
                                @NonNull final String secretKey) {
        // Passes null as extraParams, so an object built with this constructor hands null to
        // withExtraParams in changePin, keyExist and keyMove.
        this(context, appId, secretKey, null);
    }

    public BusinessModelSM2impl(@NonNull Context context, @NonNull String appId, @NonNull String secretKey, Map<String, String> extraParams) {
        this.requestMethod = new RequestMethodSM2(context);
        this.appId = appId;
        this.secretKey = secretKey;
        this.packageName = BusinessLocalPublicUtils.getPackageName(context);
        // extraParams is stored as given and replaces the empty map from the field initializer.
        // Only changePin, keyExist and keyMove pass it on, through withExtraParams.
        this.extraParams = extraParams;
    }

    /**
     * Synchronous, unlike most methods here: the answer is returned as a boolean instead of going
     * through a listener.
     */
    @Override
    public boolean verifyPKCS7(@NonNull byte[] pkcs7,
                               @NonNull byte[] content) {
        return requestMethod.verifyPKCS7(pkcs7, content);
    }

    /**
     * 更新口令
     * @param secretKey
     */
    @Keep
    public void updateSecretKey(String secretKey){
        // Affects only calls made after this one. Each method reads secretKey at call time and
        // passes the String on, so a request already handed to requestMethod keeps the old token.
        // @Keep stops code shrinking from removing or renaming this method.
        this.secretKey = secretKey;
    }

    /**
     * SM2密钥生成与导出接口
     *
     * @param type     产品类型
     * @param userId   用户id
     * @param password 密钥口令
     * @param listener 通讯监听器
     */
    @Override
    public void generateKey(int type, @NonNull String userId, @NonNull String password, @Nullable String alias, @NonNull final BaseListener listener) {
        // type is not forwarded here or in any other method of this class, so every call takes the
        // SM2 request path whatever its value. alias may be null and is passed on as is.
        requestMethod.generateKey(
                appId,
                packageName,
                secretKey,
                alias,
                userId,
                password,
                listener);
    }

    /**
     * SM2密钥导出公钥接口
     *
     * @param type     产品类型
     * @param userId   用户id
     * @param listener 通讯监听器
     */
    @Override
    public void getPublicKey(int type, @NonNull String userId, @NonNull final BaseListener listener) {
        // Only userId is sent, with no appId, package name or token. localVerify, encData,
        // exportLocalCert and importLocalCert likewise send no credentials.
        requestMethod.getPublicKey(userId, listener);
    }

    /**
     * SM2密钥口令修改接口
     *
     * @param type        产品类型
     * @param userId      用户id
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @param listener    通讯监听器
     */
    @Override
    public void changePin(int type, @NonNull String userId, @NonNull String oldPassword,
                             @NonNull String newPassword, @NonNull BaseListener listener) {
        requestMethod.withExtraParams(extraParams).
                changePin (
                appId,
                packageName,
                secretKey,
                userId,
                oldPassword,
                newPassword,
                listener);
    }

    /**
     * SM2密钥口令验证接口
     *
     * @param type     产品类型
     * @param userID   用户id
     * @param password 密钥口令
     * @param listener 通讯监听器
     */
    @Override
    public void checkPin(int type, @NonNull String userID, @NonNull String password,
                            @NonNull final BaseListener listener) {
        requestMethod.checkPin(
                appId,
                packageName,
                secretKey,
                userID,
                password,
                listener);

    }

    /**
     * SM2签名接口
     *
     * @param type         产品类型
     * @param userId       用户id
     * @param password     密钥口令
     * @param digestToSign 待签名的摘要
     * @param listener     通讯监听器
     */
    @Override
    public void sign(int type, @NonNull String userId, @NonNull String password,
                        @NonNull @Size(32) byte[] digestToSign, @NonNull final BaseListener listener) {
        // @Size(32) is only checked by lint. Nothing in this class rejects a digest of another
        // length at runtime; the same holds for localVerify and serverVerify.
        requestMethod.sign(
                appId,
                packageName,
                secretKey,
                userId,
                password,
                digestToSign,
                listener);
    }

    /**
     * 查询用户密钥是否存在
     *
     * @param type     产品类型
     * @param userId   用户id
     * @param listener 通讯监听器
     */
    @Override
    public void keyExist(int type, @NonNull String userId,
                            @NonNull BaseListener listener) {
        // The argument order differs from the other calls: userId comes first, then appId and
        // secretKey, and packageName is not passed. Keep this order when editing.
        requestMethod.withExtraParams(extraParams).
                keyExist (
                userId,
                appId,
                secretKey,
                listener
                );
    }

    /**
     * 用户密钥迁移接口
     *
     * @param oldUserId  用户id
     * @param newUserId  新用户id
     * @param listener   通讯监听器
     */
    @Override
    public void keyMove(String oldUserId, @NonNull String newUserId, @NonNull BaseListener listener){
        // oldUserId carries no @NonNull and is passed on unchecked.
        requestMethod.withExtraParams (extraParams).keyMove (oldUserId, newUserId, listener);
    }

    /**
     * 本地验签接口
     *
     * @param type           产品类型
     * @param userID         用户id
     * @param digestToVerify 待验证的摘要
     * @param signature      签名值
     * @param listener       通讯监听器
     */
    @Override
    public void localVerify(int type, @NonNull String userID, @NonNull @Size(32) byte[] digestToVerify,
                               @NonNull String signature, @NonNull final BaseListener listener) {
        // The signature arrives as Base64 text and is decoded before the call; serverVerify
        // decodes it the same way. Callers must pass the Base64 form, not raw bytes turned into a
        // String.
        requestMethod.localVerify(
                userID,
                digestToVerify,
                BusinessLocalPublicUtils.base64decode(signature),
                listener);
    }

    /**
     * 本机数字证书验签接口
     *
     * @param signedContent 原文信息签名值
     * @param signature     数字签名
     * @param signPk        SM2证书公钥
     */
    @Override
    public boolean certVerifySignature(byte[] signedContent, byte[] signature, byte[] signPk, int type)
            throws MobileShieldCryptoException {
        // Static call that uses none of this instance's credentials, and type is ignored. The
        // result is returned synchronously, and failure is declared as MobileShieldCryptoException
        // to the caller.
        return RequestMethodSM2.certVerifySignature(signedContent, signature, signPk);
    }

    /**
     * SM2服务端验签接口
     *
     * @param type           产品类型
     * @param userId         用户id
     * @param digestToVerify 待验证的摘要
     * @param signature      签名值
     * @param listener       通讯监听器
     */
    @Override
    public void serverVerify(int type, @NonNull String userId, @NonNull @Size(32) byte[] digestToVerify,
                                @NonNull String signature, @NonNull final BaseListener listener) {
        requestMethod.serverVerify(
                appId,
                packageName,
                secretKey,
                userId,
                digestToVerify,
                BusinessLocalPublicUtils.base64decode(signature),
                listener);
    }

    /**
     * 数字信封加密接口
     *
     * @param type          产品类型
     * @param userId        用户id
     * @param dataToEncrypt 待加密数据
     * @param listener      通讯监听器
     */
    @Override
    public void encData(int type, @NonNull String userId, @NonNull byte[] dataToEncrypt, @NonNull final BaseListener listener) {
        requestMethod.encData(
                userId,
                dataToEncrypt,
                listener
        );
    }

    /**
     * 数字信封解密接口（口令加密）
     *
     * @param type          产品类型
     * @param userId        用户id
     * @param password      密码
     * @param dataToDecrypt 待解密的数据
     * @param listener      通讯监听器
     */
    @Override
    public void decData(int type, @NonNull String userId, @NonNull String password, @NonNull byte[] dataToDecrypt, @NonNull final BaseListener listener) {
        requestMethod.decData(
                appId,
                packageName,
                secretKey,
                userId,
                password,
                dataToDecrypt,
                listener);
    }

    /**
     * 非对称RSA算法单条数据解密
     *
     * @param type          产品类型
     * @param userId        用户id
     * @param pin           密码
     * @param dataToDecrypt 待解密的数据
     * @param encCert       加密证书
     * @param encKey        加密证书对应的私钥
     * @param listener      通讯监听器
     */
    @Override
    public void decDataByEncCert(int type, @NonNull String userId, @NonNull String pin, @NonNull byte[] dataToDecrypt, @NonNull byte[] encCert,
                                    @NonNull byte[] encKey, int rsaSignAlg, int rsaPaddingAlg, @Nullable byte[] oaepParam, @NonNull BaseListener listener) {
        // oaepParam may be null. rsaSignAlg and rsaPaddingAlg are passed through without any check
        // in this class.
        requestMethod.decDataByEncCert(appId, packageName, secretKey, userId, pin, dataToDecrypt, encCert, encKey, rsaSignAlg, rsaPaddingAlg, oaepParam, listener);

    }

    /**
     * 根据加密密钥封装的数字信封进行解密操作
     *
     * @param type          产品类型
     * @param userId        用户id
     * @param pin           密码
     * @param dataToDecrypt 加密密钥封装的待解密的数据
     * @param listener      通讯监听器
     */
    @Override
    public void decEncEnvelopeBX(int type, @NonNull String userId, @NonNull String pin, @NonNull byte[] dataToDecrypt, @NonNull final BaseListener listener) {
        requestMethod.decEncEnvelopeBX(
                appId,
                packageName,
                secretKey,
                userId,
                pin,
                dataToDecrypt,
                listener);
    }

    /**
     * 根据加密密钥封装的数字信封进行解密操作
     *
     * @param type          产品类型
     * @param userId        用户id
     * @param pin           密码
     * @param dataToDecrypt 加密密钥封装的待解密的数据
     * @param listener      通讯监听器
     */
    @Override
    public void decEncEnvelopeGLD(int type, @NonNull String userId, @NonNull String pin, @NonNull byte[] dataToDecrypt, @NonNull final BaseListener listener) {
        requestMethod.decEncEnvelopeGLD(
                appId,
                packageName,
                secretKey,
                userId,
                pin,
                dataToDecrypt,
                listener);
    }

    /**
     * 根据本地加密密钥对待解密的密钥信封blob进行解密
     *
     * @param userId        用户id
     * @param pin           密码
     * @param dataToDecrypt 待解密的密钥信封blob
     * @param listener      通讯监听器
     */
    @Override
    public void decDataAndGetEncKeyBX(@NonNull String userId, @NonNull String pin, @NonNull byte[] dataToDecrypt, int pinnedId, int outputType, byte[] extendedInfo, @NonNull BaseListener listener) {
        requestMethod.decDataAndGetEncKeyBX (
                appId,
                packageName,
                secretKey,
                userId,
                pin,
                dataToDecrypt,
                pinnedId,
                outputType,
                extendedInfo,
                listener);
    }

    /**
     * 根据本地加密密钥对待解密的密钥信封blob进行解密
     *
     * @param userId        用户id
     * @param pin           密码
     * @param dataToDecrypt 待解密的密钥信封blob
     * @param listener      通讯监听器
     */
    @Override
    public void decDataAndGetEncKeyGLD(@NonNull String userId, @NonNull String pin, @NonNull byte[] dataToDecrypt, int pinnedId, int outputType, byte[] extendedInfo, @NonNull BaseListener listener) {
        requestMethod.decDataAndGetEncKeyGLD (
                appId,
                packageName,
                secretKey,
                userId,
                pin,
                dataToDecrypt,
                pinnedId,
                outputType,
                extendedInfo,
                listener);
    }

    /**
     * 数字信封解密接口（口令加密）
     *
     * @param type
     * @param userId
     * @param pin
     * @param listener
     */
    @Override
    public void decDataStartByServer(int type, @NonNull String userId, @NonNull String pin, @NonNull byte[] dataToDecrypt, @NonNull final BaseListener listener) {
        requestMethod.decDataStartByServer(
                appId,
                packageName,
                secretKey,
                userId,
                pin,
                dataToDecrypt,
                listener);
    }

    /**
     * 数字信封解密客户端接口（一）
     *
     * @param userId
     * @param pin
     * @param inData       输入的待处理数据
     * @param extendedInfo 辅助信息
     * @param listener
     */
    @Override
    public void decGBDigitalEnvelopeClient1(@NonNull String userId, @NonNull String pin, @NonNull byte[] inData, int pinnedId, int outputType, byte[] extendedInfo, @NonNull BaseListener listener) {
        requestMethod.decGBDigitalEnvelopeClient1(appId, packageName, secretKey, userId, pin, inData, pinnedId, outputType, extendedInfo, listener);
    }

    /**
     * 数字信封解密服务端接口
     *
     * @param userId
     * @param pin
     * @param inData        输入的待解密数据
     * @param listener
     */
    @Override
    public void decGBDigitalEnvelopeServer(@NonNull String userId, @NonNull String pin, @NonNull byte[] inData, @NonNull BaseListener listener) {
        requestMethod.decGBDigitalEnvelopeServer(appId, packageName, secretKey, userId, pin, inData, listener);
    }

    /**
     * 数字信封解密客户端接口（二）
     *
     * @param userId
     * @param pin
     * @param inData        输入的待处理数据
     * @param extendedInfo  辅助信息
     * @param listener
     */
    @Override
    public void decGBDigitalEnvelopeClient2(@NonNull String userId, @NonNull String pin, @NonNull byte[] inData, int pinnedId, int outputType, byte[] extendedInfo, @NonNull BaseListener listener) {
        requestMethod.decGBDigitalEnvelopeClient2(appId, packageName, secretKey, userId, pin, inData, pinnedId, outputType, extendedInfo, listener);
    }

    /**
     * 导出本地证书接口
     *
     * @param listener
     */
    @Override
    public void exportLocalCert(int type, @NonNull String userId, @NonNull BaseListener listener) {
        requestMethod.exportLocalCert(userId, listener);
    }

    /**
     * 导入本地证书接口
     *
     * @param type
     * @param userId
     */
    @Override
    public void importLocalCert(int type, @NonNull String userId, String cert, @NonNull BaseListener listener) {
        requestMethod.importLocalCert(userId, cert, listener);
    }

    /**
     * 注销证书接口
     *
     * @param type
     * @param userId
     * @param listener
     */
    @Override
    public void logoutCert(int type, @NonNull String userId, @NonNull BaseListener listener) {
        requestMethod.logoutCert(appId, packageName, secretKey, userId, listener);
    }

    /**
     * 申请证书接口
     *
     * @param type
     * @param userId
     * @param listener
     */
    @Override
    public void generateCert_FJJH(int type, @NonNull String userId, @NonNull String password, @NonNull UserInfoForP10Data userInfoForP10Data, @NonNull BaseListener listener) {
        requestMethod.generateCert_FJJH (
                appId,
                packageName,
                secretKey,
                userId,
                password,
                userInfoForP10Data,
                listener);
    }

    /**
     * 生成自定义证书接口
     *
     * @param type
     * @param cusCertId
     * @param cusCertPass
     * @param certBusData
     * @param listener
     */
    @Override
    public void generateKeyCusCert(int type, @NonNull String cusCertId, @NonNull String cusCertPass, @NonNull CertBusData certBusData, @NonNull final BaseCertListener listener) {
        requestMethod.generateKeyCusCert (
                appId,
                packageName,
                secretKey,
                cusCertId,
                cusCertPass,
                certBusData,
                listener);
    }

    /**
     * 更新自定义证书接口
     *
     * @param type
     * @param cusCertId 自定义证书UserId
     * @param certBusData
     * @param listener
     */
    @Override
    public void updateCusCert(int type, @NonNull String cusCertId, @NonNull CertBusData certBusData, @NonNull final BaseCertListener listener) {
        requestMethod.updateCusCert(
                appId,
                packageName,
                secretKey,
                cusCertId,
                certBusData,
                listener);
    }

    /**
     * 导入P10接口
     *
     * @param type
     * @param userId
     * @param pin
     * @param listener
     */
    @Override
    public void importP10(int type, @NonNull String userId, @NonNull String pin, @NonNull String p10FilePath, @NonNull BaseListener listener) {
        requestMethod.importP10(
                appId,
                packageName,
                secretKey,
                userId,
                pin,
                p10FilePath,
                listener);
    }

    /**
     * SM2证书本机PKCS7签名接口
     *
     * @param type
     * @param userId
     * @param pin
     * @param inDataToBeSigned 被签名的原文内容
     * @param listener
     */
    @Override
    public void signPKCS7(int type, @NonNull String userId, @NonNull String pin, @NonNull byte[] inDataToBeSigned,
                             @NonNull String originTxt, @NonNull final String ips,
                             @NonNull final BaseListener listener) {
        requestMethod.signPKCS7 (
                appId,
                packageName,
                secretKey,
                userId,
                pin,
                inDataToBeSigned,
                originTxt,
                ips,
                listener);
    }

    /**
     * 生成CSR接口
     *
     * @param type
     * @param userId
     * @param pin
     * @param kmiIpAndPort 服务地址端口
     * @param subjectDN    subjectDN
     * @param listener
     */
    @Override
    public void generateCSR(int type, @NonNull String userId, @NonNull String pin, @NonNull String kmiIpAndPort, @NonNull String subjectDN,
                               @NonNull final BaseListener listener) {
        // kmiIpAndPort goes before userId here, which is not the order of this method's
        // parameters.
        requestMethod.generateCSR(appId,
                packageName,
                secretKey,
                kmiIpAndPort,
                userId,
                pin,
                subjectDN,
                listener
        );
    }

    /**
     * 更新证书接口
     *
     * @param type
     * @param userId
     * @param pin
     * @param listener
     */
    @Override
    public void updateCert(int type, @NonNull String userId, @NonNull String pin, @NonNull final BaseListener listener) {
        requestMethod.updateCert(
                appId,
                packageName,
                secretKey,
                userId,
                pin,
                listener);
    }

    /**
     * 批量签名接口
     *
     * @param type         产品类型
     * @param userId       用户id
     * @param utcTime      当前时间
     * @param digestToSign 需要加签的摘要信息
     * @param listener     通讯监听器
     */
    @Override
    public void batchSign(int type, @NonNull String userId,
                             @NonNull String utcTime, List<String> digestToSign,
                             @NonNull final BatchSignListener listener) {
        // digestToSign has no @NonNull and is handed on as is. Results come back through
        // BatchSignListener rather than BaseListener; batchSignP7 works the same way.
        requestMethod.batchSign(
                appId,
                packageName,
                secretKey,
                userId,
                utcTime,
                digestToSign,
                listener);
    }

    /**
     * 批量PKCS7签名接口
     *
     * @param type         产品类型
     * @param userId       用户id
     * @param utcTime      当前时间
     * @param digestToSign 需要加签的摘要信息
     * @param listener     通讯监听器
     */
    @Override
    public void batchSignP7(int type, @NonNull String userId,
                             @NonNull String utcTime, List<String> digestToSign,
                             @NonNull String originTxt, @NonNull String ips,
                             @NonNull final BatchSignListener listener) {
        requestMethod.batchSignP7(
                appId,
                packageName,
                secretKey,
                userId,
                utcTime,
                digestToSign,
                originTxt,
                ips,
                listener);
    }

    /**
     * 生成证书接口
     *
     * @param type
     * @param userId
     * @param password
     * @param listener
     */
    @Override
    public void genCert(int type, @NonNull String userId, @NonNull String password, @NonNull BaseListener listener) {
        requestMethod.genCert(appId, packageName, secretKey, userId, password, listener);
    }

    /**
     * 生成SWCA证书接口
     *
     * @param type
     * @param userId
     * @param password
     * @param subject
     * @param listener
     */
    @Override
    public void genCertSWCA(int type, @NonNull String userId, @NonNull String password, @NonNull String subject, @NonNull BaseListener listener) {
        requestMethod.genCertSWCA(appId, packageName, secretKey, userId, password, subject, listener);
    }

    /**
     * 更新SWCA证书接口
     *
     * @param type
     * @param userId
     * @param password
     * @param subject
     * @param listener
     */
    @Override
    public void updateCertSWCA(int type, @NonNull String userId, @NonNull String password, @NonNull String subject, @NonNull BaseListener listener) {
        requestMethod.updateCertSWCA(appId, packageName, secretKey, userId, password, subject, listener);
    }

    /**
     * 注销SWCA证书接口
     *
     * @param type
     * @param userId
     * @param subject
     * @param listener
     */
    @Override
    public void logoutCertSWCA(int type, @NonNull String userId, @NonNull String subject, @NonNull BaseListener listener) {
        requestMethod.logoutCertSWCA(appId, packageName, secretKey, userId, subject, listener);
    }

    /**
     * 生成SWCA密钥和证书接口
     *
     * @param type
     * @param userId
     * @param password
     * @param content
     * @param listener
     */
    @Override
    public void genKeyAndCertSWCA(int type, @NonNull String userId, @NonNull String password, @NonNull String content, @NonNull BaseListener listener) {
        requestMethod.genKeyAndCertSWCA(appId, packageName, secretKey, userId, password, content, listener);
    }

    /**
     * 批量解密接口
     *
     * @param type
     * @param userId
     * @param password
     * @param EncData
     * @param listener
     */
    @Override
    public void decMultipleDataBX(int type, @NonNull String userId, @NonNull String password, List<BxCipherDecObj> EncData, @NonNull final BXBatchEncKeyDecListener listener) {
        requestMethod.decMultipleData(appId, packageName, secretKey, userId, password, EncData, listener);
    }

    /**
     * 批量解密数据
     *
     * @param type
     * @param userId
     * @param password
     * @param EncData
     * @param listener
     */
    @Override
    public void decMultipleDataGLD(int type, @NonNull String userId, @NonNull String password, List<BxCipherDecObj> EncData, @NonNull final BXBatchEncKeyDecListener listener) {
        requestMethod.decMultipleData(appId, packageName, secretKey, userId, password, EncData, listener);

    }


    /**
     * PKCS7无可信时间戳的加签动作
     *
     * @param type     产品类型
     * @param userId   用户id
     * @param password 密钥口令
     * @param listener 通讯监听器
     */
    @Override
    public void signPKCS7NoAuthContent(int type, @NonNull final String userId,
                                          @NonNull final String password, @NonNull final byte[] utcTime,
                                          @NonNull final String digest, @NonNull final String ips,
                                          @NonNull final BaseListener listener) throws IOException {
        // The IOException declared on this method is not handled here and reaches the caller.
        requestMethod.signPKCS7NoAuthContent(
                appId,
                packageName,
                secretKey,
                userId,
                password,
                utcTime,
                digest,
                ips,
                listener);
    }

    /**
     * 定义接口消息处理的回调数据
     */
    public static class ResponseHandler extends Handler {

        /**
         * The nested class is static and holds the Context weakly, so a pending message does not
         * keep an Activity or other Context alive. The listener is held strongly for the life of
         * the handler.
         */
        private final WeakReference<Context> contextRef;
        private final SocketResponseListener listener;

        /**
         * The implicit super() binds this handler to the Looper of the constructing thread. It
         * must be built on a thread that has a Looper, such as the main thread, and handleMessage
         * and both listener callbacks run on that thread.
         */
        public ResponseHandler(Context context, SocketResponseListener listenerIn) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listenerIn;
        }

        @Override
        public void handleMessage(Message msg) {
            Gson gson = new Gson();

            // Once the Context has been collected, messages are dropped and the listener gets
            // neither onResponse nor onError.
            Context context = contextRef.get();
            if (context != null) {
                String res = null;
                // Only what == 100 is handled, with the JSON reply carried as a String in obj. A
                // message with any other code is ignored and produces no callback.
                if (msg.what == 100) {
                    try {
                        res = (String) msg.obj;
                    } catch (Exception ignore) {
                    }
                    SocketResponseSM2Form socketResponseForm = gson.fromJson(res, SocketResponseSM2Form.class);
                    // Calling equals on the constant keeps a null result on the error branch
                    // instead of throwing.
                    if (PostRequest.SUCCESS.equals(socketResponseForm.Data.result)) {
                        listener.onResponse(socketResponseForm);
                    } else {
                        // The error side gets the generic SocketResponseForm data shape, not the
                        // SM2 form. Only msg and result are copied, so no other field of the SM2
                        // reply reaches onError.
                        SocketResponseForm.SocketResponseData socketResponseData  = new SocketResponseForm.SocketResponseData();
                        SocketResponseSM2Data responseData = socketResponseForm.Data;
                        socketResponseData.msg = responseData.msg;
                        socketResponseData.result = responseData.result;
                        listener.onError(socketResponseData);
                    }
                }
            }
        }

    }
}
