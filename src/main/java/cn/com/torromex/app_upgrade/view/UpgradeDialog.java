/*
 * Update prompt built from a JSON description that downloads the APK in the background with a
 * progress bar, then opens the system installer. initData chooses between a single upgrade-now
 * panel (update type 1, outside touches ignored) and a cancel/upgrade panel (any other type).
 * downloadFile swaps in the progress panel and runs the download in an AsyncTask. The download
 * callbacks post numbered messages to mHandler, which updates the views on the thread that built
 * the dialog. The finished path is shared through apkPath and used by installApk when the
 * completed-download text is tapped; an error message restores the initial panel by rerunning
 * initData.
 */
package cn.com.torromex.app_upgrade.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torromex.app_upgrade.R;
import cn.com.torromex.app_upgrade.listener.HttpDownloadFileCallBack;
import cn.com.torromex.app_upgrade.provider.MyUpgradeFileProvider;
import cn.com.torromex.app_upgrade.utils.HttpUtils;
import cn.com.torromex.app_upgrade.utils.UpgradeUtils;

import java.io.File;

import org.json.JSONObject;

public class UpgradeDialog extends Dialog implements View.OnClickListener {

    /**
     * Set only by the JSON constructor; used for toasts and for the package name in the file
     * provider authority.
     */
    private Context context;
    /**
     * Source of appVersion, releaseNote, updateType and apkFilePath; it is only read, never
     * changed.
     */
    private JSONObject body;

    private TextView upgrade_title;
    private TextView upgrade_content;
    private Button cancelBtn;
    private Button upgradeBtn;

    /**
     * Panel with cancel and upgrade buttons, shown for any update type other than 1.
     */
    private LinearLayout upgrade_view;
    /**
     * Panel with a single upgrade-now button, shown for update type 1.
     */
    private LinearLayout upgrade_now_view;
    /**
     * Progress bar and status text, visible only while a download runs or after it completes.
     */
    private LinearLayout upgrade_download_process_view;
    private ProgressBar upgrade_process;
    private TextView upgrade_download_text;
    private Button upgradeNowBtn;

    /**
     * Empty until a download finishes; it is written on the background thread, and installApk does
     * nothing while it is empty.
     */
    private String apkPath = "";

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the dialog.
     * Message 1 carries the percentage in arg1, 2 marks completion, and 3 marks failure.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                upgrade_process.setProgress(msg.arg1);
                upgrade_download_text.setText("下载中 "+msg.arg1+"%");
            } else if (msg.what == 2) {
                upgrade_process.setProgress(100);
                upgrade_download_text.setText("下载完成，点击安装");
            } else if (msg.what == 3) {
                upgrade_download_process_view.setVisibility(View.GONE);
                // Reapplies the panel choice for the update type, so the user can retry or cancel
                // after a failed download.
                initData();
            }
        }
    };

    public UpgradeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The only constructor that sets context and body, both of which onCreate and the click
     * handlers rely on.
     */
    public UpgradeDialog(Context context, JSONObject jsonObject) {
        super(context);
        this.context = context;
        this.body = jsonObject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_view);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Views must be looked up before initData, which writes into them.
        this.initView();
        this.initData();
    }

    private void initView() {
        this.upgrade_title = this.findViewById(R.id.upgrade_title);
        this.upgrade_content = this.findViewById(R.id.upgrade_content);
        this.upgrade_content.setMovementMethod(new ScrollingMovementMethod());
        this.cancelBtn = this.findViewById(R.id.cancelBtn);
        this.cancelBtn.setOnClickListener(this);
        this.upgradeBtn = this.findViewById(R.id.upgradeBtn);
        this.upgradeBtn.setOnClickListener(this);
        this.upgrade_view = this.findViewById(R.id.upgrade_view);
        this.upgrade_now_view = this.findViewById(R.id.upgrade_now_view);
        this.upgrade_download_process_view = this.findViewById(R.id.upgrade_download_process_view);
        this.upgrade_process = this.findViewById(R.id.upgrade_process);
        this.upgrade_download_text = this.findViewById(R.id.upgrade_download_text);
        // The status text doubles as the install trigger once the download has completed.
        this.upgrade_download_text.setOnClickListener(this);
        this.upgradeNowBtn = this.findViewById(R.id.upgradeNowBtn);
        this.upgradeNowBtn.setOnClickListener(this);
    }

    /**
     * Missing keys fall back to defaults: appVersion becomes empty, releaseNote becomes empty, and
     * updateType becomes 2, which shows the cancelable panel.
     */
    private void initData() {
        String appVersion = body.optString("appVersion");
        String releaseNote = body.optString("releaseNote", "");
        int updateType = body.optInt("updateType", 2);
        if (updateType == 1) {
            this.setCanceledOnTouchOutside(false);
            upgrade_now_view.setVisibility(View.VISIBLE);
            upgrade_view.setVisibility(View.GONE);
        } else {
            this.setCanceledOnTouchOutside(true);
            upgrade_now_view.setVisibility(View.GONE);
            upgrade_view.setVisibility(View.VISIBLE);
        }
        upgrade_title.setText("发现新版本" + appVersion);
        // Release notes are rendered as HTML, so tags in the note become styled text.
        upgrade_content.setText(Html.fromHtml(releaseNote));
    }

    /**
     * The empty override means the back key never dismisses the dialog; only the cancel button
     * does.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Both upgrade buttons start the same download; tapping the status text installs only after
     * apkPath has been set.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelBtn) {
            this.dismiss();
        }
        if (v.getId() == R.id.upgradeBtn) {
            UpgradeUtils.debug("开始下载文件");
            downloadFile();
        }
        if (v.getId() == R.id.upgrade_download_text) {
            installApk();
        }
        if (v.getId() == R.id.upgradeNowBtn) {
            downloadFile();
        }
    }

    private void installApk() {
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }
        File apkFile = new File(apkPath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //API 24 及以上使用 FileProvider 提供的 Uri
            apkUri = MyUpgradeFileProvider.getUriForFile(getContext(), context.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            //否则使用文件原生的Uri
            apkUri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The dialog's context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Returns silently when apkFilePath is missing or empty. Otherwise it clears apkPath so a
     * stale file cannot be installed during the new download, shows only the progress panel, and
     * runs the download off the main thread.
     */
    private void downloadFile() {
        try {
            String downloadUrl = body.optString("apkFilePath", "");
            if (TextUtils.isEmpty(downloadUrl)) {
                return;
            }
            apkPath = "";
            upgrade_download_process_view.setVisibility(View.VISIBLE);
            upgrade_now_view.setVisibility(View.GONE);
            upgrade_view.setVisibility(View.GONE);
            new AsyncTask<String, Void, Void>(){
                @Override
                protected Void doInBackground(String... apiUrl) {
                    HttpUtils.doDownloadFile(apiUrl[0], new HttpDownloadFileCallBack() {
                        @Override
                        public void downloading(int progress) {
                            // Runs on the background thread, so the percentage travels to the
                            // views through the handler.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.arg1 = progress;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void error(String errorMsg) {
                            // Toast and panel reset are both handed to the main or handler thread,
                            // because this callback runs in doInBackground.
                            UpgradeDialog.this.showToast(errorMsg);
                            mHandler.sendEmptyMessage(3);
                        }

                        @Override
                        public void finish(String filePath) {
                            UpgradeUtils.debug("下载成功");
                            // Assigned before message 2 is sent, so the path is already set once
                            // the text invites a tap to install.
                            apkPath = filePath;
                            Message msg = new Message();
                            msg.what = 2;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void maxFileSize(int maxFileSize) {
                            // Only logged; the progress bar is driven by percentages alone.
                            UpgradeUtils.debug("文件总大小:" + maxFileSize);
                        }

                    });
                    return null;
                }
            }.execute(downloadUrl);
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeUtils.debug("文件下载失败");
            this.showToast("文件下载失败");
        }
    }

    /**
     * Posts to the main Looper so it can be called safely from the download thread.
     */
    private void showToast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
