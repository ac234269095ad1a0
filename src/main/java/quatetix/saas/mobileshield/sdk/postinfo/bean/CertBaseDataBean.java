/*
 * Plain holder; every field, dates and status included, is kept as a string.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

/** 签名证书的基本信息 */
public class CertBaseDataBean {
    public String serialNumber;
    public String subject;
    public String issuer;
    public String notBefore;
    public String notAfter;
    public String certStatus;
}
