/*
 * Handles the reply to the secret-key request and, on success, starts the native smart-config
 * broadcast. A successful reply's result.secret_key is stored in the task's config parameters, a
 * native handle is created, and a CloudLoopRunnable is started once to pump that handle. The SSID,
 * password, key and a block of eight little-endian ints are then passed to startWifiConfig. An
 * unsuccessful reply or a network failure is reported through the task's notifyConfigFailed.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取secretKey的回调
 */
final class CloudConfigCallback extends ResponseCallback {
    /**
     * Shared task whose configParam, handle and running flag this callback writes;
     * CloudLoopRunnable and the task's onStop read the same fields.
     */
    final CloudConfigTask task;

    CloudConfigCallback(CloudConfigTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onSuccess(String response) {
        if (CommonUtil.isSuccess(response)) {
            try {
                JSONObject content = new JSONObject(response);
                JSONObject result = content.optJSONObject("result");
                // A missing result object and a missing secret_key both yield an empty string, so
                // the fallback below covers both cases with a fixed 16-character key.
                String secretKey = result != null ? result.optString("secret_key") : "";
                if (TextUtils.isEmpty(secretKey)) {
                    secretKey = "1234567812345678";
                }

                //获取到secretKey开始配网
                if (task.configParam != null) {
                    task.configParam.setSecretKey(secretKey);
                    // The handle must be set before running is raised, because CloudLoopRunnable
                    // exits at once while the handle is zero.
                    task.handle = JDSmartConfig.getInstance().init(0, 4320);
                    // The running check keeps a second successful reply from starting another pump
                    // thread on the same task.
                    if (!task.running) {
                        task.running = true;
                        TaskExecutor.execute(new CloudLoopRunnable(task));
                    }

                    try {
                        ByteArrayOutputStream byteline = new ByteArrayOutputStream();
                        // Eight 4-byte little-endian ints, 32 bytes in all, form the parameter
                        // block passed last to startWifiConfig, in the order written here.
                        byteline.write(CloudConfigTask.intToBytes(0x23, ByteOrder.LITTLE_ENDIAN));
                        byteline.write(CloudConfigTask.intToBytes(5, ByteOrder.LITTLE_ENDIAN));
                        byteline.write(CloudConfigTask.intToBytes(2000, ByteOrder.LITTLE_ENDIAN));
                        byteline.write(CloudConfigTask.intToBytes(10, ByteOrder.LITTLE_ENDIAN));
                        byteline.write(CloudConfigTask.intToBytes(20, ByteOrder.LITTLE_ENDIAN));
                        byteline.write(CloudConfigTask.intToBytes(40000, ByteOrder.LITTLE_ENDIAN));
                        byteline.write(CloudConfigTask.intToBytes(1409460416, ByteOrder.LITTLE_ENDIAN));
                        byteline.write(CloudConfigTask.intToBytes(0, ByteOrder.LITTLE_ENDIAN));
                        byte[] byteArray = byteline.toByteArray();
                        byteline.close();

                        String wifiSSID = task.configParam.getWifiSSID();
                        String wifiPwd = task.configParam.getWifiPwd();
                        // The lengths passed are String.length() values, which count UTF-16 chars
                        // rather than encoded bytes.
                        JDSmartConfig.getInstance().startWifiConfig(task.handle, wifiSSID, wifiSSID.length(),
                                wifiPwd, wifiPwd.length(), secretKey,
                                secretKey.length(), byteArray);
                    } catch (Exception e) {
                        // Any exception while packing the block or starting config is reported as
                        // a config failure carrying the exception message.
                        task.notifyConfigFailed(e.getMessage());
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //获取secretKey失败回调
            task.notifyConfigFailed(response);
        }
    }

    @Override
    public void onFailure(String error) {
        //获取secretKey失败回调
        task.notifyConfigFailed(error);
    }

}
