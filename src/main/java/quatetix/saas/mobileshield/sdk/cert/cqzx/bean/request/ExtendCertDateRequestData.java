/*
 * Holds the fields of a certificate date-extension request as plain mutable strings on top of
 * BaseRequestData; callers fill it through the setters and read it back through the getters, and
 * nothing here checks, parses or converts a value.
 */
package quatetix.saas.mobileshield.sdk.cert.cqzx.bean.request;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;

/**证书延期请求实体类
 * @param endDate 证书延期终止日期
 * @param extend1 扩展字段
 */
public class ExtendCertDateRequestData extends BaseRequestData {
    /**
     * Every field starts as null and stays null until its setter is called, so a request built
     * without a given setter call carries null for that field.
     */
    private String encCertSerial;
    private String endDate;
    private String extend1;
    private String Extend2;
    private String Extend3;
    private String Extend4;
    private String Extend5;
    private String signCertSerial;
    /**
     * startDate and endDate are plain strings with no format enforced here; whatever text the
     * caller passes is stored and returned unchanged.
     */
    private String startDate;

    public String getEncCertSerial() {
        return encCertSerial;
    }

    public String getEndDate() {
        return endDate;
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

    public String getStartDate() {
        return startDate;
    }

    public void setEncCertSerial(String encCertSerial) {
        this.encCertSerial = encCertSerial;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

    /**
     * Extend2 to Extend5 begin with a capital letter, so these setters can assign them without
     * this., since the lower-case parameter does not shadow the field.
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

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
