/*
 * Extends CertResponse with one more field, responseCert, which holds the returned certificate
 * data and is null until setResponseCert is called.
 */
package quatetix.saas.mobileshield.sdk.cert.cqzx.bean.response;

import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;

public class CQZXCertResponseStr extends CertResponse {
    private CQZXCertResponseData responseCert;

    public CQZXCertResponseData getResponseCert() {
        return responseCert;
    }

    public void setResponseCert(CQZXCertResponseData responseCert) {
        this.responseCert = responseCert;
    }
}
