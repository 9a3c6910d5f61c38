/*
 * Process-wide holder of the one active configuration task, plus a parser for device QR codes.
 * startConfigOfType stops the current task, builds a new one from the type string, gives it the
 * parameter object and callback, and then starts it. cancelConfig and stopCurrentConfig only call
 * onStop on the current task. parseQrContent does not touch the task state; it turns a QR payload
 * into named string fields.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置网络管理类
 */
public final class WiFiConfigManager {

    public static final class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded; class initialisation makes this single
         * instance shared by all callers.
         */
        private static final WiFiConfigManager INSTANCE = new WiFiConfigManager();

        public static WiFiConfigManager getInstance() {
            return INSTANCE;
        }
    }

    /** 当前配置网络任务 */
    private BaseWiFiConfig currentConfig;

    private WiFiConfigManager() {
    }

    public static Map<String, String> parseQrContent(String qrContent) {
        Map<String, String> map = new HashMap<String, String>();
        // Null or empty input gives an empty map, as does any layout the parser does not
        // recognise.
        if (TextUtils.isEmpty(qrContent)) return map;
        try {
            if (qrContent.startsWith("b=")) {
                // For example, "b=abc--123" gives token "abc" and feed_id "123"; with no "--" the
                // map stays empty.
                String[] arr = qrContent.substring(2).split("--");
                if (arr.length >= 2) {
                    map.put("token", arr[0]);
                    map.put("feed_id", arr[1]);
                }
                return map;
            }
            if (!qrContent.contains("devices.example/download?")) return map;
            String[] arr = qrContent.split("[?]");
            if (arr.length < 2 || arr[1] == null) return map;
            if (arr[1].startsWith("a=")) {
                String str_encoded = arr[1].substring(2);
                // Each prefix form URL-decodes the rest, then Base64-decodes it, and builds the
                // String with the platform default charset.
                String str_encoded_decoded = URLDecoder.decode(str_encoded, "UTF-8");
                String str_decoded = new String(Base64.decode(str_encoded_decoded, Base64.DEFAULT));
                // The first 6 decoded characters are the product UUID; a shorter result throws,
                // and the catch returns the map as filled so far.
                map.put("product_uuid", str_decoded.substring(0, 6));
                map.put("device_type", str_decoded.substring(6));
            } else if (arr[1].startsWith("b=")) {
                String str_encoded = arr[1].substring(2);
                String str_encoded_decoded = URLDecoder.decode(str_encoded, "UTF-8");
                String str_decoded = new String(Base64.decode(str_encoded_decoded, Base64.DEFAULT));
                map.put("product_uuid", str_decoded.substring(0, 6));
            } else if (arr[1].startsWith("c=")) {
                String str_encoded = arr[1].substring(2);
                String str_encoded_decoded = URLDecoder.decode(str_encoded, "UTF-8");
                String str_decoded = new String(Base64.decode(str_encoded_decoded, Base64.DEFAULT));
                map.put("product_uuid", str_decoded.substring(0, 6));
                map.put("device_type", str_decoded.substring(6));
            } else if (arr[1].startsWith("d=")) {
                String str_encoded = arr[1].substring(2);
                String str_encoded_decoded = URLDecoder.decode(str_encoded, "UTF-8");
                String str_decoded = new String(Base64.decode(str_encoded_decoded, Base64.DEFAULT));
                map.put("product_uuid", str_decoded.substring(0, 6));
            } else if (arr[1].startsWith("e=")) {
                // e= 不解析
            } else if (arr[1].startsWith("f=")) {
                String str_encoded = arr[1].substring(2);
                String str_encoded_decoded = URLDecoder.decode(str_encoded, "UTF-8");
                String str_decoded = new String(Base64.decode(str_encoded_decoded, Base64.DEFAULT));
                // Only the text before the first "$$$" is parsed.
                if (str_decoded.contains("$$$")) {
                    str_decoded = str_decoded.split("\\$\\$\\$")[0];
                }
                // 前6位是productuuid，中间32位是token，其余是DeviceId
                map.put("product_uuid", str_decoded.substring(0, 6));
                // A decoded string shorter than 38 characters throws here after product_uuid is
                // already stored, so the map holds only that key. For a 40-character string, token
                // is characters 6 to 37 and device_id is the last 2.
                map.put("token", str_decoded.substring(6, 6 + 32));
                map.put("device_id", str_decoded.substring(38));
            } else if (arr[1].startsWith("g=")) {
                String str_encoded = arr[1].substring(2);
                String str_encoded_decoded = URLDecoder.decode(str_encoded, "UTF-8");
                String str_decoded = new String(Base64.decode(str_encoded_decoded, Base64.DEFAULT));
                // 前6位是productuuid，其余是DeviceMac
                map.put("product_uuid", str_decoded.substring(0, 6));
                map.put("device_mac", str_decoded.substring(6));
            } else if (arr[1].startsWith("y=")) {
                String str_encoded = arr[1].substring(2);
                String str_encoded_decoded = URLDecoder.decode(str_encoded, "UTF-8");
                String str_decoded = new String(Base64.decode(str_encoded_decoded, Base64.DEFAULT));
                // 前6位是productuuid，其余是DeviceId
                map.put("product_uuid", str_decoded.substring(0, 6));
                map.put("device_id", str_decoded.substring(6));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 开始配网
     */
    public final void startConfig(String pid, WiFiConfigCallback callback) {
        // Always uses type "1903", which startConfigOfType maps to ScanTask.
        startConfigOfType("1903", new WiFiConfigParam(pid), callback);
    }

    /**
     * 取消配网
     */
    public final void cancelConfig() {
        stopCurrentConfig();
    }

    public final void startConfigOfType(String type, WiFiConfigParam configParam,
                                        WiFiConfigCallback listener) {
        // The previous task is stopped before the new one is chosen, even when the new type
        // matches no task.
        stopCurrentConfig();
        // A null type throws NullPointerException from the String switch, after the previous task
        // has already been stopped.
        switch (type) {
            case "1903":
                currentConfig = new ScanTask();
                break;
            case "11XX":
                currentConfig = new RuleConfigTask();
                break;
            case "1113":
                currentConfig = new CloudConfigTask();
                break;
            case "1114":
                currentConfig = new WiFiConnectTask();
                break;
            default:
                // Any other type starting with "11" also gets RuleConfigTask; every other type
                // leaves no current task, so nothing starts.
                if (type.startsWith("11")) {
                    currentConfig = new RuleConfigTask();
                } else {
                    currentConfig = null;
                }
                break;
        }
        // The parameter object and callback are set before onStart so the task can use them as it
        // starts.
        if (currentConfig != null) {
            currentConfig.setConfigParam(configParam);
            currentConfig.setConfigCallback(listener);
            currentConfig.onStart();
        }
    }

    public final void stopCurrentConfig() {
        // currentConfig is not cleared, so repeated calls reach onStop of the same task each time.
        if (currentConfig != null) {
            currentConfig.onStop();
        }
    }

}
