/*
 * Two outcomes: a list of signatures on success, or an error code and message.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

import java.util.List;

/**
 * 批量签名回调（主线程）：每条数据的签名值（Base64），顺序与数据相同
 */
public interface BatchSignListener {

    void onSuccess(List<String> signatures);

    void onError(String errorCode, String errorMsg);
}
