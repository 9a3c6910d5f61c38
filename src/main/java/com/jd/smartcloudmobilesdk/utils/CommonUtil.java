/*
 * Static helpers: a success check on cloud JSON replies, UTF-8 string file save and load, the
 * cache directory lookup, and a Wi-Fi connectivity check that uses the context held by JDSmartSDK.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CommonUtil {

    /** 云端应答的 status 为 0 即成功 */
    public static boolean isSuccess(String response) {
        // Null or non-JSON input throws inside the try and yields false. For example, {"status":0}
        // is true, while {"status":1} or a reply with no status is false.
        try {
            JSONObject json = new JSONObject(response);
            return json.has("status") && json.optInt("status", -1) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void saveStringToFile(String content, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent directories are created first. An existing file is overwritten, not
        // appended to.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public static String loadStringFromFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            // The buffer is sized from the file length when the method is called. If the file is
            // shorter by the time it is read, the loop stops at end of stream and only the bytes
            // actually read are decoded.
            byte[] data = new byte[(int) new File(path).length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static File getAppCacheDir(Context context) {
        return context.getCacheDir();
    }

    public static boolean isWifiConnected() {
        // Depends on JDSmartSDK already holding a context. Without one it reports no Wi-Fi.
        Context context = JDSmartSDK.getInstance().getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only the TYPE_WIFI network info. A missing connectivity service or missing info
        // both return false.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }
}
