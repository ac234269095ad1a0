/*
 * Holds one mutable, process-wide address that stays null until assigned.
 */
package quatetix.saas.mobileshield.sdk;

/**
 * 云服务地址配置：设置后优先于资源 R.string.post_url
 */
public class AddressConfig {

    public static String post_url;
}
