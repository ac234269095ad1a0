/*
 * Carries the fields of a request to issue a certificate from a PKCS#10 request (p10), together
 * with the subject's identity and contact details, and extends BaseRequestData. Each field is a
 * mutable String with a plain getter and setter. None of the required-field or format rules in the
 * class comment are checked here, so whoever fills the object must meet them.
 */
package quatetix.saas.mobileshield.sdk.cert.cqzx.bean.request;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;

/**P10申请证书实体类
 *
 * @param email 电子邮箱（smtp协议格式的邮件地址必填，如user@163.com）
 * @param commonName 通用名称（必填）
 * @param certType 证书类型，参见证书类型定义（必填）
 * @param p10 PKCS10（必填）
 * @param algorithm 算法，0：ECC，1：RSA（必填）
 * @param month 证书有效期（单位月，必填）
 * @param idNo 证件号码（必填）
 * @param idType 证件类型,参见证件类型定义
 * @param province 省份（修改部分选填）
 * @param city 地市(修改部分选填)
 * @param organization 单位(修改部分选填)
 * @param department 部门(修改部分选填)
 * @param gender 性别(修改部分选填)
 * @param address 地址(修改部分选填)
 * @param phone 电话(修改部分选填)
 * @param countryName 国家(修改部分选填)
 * @param postCode 邮编
 * @param extend1 扩展字段，json格式
 */
public class GenerateCertWithP10RequestData extends BaseRequestData {
    private String address;
    /**
     * algorithm is stored as text, not as a number or enum, so the class comment's codes 0 and 1
     * are passed as the strings "0" and "1", and any other string is accepted unchanged.
     */
    private String algorithm;
    private String certType;
    private String city;
    private String commonName;
    private String countryName;
    private String department;
    private String email;
    /**
     * extend1 is described as JSON but is kept as an opaque String, so callers must serialise it
     * themselves before calling setExtend1.
     */
    private String extend1;
    /**
     * The four further extension fields begin with a capital letter, and their setters assign them
     * without this. because the lower-case parameter names do not shadow them.
     */
    private String Extend2;
    private String Extend3;
    private String Extend4;
    private String Extend5;
    private String gender;
    private String idNo;
    private String idType;
    /**
     * month holds the validity length in months as a String, so a value such as "12" is kept as
     * text, and any arithmetic on it needs parsing by the caller.
     */
    private String month;
    private String organization;
    /**
     * p10 is stored exactly as given; no decoding or validation of the PKCS#10 content happens in
     * this class.
     */
    private String p10;
    private String phone;
    private String postCode;
    private String province;

    public String getAddress() {
        return address;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getCertType() {
        return certType;
    }

    public String getCity() {
        return city;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDepartment() {
        return department;
    }

    public String getEmail() {
        return email;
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

    public String getGender() {
        return gender;
    }

    public String getIdNo() {
        return idNo;
    }

    public String getIdType() {
        return idType;
    }

    public String getMonth() {
        return month;
    }

    public String getOrganization() {
        return organization;
    }

    public String getP10() {
        return p10;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getProvince() {
        return province;
    }

    /**
     * Setters store the reference with no null or blank check, so passing null simply clears a
     * previously set value.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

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

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setP10(String p10) {
        this.p10 = p10;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
