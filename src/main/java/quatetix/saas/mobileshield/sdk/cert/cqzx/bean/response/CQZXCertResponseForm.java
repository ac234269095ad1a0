/*
 * Pairs the response payload in Data with its signature and algorithm name in SignV, using public
 * fields.
 */
package quatetix.saas.mobileshield.sdk.cert.cqzx.bean.response;

public class CQZXCertResponseForm {
    public CQZXCertResponseStr Data;
    public static class CQZXSignV{
        public String signAlgorithm;
        public String signature;
    }

    public CQZXSignV SignV;
}
