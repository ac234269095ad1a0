/*
 * Plain holder; certificate and status values are all strings.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

/** 用户某类密钥记录的证书 */
public class CertInfoDataBean {
    public String signCert;
    public String encCert;
    public String encPrivate;
    public String certStatus;
}
