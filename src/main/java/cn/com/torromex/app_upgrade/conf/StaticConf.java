/*
 * Compile-time switch and tag that the debug logger reads before writing to the Android log.
 */
package cn.com.torromex.app_upgrade.conf;

public class StaticConf {

    public static final boolean USE_LOG = true;
    public static final String LOG_TAG = "AppUpgrade";

}
