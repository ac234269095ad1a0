package quatetix.saas.mobileshield.sdk.cert.cqzx.bean.request;

/**
 * 证书用户信息
 */
public class UserInfo {
}
