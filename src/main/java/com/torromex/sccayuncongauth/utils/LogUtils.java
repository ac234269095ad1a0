/*
 * Thin wrappers around android.util.Log that tag every message SCCA_FACE_SDK. They write at debug,
 * info or warn level while USE_LOG is true.
 */
package com.torromex.sccayuncongauth.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Compile-time switch; while it is true, all three methods always log.
     */
    private static final Boolean USE_LOG = true;
    private static final String LOG_TAG = "SCCA_FACE_SDK";

    /**
     * 调试信息
     * @param content
     */
    public static void debug(String content) {
        if (USE_LOG) {
            Log.d(LOG_TAG, content);
        }
    }

    /**
     * 提示信息
     * @param content
     */
    public static void info(String content) {
        if (USE_LOG) {
            Log.i(LOG_TAG, content);
        }
    }

    /**
     * 警告信息
     * @param content
     */
    public static void warn(String content) {
        if (USE_LOG) {
            Log.w(LOG_TAG, content);
        }
    }
}
