/*
 * Polls the config layer for nearby devices and hands each non-empty batch to a callback on the
 * main thread. startScan builds one command with a fresh 32-character random value and schedules a
 * ScanTask that runs at once and then every 3 seconds. Each run executes the command and parses
 * the device list. It then tags every entry with its raw JSON and the random value, optionally
 * filters by productUuid, and posts the result. The cancelled flag and the timer field are shared
 * with the code that stops scanning, and every run checks them after the command returns, so a
 * result that arrives after a stop is dropped.
 */
package com.jd.smartcloudmobilesdk.gateway;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;
import com.jd.smartcloudmobilesdk.utils.HashUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网关子设备扫描器
 */
public final class GatewayScanner {

    private final String tag = "GatewayScanner";

    int state = 0;

    /**
     * Bound to the main Looper, so callbacks posted from the Timer thread run on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts false; when true and productUuid is non-empty, results are narrowed to devices with
     * exactly that product uuid.
     */
    boolean filterEnabled = false;

    String productUuid;

    Timer timer;

    /**
     * Set true by the stopping side so that runs already in progress discard their result;
     * startScan resets it to false.
     */
    boolean cancelled;

    /**
     * 构造扫描器
     * <p>
     * productUuid 用于过滤扫描结果，为 null 时视为空字符串。
     */
    public GatewayScanner(String productUuid) {
        this.state = 1;
        this.productUuid = productUuid == null ? "" : productUuid;
    }

    /**
     * 开始扫描：每 3 秒下发一次扫描命令，结果交给 callback
     */
    final void startScan(GatewayScanCallback callback) {
        // Hashes the current time plus a random number below 9999 and keeps the first 32
        // characters. The same value goes into the command and is stamped on every scanned device,
        // and substring throws if the hash string is shorter than 32 characters.
        String appRand = HashUtil.hash(System.currentTimeMillis() + "" + new Random().nextInt(9999)).substring(0, 32);
        String command = buildScanCommand(1, productUuid, appRand);
        cancelled = false;
        // A previously stored timer is not cancelled here; the field is simply replaced.
        timer = new Timer();
        // A delay of 0 runs the first scan immediately, then one every 3000 ms on the Timer's own
        // background thread.
        timer.schedule(new ScanTask(this, command, appRand, callback), 0L, 3000L);
    }

    /**
     * Only status, product uuid and token vary; startScan passes status 1.
     */
    static String buildScanCommand(int status, String productUuid, String token) {
        JSONObject idt = new JSONObject();// token
        try {
            idt.put("app_rand", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<>();// 公有参数
        params.put("cmd", 2);
        params.put("status", status);
        params.put("productuuid", productUuid);
        params.put("idt", idt);
        return new JSONObject(params).toString();
    }

    static final class ScanTask extends TimerTask {

        final String command;

        final String appRand;

        final GatewayScanCallback callback;

        final GatewayScanner scanner;

        ScanTask(GatewayScanner scanner, String command, String appRand, GatewayScanCallback callback) {
            this.scanner = scanner;
            this.command = command;
            this.appRand = appRand;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                String result = JDSmartConfig.getInstance().CmdExec(command);
                // Checked after the command returns, so a scan stopped while the command was
                // running delivers nothing.
                if (scanner.cancelled || scanner.timer == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                String responseCode = jsonObject.optString("code");
                // Any code other than the string "0" drops this round silently, including a
                // missing code, which optString returns as "".
                if (!"0".equals(responseCode)) {
                    return;
                }
                String deviceStr = jsonObject.getString("device");
                List<GatewayScanDevice> devices = new Gson().fromJson(deviceStr, new TypeToken<ArrayList<GatewayScanDevice>>() {
                }.getType());
                if (devices == null || devices.size() <= 0) {
                    return;
                }
                // The same array is parsed again with org.json so that each device keeps its exact
                // JSON text; index i matches Gson's list because both read the array in order.
                JSONArray jsonArray = new JSONArray(deviceStr);
                for (int i = 0; i < devices.size(); i++) {
                    devices.get(i).setOriginal(jsonArray.optString(i));
                    GatewayDeviceIdt d_idt = devices.get(i).getD_idt();
                    if (d_idt != null) {
                        // Overwrites whatever app_rand came back with this scan's own value.
                        d_idt.setApp_rand(appRand);
                    }
                }
                // 原始数据
                List<GatewayScanDevice> rawDevices = devices;
                List<GatewayScanDevice> deepDevices = null;
                // 深度加工后的数据（过滤后的数据）
                final List<GatewayScanDevice> matched;
                // The constructor turns null into "", so a scanner built with null never filters.
                // For example, productUuid "abc123" keeps only devices whose getProductuuid()
                // equals "abc123" exactly.
                if (scanner.filterEnabled && !TextUtils.isEmpty(scanner.productUuid) && devices != null) {
                    deepDevices = new ArrayList<>();// 深度过滤处理
                    for (GatewayScanDevice device : devices) {
                        if (scanner.productUuid.equals(device.getProductuuid())) {
                            deepDevices.add(device);
                        }
                    }
                    matched = deepDevices;
                } else {
                    matched = rawDevices;
                }
                if (matched != null && matched.size() > 0) {
                    // A filtered list that ends up empty posts nothing; matched is final so the
                    // Runnable can capture it.
                    scanner.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onScanResult(matched);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Catching here keeps the Timer alive, since an exception escaping run() would
                // terminate the Timer; the next round still runs on schedule.
                e.printStackTrace();
            }
        }
    }
}
