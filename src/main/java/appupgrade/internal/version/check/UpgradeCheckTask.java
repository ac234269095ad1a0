/*
 * Posts a form-encoded request, built from the first map passed to execute, to the url given at
 * construction, and hands a 200 response parsed as JSON to an UpgradeResultHandler made for this
 * task. That handler reads this task's upgrade and context fields, so both are set in the
 * constructor before any call. A non-200 status or any exception is only logged, and
 * doInBackground always returns null, so no result reaches the UI thread through this task.
 */
package appupgrade.internal.version.check;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.torromex.app_upgrade.AppUpgrade;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class UpgradeCheckTask extends AsyncTask<Map, Void, Object> {
    public final Context context;
    public final AppUpgrade upgrade;
    public final String url;

    public UpgradeCheckTask(AppUpgrade upgrade, String url,Context context) {
        this.upgrade = upgrade;
        this.context = context;
        this.url = url;
    }

    @Override
    public Object doInBackground(Map[] paramMaps) {
        // Only the first map is used. Keys and values are cast to String, so a non-String entry
        // throws ClassCastException, which the outer catch logs.
        Map params = paramMaps[0];
        UpgradeResultHandler handler = new UpgradeResultHandler(this);
        HttpURLConnection client = null;
        try {
            StringBuffer orderParam = new StringBuffer();
            // Builds pairs like "a=1&b=2&" for {a=1, b=2}, with a trailing ampersand, in the map's
            // own iteration order; values are appended exactly as given.
            for (Object keyobject : params.keySet()) {
                String key = (String) keyobject;
                orderParam.append(key + "=" + ((String) params.get(key)));
                orderParam.append("&");
            }
            URL urlobj = new URL(url);
            client = (HttpURLConnection) urlobj
                    .openConnection();
            // 设置连接超时为5秒
            client.setConnectTimeout(5000);
            // 设置读取超时为5秒
            client.setReadTimeout(5000);
            client.setUseCaches(false);
            // Output must be enabled before getOutputStream is called below, or writing the POST
            // body fails.
            client.setDoOutput(true);
            client.setDoInput(true);
            client.setInstanceFollowRedirects(true);
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            client.addRequestProperty("Connection", "Keep-Alive");
            client.setRequestProperty("Charset", "UTF-8");
            // 建立连接
            client.connect();
            DataOutputStream out = new DataOutputStream(
                    client.getOutputStream());
            // The body is encoded as UTF-8 and sent after connect.
            out.write(orderParam.toString().getBytes("UTF-8"));
            out.flush();
            out.close();

            // getResponseCode waits for the reply; only HTTP 200 gets its body parsed.
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) { // 判断HTTP状态码

                // 获取返回的数据
                InputStream ins = client.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies the response in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = ins.read(buffer)) != -1) { // 循环从输入流读取
                    // buffer字节
                    bos.write(buffer, 0, len); // 将读取的输入流数据写入到输出流
                }
                bos.close();
                ins.close();
                byte[] data = bos.toByteArray();
                // Decodes with the platform default charset, not the one named in the request
                // header.
                String response = new String(data); // 把读取的字节数据转换为字符串
                Log.d("AppUpgrade", "网络请求成功,请求结果:" + response);
                // A body that is not a JSON object makes the JSONObject constructor throw
                // JSONException, which lands in the catch below.
                handler.onResponse(new JSONObject(response));
            } else {
                Log.d("AppUpgrade", "网络请求异常，状态码:"
                        + client.getResponseCode());
                // This message is only logged; nothing is passed to the handler on a non-200
                // status.
                String error = "网络请求错误，错误码:" + client.getResponseCode();
                Log.d("AppUpgrade", "请求失败:" + error);

            }
        } catch (Exception e) {
            e.printStackTrace();
            String error = "网络请求异常";
            Log.d("AppUpgrade", "请求失败:" + error);
        } finally {
            // The connection is released on every path, including after an exception.
            if (client != null) {
                client.disconnect();
            }
        }
        return null;
    }
}
