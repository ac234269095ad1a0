/*
 * Describes a request to change a certificate's status, naming the certificate by its encryption
 * and signing serial numbers, on top of BaseRequestData. The three public constants give the
 * status codes named in the class comment. The remaining members are plain String fields with
 * getters and setters that store values without checks.
 */
package quatetix.saas.mobileshield.sdk.cert.cqzx.bean.request;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;

/**证书状态更新请求实体类
 *
 * @param encCertSerial 证书序列号
 * @param extend1 扩展字段
 *
 *      CERT_LOGOUT 注销
 *      CERT_FROZEN 冻结
 *      CERT_UNFREEZE 解冻
 */
public class UpdateCertStatusRequestData extends BaseRequestData {
    /**
     * The codes are Strings, not ints, so comparisons against them must use equals rather than ==;
     * for example "10".equals(CERT_LOGOUT) is true.
     */
    public static final String CERT_LOGOUT = "10";
    public static final String CERT_FROZEN = "20";
    public static final String CERT_UNFREEZE = "30";
    private String certType;
    private String encCertSerial;
    private String extend1;
    private String Extend2;
    private String Extend3;
    private String Extend4;
    private String Extend5;
    private String signCertSerial;

    public String getCertType() {
        return certType;
    }

    public String getEncCertSerial() {
        return encCertSerial;
    }

    public String getExtend1() {
        return extend1;
    }

    public String getExtend2() {
        return Extend2;
    }

    public String getExtend3() {
        return Extend3;
    }

    public String getExtend4() {
        return Extend4;
    }

    public String getExtend5() {
        return Extend5;
    }

    public String getSignCertSerial() {
        return signCertSerial;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public void setEncCertSerial(String encCertSerial) {
        this.encCertSerial = encCertSerial;
    }

    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

    /**
     * Extend2 to Extend5 are capitalised, which lets these setters assign without this., as the
     * parameter names differ in case.
     */
    public void setExtend2(String extend2) {
        Extend2 = extend2;
    }

    public void setExtend3(String extend3) {
        Extend3 = extend3;
    }

    public void setExtend4(String extend4) {
        Extend4 = extend4;
    }

    public void setExtend5(String extend5) {
        Extend5 = extend5;
    }

    public void setSignCertSerial(String signCertSerial) {
        this.signCertSerial = signCertSerial;
    }
}
