/*
 * Two outcomes: a list of certificates on success, or an error code and message.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

import java.util.List;

/**
 * 证书回调（主线程）：签发的证书及其签发者证书（Base64 DER）
 */
public interface BaseCertListener {

    void onSuccess(List<String> certificates);

    void onError(String errorCode, String errorMsg);
}
