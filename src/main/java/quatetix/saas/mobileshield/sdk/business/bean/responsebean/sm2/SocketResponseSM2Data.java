/*
 * Flat holder for every field a reply may carry; absent fields keep Java defaults, so strings stay
 * null and flags false.
 */
package quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2;

/**
 * 云服务应答数据
 */
public class SocketResponseSM2Data {
    public String msg;
    public String result;
    /* 密钥是否已登记 */
    public boolean exist;
    /* 服务端验签结果 */
    public boolean verify;
    /* 签发的证书与签发者证书（Base64 DER） */
    public String cert;
    public String caCert;
    /* 转加密后的数据（Base64） */
    public String data;
}
