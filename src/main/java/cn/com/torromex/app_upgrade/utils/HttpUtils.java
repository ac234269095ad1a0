/*
 * Blocking HTTP helpers built on HttpURLConnection. One saves an APK into the public Downloads
 * directory with per-chunk progress callbacks. The other posts form parameters and parses the
 * reply as JSON. Both run on the calling thread and report outcomes through the callback passed in
 * rather than a return value, so callers must invoke them off the main thread.
 */
package cn.com.torromex.app_upgrade.utils;

import android.os.Environment;

import cn.com.torromex.app_upgrade.listener.HttpCallBack;
import cn.com.torromex.app_upgrade.listener.HttpDownloadFileCallBack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtils {

    /**
     * Streams the GET response at adress into a new file and reports size, progress and the final
     * path through httpCallBack; any failure from the URL to the last read lands in error.
     */
    public static void doDownloadFile(String adress, HttpDownloadFileCallBack httpCallBack) {
        FileOutputStream outputStream = null;
        InputStream in = null;
        // The name is the current epoch milliseconds plus .apk, so each call writes a fresh file
        // unless two start in the same millisecond.
        String fileName = System.currentTimeMillis() + ".apk";
        File mFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        try {
            URL url = new URL(adress);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Five-second limits on connecting and on each read wait; a timeout throws and is
            // routed to error below.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.addRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.connect();
            // getContentLength returns -1 when the server sends no length; that value is passed on
            // as is and keeps progress at 0 below.
            int maxFileSize = conn.getContentLength();
            httpCallBack.maxFileSize(maxFileSize);
            UpgradeUtils.debug("文件总大小:" + maxFileSize/1024);
            in = conn.getInputStream();
            outputStream = new FileOutputStream(mFile);
            byte[] buffer = new byte[5 * 1024];
            long downloadSize = 0;
            while (true) {
                int read = in.read(buffer);
                // read returns -1 only at end of stream, which is the loop's single exit.
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
                downloadSize += read;
                // The product is computed as a long so large files do not overflow int; e.g.
                // 2,560,000 of 10,240,000 bytes gives 256,000,000 / 10,240,000 = 25.
                int pro = maxFileSize > 0 ? (int) ((downloadSize * 100) / maxFileSize) : 0;
                UpgradeUtils.debug("当前下载进度:" + pro + " , 总大小:" + maxFileSize + " , 已经下载:" + downloadSize);
                // Called after every chunk, so the same percentage usually arrives many times in a
                // row.
                httpCallBack.downloading(pro);
            }
            // Reached only after end of stream, so the path handed over names the fully written
            // file.
            httpCallBack.finish(mFile.getAbsolutePath());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            httpCallBack.error("网络请求异常:" + e.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                httpCallBack.error("关闭流异常");
            }
        }
    }

    /**
     * Sends params as a form body and on HTTP 200 passes the reply, parsed as a JSONObject, to
     * success; other status codes and all exceptions go to fail.
     */
    public static void doPost(String adress, Map<String, String> params,  HttpCallBack httpCallBack){
        DataOutputStream out = null;
        HttpURLConnection conn = null;
        try {
            StringBuffer temp = new StringBuffer();
            // Builds "k1=v1&k2=v2&" in the map's iteration order, with a trailing ampersand and
            // values appended as given; an empty map sends an empty body.
            for (String key : params.keySet()) {
                temp.append(key + "=" + params.get(key)).append("&");
            }
            URL url = new URL(adress);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            // Output must be enabled or getOutputStream would throw.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.addRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.connect();
            out = new DataOutputStream(conn.getOutputStream());
            byte[] writeBytes = temp.toString().getBytes("UTF-8");
            out.write(writeBytes);
            out.flush();
            // The body has to be fully written and closed before getResponseCode, which sends the
            // request and waits for the reply.
            out.close();
            int respcode = conn.getResponseCode();
            if (respcode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                String result = convertResult(in);
                UpgradeUtils.debug("网络请求成功,请求结果:" + result);
                // A reply that is not a JSON object makes the JSONObject constructor throw, which
                // ends in fail("...") below.
                httpCallBack.success(new JSONObject(result));
            } else {
                UpgradeUtils.debug("网络请求异常，状态码:" + conn.getResponseCode());
                httpCallBack.fail("网络请求错误，错误码:" + conn.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            httpCallBack.fail("网络请求异常");
        } finally {
            // Runs on every path, including exceptions, to release the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end into memory in 1 KB steps, closes it, and decodes with the
     * platform default charset, which is UTF-8 on Android.
     */
    private static String convertResult(InputStream in) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len;
        while ((len = in.read(buff)) != -1) {
            outputStream.write(buff, 0, len);
        }
        outputStream.close();
        in.close();
        byte[] data = outputStream.toByteArray();
        return new String(data);
    }

}
