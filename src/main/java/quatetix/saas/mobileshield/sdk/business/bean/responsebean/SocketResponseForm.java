/*
 * Only the nested SocketResponseData holds fields: a message string and a result string.
 */
package quatetix.saas.mobileshield.sdk.business.bean.responsebean;

/**
 * 云服务应答
 */
public class SocketResponseForm {

    public static class SocketResponseData {
        public String msg;
        public String result;
    }
}
