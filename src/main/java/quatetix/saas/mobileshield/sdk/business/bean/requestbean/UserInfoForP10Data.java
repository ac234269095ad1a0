/*
 * Plain mutable holder of subject name parts; unset fields stay null, and nothing here validates
 * them.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean;

/**
 * 申请证书的用户信息，构成证书主题
 */
public class UserInfoForP10Data {
    public String countryName;
    public String province;
    public String city;
    public String organization;
    public String department;
    public String commonName;
    public String email;
}
