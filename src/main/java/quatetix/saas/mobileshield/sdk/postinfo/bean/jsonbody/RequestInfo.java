/*
 * Request body holder: a command name plus one Data object of string fields. Data is an inner,
 * non-static class, so each instance needs an enclosing RequestInfo, as in info.new Data().
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody;

/** 云服务请求：命令与数据 */
public class RequestInfo {
    public String command;
    public Data data;

    public class Data {
        public String appId;
        public String secretKey;
        public String companyId;
        public String loginid;
        public String udid;
        public String type;
        public String passwd;
        public String comname;
        public String phone;
        public String email;
        public String signCert;
        public String encCert;
        public String encPrivate;
        public String operType;
    }
}
