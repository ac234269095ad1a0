package cn.com.torromex.app_upgrade;

import android.content.Context;

import appupgrade.internal.version.check.UpgradeCheckTask;

import java.util.Map;

/**
 * 版本更新检查入口
 */
public class AppUpgrade {

    /* 版本检查地址，升级弹窗由它得出下载地址 */
    public String upgradecallback;

    /**
     * 检查新版本，有新版本时在主线程弹出升级窗口
     *
     * @param context app组件
     * @param url     版本检查地址（.../open/mobileapp/fetchAppVersion）
     * @param params  表单参数
     */
    public void checkVersion(Context context, String url, Map<String, String> params) {
        this.upgradecallback = url;
        new UpgradeCheckTask(this, url, context).execute(params);
    }
}
