/*
 * Runs rule-based configuration. onStart packs SSID, password, product UUID, config type and an
 * optional MAC into JSON, has ConfigRuleDispatcher turn it into bytes, and hands them to a
 * RuleSendTask that broadcasts them until cancelled. Device scanning starts whether or not the
 * bytes were built. onStop cancels the sender and stops scanning.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.confignet.wifi.encode.ConfigRuleDispatcher;
import com.jd.smartcloudmobilesdk.utils.AsyncTask;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desperate：入网规则配网
 */
public final class RuleConfigTask extends BaseWiFiConfig {

    /**
     * 配网线程
     */
    private AsyncTask<Void, Void, Void> configTask;

    @Override
    protected void onStart() {
        super.onStart();

        try {
            JSONObject json = new JSONObject();
            json.put("ssid", configParam.getWifiSSID());
            json.put("pass", configParam.getWifiPwd());
            json.put("pro_uuid", configParam.getProductUUID());
            json.put("config_type", configParam.getConfigType());
            // mac_id is sent only when a device MAC was set; an empty or null MAC leaves the key
            // out.
            if (!TextUtils.isEmpty(configParam.getDeviceMac())) {
                json.put("mac_id", configParam.getDeviceMac());
            }

            final byte[] configBytes = ConfigRuleDispatcher.buildConfigBytes(json.toString());
            // A null result means no encoding rule produced bytes; the listener then gets a JSON
            // error with status and errorCode 101, and no sender starts.
            if (configBytes != null) {
                configTask = new RuleSendTask(this, configBytes);
                configTask.execute();
            } else {
                notifyConfigFailed(String.format(Locale.getDefault(), "{\"status\": %d," +
                        "\"error\": {\"errorCode\": %d,\"errorInfo\":\"%s\"}}",
                        101, 101, "JDLinkConfig rule is empty"));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        startScan2();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (configTask != null) {
            configTask.cancel();
        }

        WiFiScanManager.getInstance().stopScan();
    }
}
