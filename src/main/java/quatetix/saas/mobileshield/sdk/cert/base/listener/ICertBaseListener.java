package quatetix.saas.mobileshield.sdk.cert.base.listener;

/**
 * 证书请求接口回调的基类
 */
public interface ICertBaseListener {
}
