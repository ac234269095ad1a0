/*
 * Two outcomes: one result string on success, or an error code and message.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

/**
 * 接口结果回调（主线程）：字节结果为Base64文本
 */
public interface BaseListener {

    void onSuccess(String result);

    void onError(String errorCode, String errorMsg);
}
