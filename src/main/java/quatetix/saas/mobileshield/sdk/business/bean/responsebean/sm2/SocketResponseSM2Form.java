/*
 * Its single field is named Data, capitalised to match that reply key.
 */
package quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2;

/**
 * 云服务应答 {"Data": {...}}
 */
public class SocketResponseSM2Form {
    public SocketResponseSM2Data Data;
}
