/*
 * Shows an in-app upgrade prompt built from a JSON description of the new version. From that
 * prompt it either opens a store link or downloads the package itself and hands it to the system
 * installer. onCreate binds the layout views and picks one of two button panels from updateType,
 * and onClick sends taps either to startDownload or to the install intent. The download runs in an
 * AsyncTask and reports through handler messages 1 (progress), 2 (done) and 3 (failed), which
 * update the shared progress views. apkPath carries the finished file from the download to the
 * install tap.
 */
package solrino.solrino.solrino.solrino.sccad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.com.torromex.app_upgrade.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpgradeDialog extends Dialog implements View.OnClickListener {
    /**
     * Used for toasts, for starting the store intent and for the package name in the FileProvider
     * authority.
     */
    public Context context;
    /**
     * Keys read are updateType, appVersion, releaseNote, apkFilePath, apkFileId and marketUrl;
     * absent keys fall back to the defaults given to the opt calls.
     */
    public JSONObject updateInfo;
    public TextView titleText;
    public TextView contentText;
    public Button cancelBtn;
    public Button upgradeBtn;
    public ProgressBar progressBar;
    /**
     * Empty until a download finishes, and reset to empty at each new download, so a tap on the
     * install text is ignored while a download runs.
     */
    public String apkPath = "";
    /**
     * The version-check address; startDownload removes its open/mobileapp/fetchAppVersion part to
     * build the server download address.
     */
    public String fetchUrl = "";
    public TextView downloadText;

    public LinearLayout upgradeView;

    public LinearLayout upgradeNowView;

    public LinearLayout downloadProcessView;

    public Button upgradeNowBtn;


    public UpgradeDialog(Context context, JSONObject updateInfo, String fetchUrl) {
        super(context);
        this.context = context;
        this.updateInfo = updateInfo;
        this.fetchUrl = fetchUrl;
    }

    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds the
     * dialog, so view changes sent from the download thread run there. In message 1, arg1 holds a
     * percent; message 2 means the download is complete and message 3 means it failed.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressBar.setProgress(msg.arg1);
                downloadText.setText("下载中 " + msg.arg1 + "%");
            } else if (msg.what == 2) {
                progressBar.setProgress(100);
                downloadText.setText("下载完成，点击安装");
            } else if (msg.what == 3) {
                // On failure, hide the progress view and show again the panel that onCreate chose,
                // using the same updateType default of 2, so the user can retry.
                downloadProcessView.setVisibility(View.GONE);
                (updateInfo.optInt("updateType", 2) == 1 ? upgradeNowView : upgradeView).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The empty body keeps the back key from closing the dialog, so it closes only through
     * cancelBtn or, when updateType is not 1, a touch outside it.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    /**
     * Each listener view set in onCreate matches one of these separate id checks.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancelBtn) {
            this.dismiss();
        }
        if (view.getId() == R.id.upgradeBtn) {
            Log.d("AppUpgrade", "开始下载文件");
            startDownload();
        }
        if (view.getId() == R.id.upgrade_download_text){
            // Installs only after a finished download has set apkPath; earlier taps do nothing.
            if(!TextUtils.isEmpty(apkPath)){
                File apkFile=new File(apkPath);
                Intent intent =new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri;
                // From Android N on, file Uris shared with other apps are rejected, so the package
                // is passed through FileProvider with the authority packageName + ".fileprovider".
                // getUriForFile throws if no provider with that authority covers the file, and the
                // grant flags let the installer open it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getContext(), context.getPackageName() + ".fileprovider", apkFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }else{
                    uri=Uri.fromFile(apkFile);
                }
                intent.setDataAndType(uri,"application/vnd.android.package-archive");
                // NEW_TASK lets the installer screen start from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }

        }
        if (view.getId() == R.id.upgradeNowBtn) {
            startDownload();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All view fields stay null until this runs, and startDownload and the handler use them,
        // so both depend on it having run first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_view);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        titleText = this.findViewById(R.id.upgrade_title);
        contentText = this.findViewById(R.id.upgrade_content);
        //支持文本移动
        contentText.setMovementMethod(new ScrollingMovementMethod());
        cancelBtn = this.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);
        upgradeBtn = this.findViewById(R.id.upgradeBtn);
        upgradeBtn.setOnClickListener(this);

        upgradeView = this.findViewById(R.id.upgrade_view);
        upgradeNowView = this.findViewById(R.id.upgrade_now_view);
        downloadProcessView = this.findViewById(R.id.upgrade_download_process_view);
        //当前进度
        progressBar = this.findViewById(R.id.upgrade_process);
        downloadText = this.findViewById(R.id.upgrade_download_text);
        downloadText.setOnClickListener(this);
        upgradeNowBtn = this.findViewById(R.id.upgradeNowBtn);
        upgradeNowBtn.setOnClickListener(this);


        String appVersion = updateInfo.optString("appVersion");
        String releaseNote = updateInfo.optString("releaseNote", "");
        //设置填充内容
        int updateType = updateInfo.optInt("updateType", 2);
        // updateType 1 shows upgradeNowView and blocks dismissal by an outside touch; any other
        // value, including the default of 2 when the key is absent, shows upgradeView and allows
        // it.
        if (updateType == 1) {
            setCanceledOnTouchOutside(false);
            upgradeNowView.setVisibility(View.VISIBLE);
            upgradeView.setVisibility(View.GONE);

        } else {
            setCanceledOnTouchOutside(true);
            upgradeNowView.setVisibility(View.GONE);
            upgradeView.setVisibility(View.VISIBLE);
        }

        titleText.setText("发现新版本" + appVersion);
        //设置更新内容
        contentText.setText(Html.fromHtml(releaseNote));

    }


    /**
     * 开始下载
     */
    public final void startDownload() {
        // A non-empty marketUrl wins and opens in a viewer, with no download. Otherwise a
        // non-empty apkFileId replaces apkFilePath with a server address, and the resulting path
        // is downloaded.
        try {
            String filePath = updateInfo.optString("apkFilePath", "");
            String apkFileId = updateInfo.optString("apkFileId", "");
            if(!TextUtils.isEmpty(apkFileId)){
                Log.d("AppUpgrade", "使用服务器进行下载");
                // For example, a fetchUrl made of some prefix followed by
                // open/mobileapp/fetchAppVersion gives that prefix followed by file/downloadApk/
                // and then apkFileId.
                String baseUrl = fetchUrl.replace("open/mobileapp/fetchAppVersion", "");
                filePath = baseUrl.concat("file/downloadApk/").concat(apkFileId);
            }
            String marketUrl = updateInfo.optString("marketUrl", "");
            Log.d("AppUpgrade", "marketUrl:" + (marketUrl == null));
            if (!TextUtils.isEmpty(marketUrl)) {
                Log.d("AppUpgrade", "商店地址配置不为空，到商店进行更新");
                Uri uri = Uri.parse(marketUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Nothing is downloaded in this branch, so the panels stay as they are.
                context.startActivity(intent);
            } else {
                //本地存储
                apkPath = "";
                // Clears any earlier result and swaps the button panel for the progress view
                // before the background work starts.
                downloadProcessView.setVisibility(View.VISIBLE);
                upgradeNowView.setVisibility(View.GONE);
                upgradeView.setVisibility(View.GONE);
                new AsyncTask<String, Void, Object>() {
                    @Override
                    protected Object doInBackground(String... strings) {
                        String path = strings[0];
                        HttpURLConnection connection = null;
                        InputStream is = null;
                        FileOutputStream os = null;
                        // A timestamp name gives each attempt its own file in the public Downloads
                        // directory.
                        String downloadFileName = System.currentTimeMillis() + ".apk";
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadFileName);
                        try {
                            URL url = new URL(path);
                            // 通过URL对象打开连接
                            connection = (HttpURLConnection) url.openConnection();
                            // 设置连接超时为5秒
                            connection.setConnectTimeout(5000);
                            // 设置读取超时为5秒
                            connection.setReadTimeout(5000);
                            connection.setUseCaches(false);
                            connection.setDoOutput(false);
                            connection.setDoInput(true);
                            connection.setRequestMethod("GET");
                            connection.addRequestProperty("Connection", "Keep-Alive");
                            // 设置接收数据编码格式
                            connection.setRequestProperty("Charset", "UTF-8");
                            // 建立连接
                            connection.connect();

                            // Only a 200 response is read; any other code shows a toast and sends
                            // message 3 to restore the buttons.
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                Log.d("AppUpgrade", "请求成功，继续后面操作");
                                // getContentLength returns -1 when the server sends no length, and
                                // then the progress below stays 0.
                                int total = connection.getContentLength();
                                String head = connection.getHeaderField("Content-Length");
                                Log.d("AppUpgrade", "另一个方式获取文件大小:" + head);
                                Log.d("AppUpgrade", "文件总大小:" + total);
                                Log.d("AppUpgrade", "待下载文件总大小:" + total / 1024);
                                // 获取文件输入流
                                is = connection.getInputStream();
                                Log.d("AppUpgrade", "is.available();:" + is.available());
                                os = new FileOutputStream(file);
                                // 缓冲字节数组
                                byte[] buffer = new byte[5120];
                                int bytesRead;
                                // 已经完成下载的字节数
                                long downloaded = 0;
                                // 循环读取输入流，计算下载进度
                                while ((bytesRead = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, bytesRead);
                                    // downloaded is a long, so 100 * downloaded is computed in
                                    // long arithmetic and cannot overflow for large files; for
                                    // example, total 20480 and downloaded 5120 give 25. One
                                    // progress message is sent per read of up to 5120 bytes.
                                    downloaded += bytesRead;
                                    // 计算下载进度，文件大小未知时为0
                                    int progress = total > 0 ? (int) ((100 * downloaded) / total) : 0;
                                    Log.d("AppUpgrade", "当前下载进度:" + progress + " , 总大小:" + total + " , 已经下载:" + downloaded);
                                    Message message = new Message();
                                    message.what = 1;
                                    message.arg1 = progress;
                                    handler.sendMessage(message);
                                }
                                // 下载完成，取得文件保存路径
                                Log.d("AppUpgrade", "下载成功");
                                // apkPath is set before message 2 so that the install tap the
                                // message invites finds the path.
                                apkPath = file.getAbsolutePath();
                                Message message = new Message();
                                message.what = 2;
                                handler.sendMessage(message);
                                os.close();
                            } else {
                                Log.d("AppUpgrade", "网络请求失败，返回状态码:" + connection.getResponseCode());
                                postToast(UpgradeDialog.this, "升级包下载失败");
                                handler.sendEmptyMessage(3);
                            }
                        } catch (Exception e) {
                            // Any failure here, such as a malformed address or a read timeout,
                            // shows its message as a toast and restores the buttons through
                            // message 3.
                            e.printStackTrace();
                            postToast(UpgradeDialog.this, "网络请求异常:" + e.getMessage());
                            handler.sendEmptyMessage(3);
                        } finally {
                            // The streams are closed here whether the download succeeded or
                            // failed, and the connection is released afterwards even if closing
                            // throws.
                            try {
                                if (os != null) {
                                    os.close();
                                }
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                postToast(UpgradeDialog.this, "关闭流异常");
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        return null;
                    }
                }.execute(filePath);
            }
        } catch (Exception e) {
            // Catches failures raised before the background work, such as no app being able to
            // open marketUrl; failures during the download are handled inside doInBackground.
            e.printStackTrace();
            Log.w("AppUpgrade", "文件下载失败", e);
            // 在UI线程显示Toast
            new Handler(Looper.getMainLooper()).post(new ToastRunnable(this,"文件下载失败"));
        }
    }


    /**
     * Toasts need a looper thread, so the download thread posts to the main looper through this
     * method instead of showing a toast itself.
     */
    public static void postToast(UpgradeDialog upgradeDialog,String msg) {
        new Handler(Looper.getMainLooper()).post(new ToastRunnable(upgradeDialog,msg));
    }
}
