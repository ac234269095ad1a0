/*
 * Holds a request to renew an existing certificate from a new PKCS#10 request, on top of
 * BaseRequestData. It names the certificate by its encryption and signing serials and carries a
 * start date and a month count. Values are stored as given through paired getters and setters,
 * with no parsing or checks.
 */
package quatetix.saas.mobileshield.sdk.cert.cqzx.bean.request;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;

/**P10更新证书请求实体类
 *
 * @param encCertSerial 加密证书序列号
 * @param extend1 扩展字段
 * @param month 更新月份
 */
public class UpdateCertWithP10RequestData extends BaseRequestData {
    private String encCertSerial;
    private String extend1;
    private String Extend2;
    private String Extend3;
    private String Extend4;
    private String Extend5;
    /**
     * month is text, so a term such as "24" is passed as that string, and any conversion to a
     * number is left to the code that reads it.
     */
    private String month;
    private String p10;
    private String signCertSerial;
    private String startDate;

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

    public String getMonth() {
        return month;
    }

    public String getP10() {
        return p10;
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

    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

    /**
     * Extend2 to Extend5 are capitalised fields, so these setters can drop this. without the
     * parameter shadowing them.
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

    public void setMonth(String month) {
        this.month = month;
    }

    public void setP10(String p10) {
        this.p10 = p10;
    }

    public void setSignCertSerial(String signCertSerial) {
        this.signCertSerial = signCertSerial;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
