/*
 * Two outcomes with different types: a parsed SocketResponseSM2Form reply, or a
 * SocketResponseForm.SocketResponseData that carries message and result text.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Form;

/**
 * 云服务应答回调
 */
public interface SocketResponseListener {

    void onResponse(SocketResponseSM2Form response);

    void onError(SocketResponseForm.SocketResponseData error);
}
