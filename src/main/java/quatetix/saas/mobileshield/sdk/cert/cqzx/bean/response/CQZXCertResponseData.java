/*
 * Holds the certificate material returned for a request: the signing and encryption certificates,
 * the encrypted private key and the PIN, each as an undecoded String with a getter and setter.
 */
package quatetix.saas.mobileshield.sdk.cert.cqzx.bean.response;

/**证书响应数据
 *
 * @param encCert 加密证书(经过P7编码)
 * @param encKey 加密私钥密文，BASE64格式编码
 * @param pfxCertPin 加密证书PIN码
 * @param signCert 签名证书(经过P7编码)
 */
public class CQZXCertResponseData {
    private String encCert;
    /**
     * encKey stays in its encoded form here; decoding and decryption are left to whoever reads it.
     */
    private String encKey;
    private String pfxCertPin;
    private String signCert;

    public String getEncCert() {
        return encCert;
    }

    public String getEncKey() {
        return encKey;
    }

    public String getPfxCertPin() {
        return pfxCertPin;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setEncCert(String encCert) {
        this.encCert = encCert;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public void setPfxCertPin(String pfxCertPin) {
        this.pfxCertPin = pfxCertPin;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }
}
