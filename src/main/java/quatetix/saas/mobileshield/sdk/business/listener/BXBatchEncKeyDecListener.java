/*
 * Two outcomes: a list of plaintexts on success, or an error code and message.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

import java.util.List;

/**
 * 批量解密回调（主线程）：每条密文的明文（Base64），顺序与密文相同
 */
public interface BXBatchEncKeyDecListener {

    void onSuccess(List<String> plainData);

    void onError(String errorCode, String errorMsg);
}
