package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * 证书请求实体的基类
 */
public class BaseRequestData {
}
