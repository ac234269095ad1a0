/*
 * Interprets the parsed upgrade-check response on the background thread of UpgradeCheckTask and
 * moves all UI work to the main looper. A result_code of 0 with an updateType other than 3 posts
 * an UpgradeDialogRunnable built from the task's upgrade and context; any other result_code posts
 * a short Toast showing result_msg. Input that is not a JSONObject is ignored.
 */
package appupgrade.internal.version.check;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeResultHandler{

    @SuppressLint("StaticFieldLeak")
    public final UpgradeCheckTask task;
    public UpgradeResultHandler(UpgradeCheckTask task) {
        this.task = task;
    }

    public void onResponse(Object contentObject) {
        if(contentObject instanceof JSONObject){
            JSONObject wholeBean = (JSONObject) contentObject;
            // optInt returns 0 when result_code is absent, so a response without it takes the
            // success branch.
            int result_code = wholeBean.optInt("result_code");
            String result_msg = wholeBean.optString("result_msg");
            if (result_code == 0) {
                try {
                    // A missing or non-object body throws JSONException; it is printed and no
                    // dialog is shown.
                    JSONObject body = wholeBean.getJSONObject("body");
                    // A missing updateType defaults to 3, which shows nothing.
                    int updateType = body.optInt("updateType", 3);
                    if (updateType == 3) { //最新版本，不处理
                    }
                    else {
                        // 切换到主线程弹窗
                        new Handler(Looper.getMainLooper()).post(new UpgradeDialogRunnable(task.upgrade, task.context, body));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else { //返回信息有误
                Log.d("AppUpgrade","升级检查返回错误信息：" + result_msg);
                // 切换到主线程提示
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                        task.context,
                        "版本更新检查异常：" + result_msg, Toast.LENGTH_SHORT).show());
            }
        }

    }
}
