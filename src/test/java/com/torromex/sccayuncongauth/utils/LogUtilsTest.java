/*
 * Logs one message each at debug, info and warn through LogUtils, then reads Robolectric's
 * captured log to check that all three arrive under the SCCA_FACE_SDK tag, in call order.
 */
package com.torromex.sccayuncongauth.utils;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Test
    public void logsUnderTheSdkTagAtEachLevel() {
        LogUtils.debug("d");
        LogUtils.info("i");
        LogUtils.warn("w");

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SCCA_FACE_SDK")) {
            // Joins the priority number and the message, so a debug call with "d" becomes
            // Log.DEBUG followed by "d", such as "3d".
            logged.add(item.type + item.msg);
        }
        assertEquals(List.of(Log.DEBUG + "d", Log.INFO + "i", Log.WARN + "w"), logged);
    }
}
