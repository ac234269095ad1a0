/*
 * Plain mutable holder; validDays defaults to 0 and subject to null.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean;

/**
 * 自定义证书业务数据：证书主题与有效天数
 */
public class CertBusData {
    public String subject;
    public int validDays;
}
