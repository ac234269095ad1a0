/*
 * Plain holder; keyExist defaults to false and the other fields to null.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

/** 用户某类密钥在云服务的信息 */
public class InfoBaseDataBean {
    public String loginid;
    public String type;
    public String udid;
    public boolean keyExist;
    public String publicKey;
    public String certStatus;
}
