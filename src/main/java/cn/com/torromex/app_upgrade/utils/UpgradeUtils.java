/*
 * Writes debug messages to the Android log under the shared tag whenever the logging flag is on.
 */
package cn.com.torromex.app_upgrade.utils;

import android.util.Log;

import cn.com.torromex.app_upgrade.conf.StaticConf;

public class UpgradeUtils {

    public static void debug(String msg) {
        if (StaticConf.USE_LOG) {
            Log.d(StaticConf.LOG_TAG, msg);
        }
    }

}
