/*
 * Static helpers over two private SharedPreferences files. One keeps a device id created on first
 * use; the other keeps key records as JSON text under names of the form user|type, such as
 * alice|SM2. loadKey, saveKey, deleteKey and getUserList all rely on that name format. The
 * remaining helpers cover package name lookup, Base64 conversion and writing bytes to a file.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * 本地公共方法，以及用户密钥的本地存储（app私有存储，SM2与RSA共用）：
 * 每个用户每种密钥类型（SM2、RSA1024、RSA2048）一条记录
 */
public class BusinessLocalPublicUtils {

    private static final String KEY_STORE = "mobileshield_keystore";
    private static final String DEVICE_STORE = "mobileshield_device";
    private static final String SEPARATOR = "|";

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 设备标识：本机首次使用时生成；给出用户时为该用户在本机的标识
     */
    public static String getId(Context context, String user) {
        SharedPreferences preferences = context.getSharedPreferences(DEVICE_STORE, Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", null);
        // Created lazily; apply writes in the background, but later reads in this process already
        // see the new value.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        // Per-user ids are name-based UUIDs of deviceId|user, so the same device and user always
        // give the same id without storing it.
        return user == null ? deviceId
                : UUID.nameUUIDFromBytes((deviceId + SEPARATOR + user).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static byte[] base64decode(String data) {
        // DEFAULT tolerates line breaks, while encoding uses NO_WRAP for single-line output.
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String base64encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** 本机保存了密钥的用户 */
    public static List<String> getUserList(Context context) {
        TreeSet<String> users = new TreeSet<>();
        for (String name : keyStore(context).getAll().keySet()) {
            // Names are cut at the last separator, so alice|SM2 and alice|RSA2048 both give alice,
            // and the TreeSet keeps one sorted copy.
            users.add(name.substring(0, name.lastIndexOf(SEPARATOR)));
        }
        return new ArrayList<>(users);
    }

    public static void saveFileStream(byte[] fileStream, String filePath) throws Exception {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // Missing parent folders are created first; if that fails, the method stops before the
        // file is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new Exception("can not create folder " + parent);
        }
        // Replaces any existing file at that path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(fileStream);
        }
    }

    /** 读取用户密钥记录，没有时返回null */
    public static JSONObject loadKey(Context context, String user, String type) {
        String record = keyStore(context).getString(user + SEPARATOR + type, null);
        try {
            return record == null ? null : new JSONObject(record);
        } catch (JSONException e) {
            // A record that is not valid JSON is treated as missing.
            return null;
        }
    }

    public static void saveKey(Context context, String user, String type, JSONObject record) {
        // commit writes synchronously, so the record is stored by the time this returns.
        keyStore(context).edit().putString(user + SEPARATOR + type, record.toString()).commit();
    }

    public static void deleteKey(Context context, String user, String type) {
        keyStore(context).edit().remove(user + SEPARATOR + type).commit();
    }

    private static SharedPreferences keyStore(Context context) {
        return context.getSharedPreferences(KEY_STORE, Context.MODE_PRIVATE);
    }
}
