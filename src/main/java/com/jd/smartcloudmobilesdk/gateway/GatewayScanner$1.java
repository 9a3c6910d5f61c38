package com.jd.smartcloudmobilesdk.gateway;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One poll of the scan command per Timer run. Results are handed to the callback on the main
 * thread through mainHandler.
 */
final class GatewayScanner$1 extends TimerTask {

    final String command;

    final String appRand;

    final GatewayScanCallback callback;

    final GatewayScanner scanner;

    GatewayScanner$1(GatewayScanner scanner, String command, String appRand, GatewayScanCallback callback) {
        this.scanner = scanner;
        this.command = command;
        this.appRand = appRand;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String result = JDSmartConfig.getInstance().CmdExec(command);
            // Checked after the blocking command, so a result that arrives after stopScan is
            // discarded.
            if (scanner.cancelled || scanner.timer == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            String responseCode = jsonObject.optString("code");
            if (!"0".equals(responseCode)) {
                return;
            }
            // getString throws if "device" is missing. The outer catch logs it, and this poll
            // delivers nothing.
            String deviceStr = jsonObject.getString("device");
            List<GatewayScanDevice> devices = new Gson().fromJson(deviceStr, new TypeToken<ArrayList<GatewayScanDevice>>() {
            }.getType());
            if (devices == null || devices.size() <= 0) {
                return;
            }
            JSONArray jsonArray = new JSONArray(deviceStr);
            for (int i = 0; i < devices.size(); i++) {
                devices.get(i).setOriginal(jsonArray.optString(i));
                GatewayDeviceIdt d_idt = devices.get(i).getD_idt();
                if (d_idt != null) {
                    d_idt.setApp_rand(appRand);
                }
            }
            // 原始数据
            List<GatewayScanDevice> rawDevices = devices;
            List<GatewayScanDevice> deepDevices = null;
            // 深度加工后的数据（过滤后的数据）
            final List<GatewayScanDevice> matched;
            // Filtering applies only when enabled and productUuid is non-empty. The constructor
            // maps null to empty, so a null uuid means no filtering.
            if (scanner.filterEnabled && !TextUtils.isEmpty(scanner.productUuid) && devices != null) {
                deepDevices = new ArrayList<>();// 深度过滤处理
                for (GatewayScanDevice iterator : devices) {
                    if (scanner.productUuid.equals(iterator.getProductuuid())) {
                        deepDevices.add(iterator);
                    }
                }
                matched = deepDevices;
            } else {
                matched = rawDevices;
            }
            if (matched != null && matched.size() > 0) {
                scanner.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback, polling still runs but nothing is delivered.
                        if (callback != null) {
                            callback.onScanResult(matched);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
