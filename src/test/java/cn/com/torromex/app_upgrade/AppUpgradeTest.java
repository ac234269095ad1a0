/*
 * Exercises the app-upgrade flow under Robolectric against a local HTTP server started once for
 * the class. A version check either does nothing, shows a toast or opens an upgrade dialog, and
 * the dialog's buttons download the package and start an install intent or open a store link. The
 * helpers chain: start fires checkVersion, check waits for the dialog, installThrough clicks
 * through the download, and assertInstallsTheServedApk compares the resulting intent with the
 * served bytes. Asynchronous work is awaited by polling while the main looper is drained.
 */
package cn.com.torromex.app_upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.com.torromex.app_upgrade.listener.HttpCallBack;
import cn.com.torromex.app_upgrade.utils.HttpUtils;
import standin.StandInServer;

/** The version check from AppUpgrade, the upgrade dialogs, download and install, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

    /**
     * Package bytes that every published app serves; the install checks compare the downloaded
     * file with them.
     */
    static final byte[] APK = "PK apk bytes".getBytes();
    static final StandInServer SERVER = start();

    private Activity activity;

    /**
     * Publishes 'forced' at 2.0 with update type 1, and 'optional' at 1.5.1 and 'store' at 3.0
     * with type 2; only 'store' carries a market URL. Port 0 lets the server pick a free port.
     * Checked exceptions are rethrown as IllegalStateException so the static initializer can call
     * this method.
     */
    static StandInServer start() {
        try {
            StandInServer server = new StandInServer(0);
            server.publishApp("forced", "2.0", "<b>fixes</b>", 1, APK, false, null);
            server.publishApp("optional", "1.5.1", "more", 2, APK, true, null);
            server.publishApp("store", "3.0", "store", 2, APK, false, "market://details?id=x");
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    /**
     * Polls every 5 ms and idles the main looper on each round, so callbacks posted from
     * background threads get to run. The test fails once 20 s pass without the condition holding.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    private void start(String appKey, String version) {
        Map<String, String> params = new HashMap<>();
        params.put("appKey", appKey);
        params.put("appVersion", version);
        new AppUpgrade().checkVersion(activity, SERVER.upgradeUrl(), params);
    }

    /**
     * Waits until ShadowDialog has recorded a dialog and returns the latest one.
     */
    private Dialog check(String appKey, String version) throws InterruptedException {
        start(appKey, version);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the given button and waits for the status text that marks a finished download. It
     * then checks that the progress bar reached 100, taps the text to install, and returns the
     * next activity intent recorded on the application's shadow.
     */
    private Intent installThrough(Dialog dialog, int button) throws Exception {
        dialog.findViewById(button).performClick();
        TextView text = dialog.findViewById(R.id.upgrade_download_text);
        waitUntil(() -> "下载完成，点击安装".equals(text.getText().toString()));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.upgrade_process)).getProgress());
        text.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertInstallsTheServedApk(Intent intent) throws Exception {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("cn.com.torromex.app_upgrade.fileprovider", intent.getData().getAuthority());
        // The content URI's path is the file's absolute path behind a /root segment, so removing
        // that prefix gives the downloaded file, whose bytes must equal APK.
        File apk = new File(intent.getData().getPath().substring("/root".length()));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void upToDateShowsNothingAndAnUnknownKeyShowsTheToast() throws Exception {
        // 'forced' is published at 2.0, so this check finds no newer version. The unknown key
        // makes the server answer with an error, and that error appears in the toast text.
        start("forced", "2.0");
        start("nobody", "1.0");
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("版本更新检查异常：unknown app key nobody", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcedUpdateDownloadsFromApkFilePathAndInstalls() throws Exception {
        // 1.9.9 is below 2.0, so the dialog opens; the HTML tags in the description are dropped in
        // the content view.
        Dialog dialog = check("forced", "1.9.9");
        assertEquals("发现新版本2.0", ((TextView) dialog.findViewById(R.id.upgrade_title)).getText().toString());
        assertEquals("fixes", ((TextView) dialog.findViewById(R.id.upgrade_content)).getText().toString());
        // Update type 1 shows only the upgrade-now row and hides the row that type 2 uses.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgrade_now_view).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.upgrade_view).getVisibility());

        assertInstallsTheServedApk(installThrough(dialog, R.id.upgradeNowBtn));
    }

    @Test
    public void optionalUpdateDownloadsByApkFileIdAndCanBeCancelled() throws Exception {
        Dialog dialog = check("optional", "1.5");
        // Type 2 swaps the rows: the upgrade row, which holds the cancel button, is shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgrade_view).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.upgrade_now_view).getVisibility());

        assertInstallsTheServedApk(installThrough(dialog, R.id.upgradeBtn));
        dialog.findViewById(R.id.cancelBtn).performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void marketUrlOpensTheStoreAndADownloadErrorShowsItsToast() throws Exception {
        // 'store' carries a market URL, so the upgrade button starts an activity on that URI from
        // the host activity instead of downloading.
        check("store", "1.0").findViewById(R.id.upgradeBtn).performClick();
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());

        // Points the download at a file name the server was never given, by swapping the path of
        // the version-check URL.
        JSONObject missing = new JSONObject().put("updateType", 1).put("apkFilePath",
                SERVER.upgradeUrl().replace("open/mobileapp/fetchAppVersion", "file/downloadApk/missing"));
        // Both UpgradeDialog classes must recover the same way: after the failed download, the
        // upgrade-now row shows again and the progress row is hidden.
        for (Dialog broken : new Dialog[]{new solrino.solrino.solrino.solrino.sccad.UpgradeDialog(activity, missing,
                SERVER.upgradeUrl()), new cn.com.torromex.app_upgrade.view.UpgradeDialog(activity, missing)}) {
            broken.show();
            broken.findViewById(R.id.upgradeNowBtn).performClick();
            waitUntil(() -> broken.findViewById(R.id.upgrade_now_view).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, broken.findViewById(R.id.upgrade_download_process_view).getVisibility());
        }
        // At least one of the two failures showed the download-failed toast.
        assertTrue(ShadowToast.showedToast("升级包下载失败"));
    }

    @Test
    public void viewUpgradeDialogDownloadsWithHttpUtilsAndDoPostAnswers() throws Exception {
        // The dialog is built directly rather than through a version check, and points at the
        // 'forced' 2.0 package.
        JSONObject body = new JSONObject().put("appVersion", "2.0").put("updateType", 2)
                .put("apkFilePath", SERVER.upgradeUrl().replace("open/mobileapp/fetchAppVersion", "file/downloadApk/forced-2.0"));
        cn.com.torromex.app_upgrade.view.UpgradeDialog dialog = new cn.com.torromex.app_upgrade.view.UpgradeDialog(activity, body);
        dialog.show();
        assertInstallsTheServedApk(installThrough(dialog, R.id.upgradeBtn));

        // A one-element array lets the anonymous callback store its result. The asserts read it
        // right after each doPost, so they rely on the callback having run before doPost returns.
        Object[] answer = new Object[1];
        HttpCallBack callBack = new HttpCallBack() {
            public void success(Object object) {
                answer[0] = object;
            }

            public void fail(String message) {
                answer[0] = message;
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("appKey", "optional");
        params.put("appVersion", "1.0");
        HttpUtils.doPost(SERVER.upgradeUrl(), params, callBack);
        // The answer for 'optional' at 1.0 carries the published version 1.5.1 under "body".
        assertEquals("1.5.1", ((JSONObject) answer[0]).getJSONObject("body").getString("appVersion"));
        // Port 1 on the loopback address is expected to refuse the connection, so the callback
        // receives the network-error message.
        HttpUtils.doPost("http://127.0.0.1:1/closed", params, callBack);
        assertEquals("网络请求异常", answer[0]);
    }
}
