/*
 * When run, builds an UpgradeDialog from the response body and the upgrade's callback and shows
 * it; UpgradeResultHandler posts it to the main looper so the dialog is created on the UI thread.
 */
package appupgrade.internal.version.check;

import android.content.Context;
import android.util.Log;

import solrino.solrino.solrino.solrino.sccad.UpgradeDialog;

import cn.com.torromex.app_upgrade.AppUpgrade;

import org.json.JSONObject;

public class UpgradeDialogRunnable implements Runnable{

    public final AppUpgrade upgrade;
    public final Context context;
    public final JSONObject body;

    public UpgradeDialogRunnable(AppUpgrade upgrade, Context context, JSONObject body) {
        this.upgrade = upgrade;
        this.context = context;
        this.body = body;
    }

    @Override
    public void run() {
        Log.d("AppUpgrade", "弹窗处理");
        UpgradeDialog upgradeDialog = new UpgradeDialog(context, body,upgrade.upgradecallback);
        upgradeDialog.show();
    }
}
