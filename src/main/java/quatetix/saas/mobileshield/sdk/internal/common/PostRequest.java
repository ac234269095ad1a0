/*
 * Sends a JSON body by HTTP POST and turns the answer's "Data" object into a class chosen by the
 * caller. Set url, body and, if needed, params through the chained setters before calling send or
 * execute. send makes the network round trip and returns the raw text. execute maps its failures:
 * I/O errors and unparseable answers become NETWORK_ERROR, and a result other than SUCCESS becomes
 * an exception carrying that result and msg. An empty answer, or a parse that ran out of input,
 * becomes EOFException.
 */
package quatetix.saas.mobileshield.sdk.internal.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;

/**
 * 向云服务发送 {"command": ..., "data": {...}}，应答为 {"Data": {"result": ..., "msg": ..., ...}}
 */
public class PostRequest {

    /**
     * The only result code execute accepts; any other value, including a missing result, is
     * thrown.
     */
    public static final String SUCCESS = "0x00000000";

    /**
     * Target type Gson builds from the Data object in execute.
     */
    private final Class<?> cls;
    private String url;
    private String body;
    private Map<String, String> params;

    public PostRequest(Context context, String method, Class<?> cls) {
        this.cls = cls;
    }

    public PostRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public PostRequest setBody(String body) {
        this.body = body;
        return this;
    }

    /** 额外的参数，随请求地址发送 */
    public PostRequest setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    /**
     * 发送请求，结果为 0x00000000 时把应答的 Data 转为构造时给出的类
     */
    public Object execute() throws EOFException, SyncMobileShieldException {
        String text;
        try {
            text = send();
        } catch (IOException e) {
            throw new SyncMobileShieldException(SyncMobileShieldException.NETWORK_ERROR, "network error: " + e.getMessage());
        }
        // An empty body is reported as EOFException, not as a SyncMobileShieldException.
        if (text.isEmpty()) {
            throw new EOFException("empty answer");
        }
        JsonObject data = null;
        try {
            data = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("Data");
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            // A parse that ran out of input rethrows its EOFException; any other parse failure
            // leaves data null.
            if (e.getCause() instanceof EOFException) {
                throw (EOFException) e.getCause();
            }
        }
        // Also reached when the root object has no "Data" key, since getAsJsonObject then returns
        // null.
        if (data == null) {
            throw new SyncMobileShieldException(SyncMobileShieldException.NETWORK_ERROR, "bad answer: " + text);
        }
        // A missing result stays null, fails the SUCCESS comparison and becomes the exception's
        // code.
        String result = data.has("result") ? data.get("result").getAsString() : null;
        if (!SUCCESS.equals(result)) {
            throw new SyncMobileShieldException(result, data.has("msg") ? data.get("msg").getAsString() : "");
        }
        return new Gson().fromJson(data, cls);
    }

    /**
     * 发送请求，返回应答原文
     */
    public String send() throws IOException {
        StringBuilder address = new StringBuilder(url);
        if (params != null) {
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> param : params.entrySet()) {
                address.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
        try {
            connection.setConnectTimeout(5000);
            // Connecting may take up to 5 s and each read up to 30 s; exceeding either throws an
            // IOException, which execute maps to NETWORK_ERROR.
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for an HTTP error status, so such answers never
            // reach the JSON checks.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } finally {
            // Runs on success and on failure, releasing the connection after the answer has been
            // read.
            connection.disconnect();
        }
    }
}
