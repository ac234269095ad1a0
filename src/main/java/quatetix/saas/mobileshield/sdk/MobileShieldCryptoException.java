/*
 * Checked exception for local crypto failures; the two-argument constructor keeps the library
 * exception as its cause.
 */
package quatetix.saas.mobileshield.sdk;

/**
 * 移动盾本地密码运算异常
 */
public class MobileShieldCryptoException extends Exception {

    public MobileShieldCryptoException(String message) {
        super(message);
    }

    public MobileShieldCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
