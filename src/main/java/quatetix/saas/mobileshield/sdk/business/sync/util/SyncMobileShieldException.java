/*
 * Checked exception that pairs a result code with the message: the code is fixed at construction
 * and read through getErrorCode, while the message is kept by Exception. Codes are plain strings,
 * whether taken from the constants here or from elsewhere.
 */
package quatetix.saas.mobileshield.sdk.business.sync.util;

/**
 * 同步接口异常：携带服务或本地返回的结果码与信息
 */
public class SyncMobileShieldException extends Exception {

    /* 本地结果码 */
    public static final String NETWORK_ERROR = "0x0A000001";
    public static final String PARAM_ERROR = "0x0A000002";
    public static final String KEY_NOT_FOUND = "0x0A000003";
    public static final String PIN_ERROR = "0x0A000004";
    public static final String CRYPTO_ERROR = "0x0A000005";

    private final String errorCode;

    public SyncMobileShieldException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
