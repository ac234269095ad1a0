package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * 证书请求响应的基类
 */
public class CertResponse {
}
