/*
 * Holder of a record list; signList stays null until set, and its entries are plain string
 * holders.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

import java.util.List;

/** 用户的签名记录 */
public class SignInfoListDataBean {
    public List<SignInfo> signList;

    public static class SignInfo {
        public String type;
        public String time;
        public String data;
        public String signature;
    }
}
