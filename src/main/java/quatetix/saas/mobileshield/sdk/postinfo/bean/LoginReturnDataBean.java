/*
 * Holds an answer's result code and message in two public fields.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

/** 注册、用户校验、删除密钥、记录证书的应答 */
public class LoginReturnDataBean {
    public String result;
    public String msg;
}
