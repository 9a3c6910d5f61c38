/*
 * Builds device-scan requests, runs them through JDSmartConfig, and turns the JSON answer into
 * WiFiScanDevice objects filtered by product UUID. The package-private fields mainHandler,
 * appRand, scanTimer and stopped are shared with ScanTimerTask. It reads them on the timer thread
 * to decide whether to scan and to post results to the main thread.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;
import com.jd.smartcloudmobilesdk.utils.HashUtil;
import com.jd.smartcloudmobilesdk.utils.JLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备扫描
 */
public final class WiFiScanner {

    private final String tag = "JDWiFiScanner";

    /** 主线程 handler,用于返回给调用方 */
    Handler mainHandler;

    /** 随机生成的 app_rand */
    String appRand;

    /** 定时器 */
    Timer scanTimer;

    /** true 时扫描定时器不执行扫描 */
    boolean stopped;

    // 需要扫描的产品UUID
    private String productUuid;

    public WiFiScanner() {
        StringBuilder sb = new StringBuilder();
        sb.append(System.currentTimeMillis());
        sb.append(new Random().nextInt(9999));
        // Built from the current time followed by a random number from 0 to 9998, then hashed and
        // cut to 32 characters, so one value serves for this scanner's lifetime.
        appRand = HashUtil.hash(sb.toString()).substring(0, 32);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    final void setProductUuid(String productUuid) {
        // Null becomes empty, which filterByProductUuid treats as no filter.
        if (productUuid == null) productUuid = "";
        this.productUuid = productUuid;
    }

    /**
     * 设备扫描
     */
    final List<WiFiScanDevice> scanDevices(String request, String appRand) {
        try {
            String result = JDSmartConfig.getInstance().CmdExec(request);
            JLog.o("startScan result = " + result);
            JSONObject jsonObject = new JSONObject(result);
            String code = jsonObject.optString("code");
            // Any code other than "0", including a missing one, returns null.
            if (!"0".equals(code)) {
                return null;
            }
            String deviceJson = jsonObject.getString("device");
            Gson gson = new Gson();
            // The device array is read twice: Gson builds the objects, and the JSONArray below
            // keeps each element's raw JSON, matched by index.
            List<WiFiScanDevice> devices = gson.fromJson(deviceJson,
                    new TypeToken<ArrayList<WiFiScanDevice>>() {
                    }.getType());
            if (devices == null || devices.size() <= 0) {
                return null;
            }
            JSONArray jsonArray = new JSONArray(deviceJson);
            for (int i = 0; i < devices.size(); i++) {

                // 保存Json原始串
                devices.get(i).setOriginal(jsonArray.optString(i));

                // 设置 d_idt的app_rand
                DeviceIdt d_idt = devices.get(i).getD_idt();
                if (d_idt != null) {
                    // Each device's identity block gets the appRand passed in, which ScanTimerTask
                    // supplies from this scanner.
                    d_idt.setApp_rand(appRand);
                }
            }
            return filterByProductUuid(devices);
        } catch (Exception e) {
            // Any command or parse failure returns null, which ScanTimerTask treats like an empty
            // scan.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造扫描请求
     */
    static String buildScanRequest(String productUuid, String appRand) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_rand", appRand);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cmd", 2);
        params.put("productuuid", productUuid);
        params.put("idt", jsonObject);
        // For example, the result holds cmd 2, productuuid and idt {"app_rand": ...}; HashMap
        // gives no fixed key order.
        return new JSONObject(params).toString();
    }

    /**
     * 按产品UUID过滤设备
     */
    private List<WiFiScanDevice> filterByProductUuid(List<WiFiScanDevice> devices) {
        // With no UUID set, all devices are returned unfiltered; otherwise only an exact match on
        // productuuid keeps a device, and the result may be empty.
        if (TextUtils.isEmpty(productUuid) || devices == null) return devices;
        List<WiFiScanDevice> results = new ArrayList<WiFiScanDevice>();
        for (WiFiScanDevice device : devices) {
            if (productUuid.equals(device.getProductuuid())) {
                results.add(device);
            }
        }
        return results;
    }

}
