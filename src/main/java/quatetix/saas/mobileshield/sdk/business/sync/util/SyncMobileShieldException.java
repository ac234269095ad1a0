package quatetix.saas.mobileshield.sdk.business.sync.util;

/**
 * 同步接口异常：携带服务或本地返回的结果码与信息
 */
public class SyncMobileShieldException extends Exception {

    /* 本地结果码 */
    public static final String NETWORK_ERROR = "0x0A000001";

    private final String errorCode;

    public SyncMobileShieldException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
