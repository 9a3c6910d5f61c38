/*
 * Activates and binds Wi-Fi scanned devices through one shared instance whose callback,
 * main-thread handler and set of in-flight macs are used by every request. bindDevices splits
 * devices by feed id: those without one go straight to activateDevice, and the rest go through
 * queryBindStatus first, which sends unbound ones back to activateDevice. activateDevice posts the
 * activation request, writes the server's reply to the board over JDLink on a worker thread, and
 * on success calls bindDeviceToServer. Every outcome reaches BindCallback as onSuccess, onError or
 * onFailure, posted to the main looper.
 */
package com.jd.smartcloudmobilesdk.activate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jd.smart.jdlink.JDLink;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.HashUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备激活类
 */
final class DeviceActivator {

    /**
     * Shared by every pending request; each bindDevices call replaces it, so replies for devices
     * started earlier are delivered to the most recent callback.
     */
    BindCallback callback;

    /**
     * Bound to the main looper, so every BindCallback method runs on the main thread even when the
     * result comes from a network callback or the board-write thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 已经开始激活的设备mac集合
     */
    Vector<String> activatingMacs = new Vector<>();

    /**
     * Private so the only instance is the one built by SingletonHolder.
     */
    private DeviceActivator() {
    }

    static final class SingletonHolder {
        /**
         * Built when the holder class is first initialised, which the JVM does once, on the first
         * getInstance call.
         */
        static final DeviceActivator INSTANCE = new DeviceActivator();
    }

    static DeviceActivator getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /*************************绑定*******************************************************************************************************************************************************************************/


    /**
     * 激活设备
     */
    final void bindDevices(List<WiFiScanDevice> devices, BindCallback callback) {
        // A null or empty list returns without storing the callback, so nothing is reported for
        // it.
        if (devices == null || devices.isEmpty()) {
            return;
        }
        this.callback = callback;
        // Iterates a copy, so later changes to the caller's list do not affect this pass.
        List<WiFiScanDevice> devicesCopy = new ArrayList<>(devices);

        List<WiFiScanDevice> feedExistDevice = new ArrayList<>();
        List<WiFiScanDevice> deviceAllNeedBind = new ArrayList<>();

        for (WiFiScanDevice device : devicesCopy) {
            // An empty feed id or "0" means the device has never been activated, so it goes
            // straight to activation; any other feed id is checked with the server first.
            if (TextUtils.isEmpty(device.getFeedid()) || "0".equals(device.getFeedid())) {
                //feedId为空或为0 就表示全部信息都需要请求
                deviceAllNeedBind.add(device);
            } else {
                feedExistDevice.add(device);
            }
        }

        if (!deviceAllNeedBind.isEmpty()) {
            for (WiFiScanDevice device : deviceAllNeedBind) {
                // Each device gets its own activation request; duplicates are filtered inside
                // activateDevice by mac.
                activateDevice(device);
            }
        }

        if (!feedExistDevice.isEmpty()) {
            // All devices that already have a feed id share one batched bind-status query.
            queryBindStatus(feedExistDevice);
        }
    }

    /**
     * 激活设备
     */
    final void activateDevice(final WiFiScanDevice device) {
        if (device == null) {
            return;
        }
        StringBuilder printLog = new StringBuilder("activateDevice device =  ").append(device.toString());
        // Skips a device whose activation is still in progress; the mac is added in onStart and
        // removed on every completion path.
        if (activatingMacs.contains(device.getMac())) {
            return;
        }

        if (TextUtils.isEmpty(device.getFeedid())) {
            // An empty feed id is sent as "0", the same value bindDevices treats as never
            // activated.
            device.setFeedid("0");
        }

        // 调用api，获取服务器信息
        Map<String, Object> paramsApi = new HashMap<>();
        paramsApi.put("product_uuid", device.getProductuuid());
        // Removes the listed ASCII and full-width punctuation from the mac to form device_id, so
        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(device.getMac());
        String deviceId = matcher.replaceAll("").trim();
        paramsApi.put("device_id", deviceId);
        paramsApi.put("feed_id", device.getFeedid());
        // d_idt is included only when the device carries it.
        if (device.getD_idt() != null) {
            paramsApi.put("d_idt", device.getD_idt().toJSONObject());
        }
        NetManager.post(ApiPaths.ACTIVATE_DEVICE, paramsApi, new ResponseCallback() {
            @Override
            public void onStart() {
                super.onStart();
                // Marks the mac as in progress once the request starts, which is what the check
                // above tests.
                activatingMacs.add(device.getMac());
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only status "0" continues to the board write; any other status reaches the
                    // else branch below.
                    if ("0".equals(jsonObject.optString("status"))) {
                        final String data = jsonObject.optString("result");
                        // result is a JSON string in the reply and is mapped onto ActiveResult by
                        // Gson.
                        final ActiveResult activeResult = new Gson().fromJson(data, ActiveResult.class);
                        StringBuilder printLog = new StringBuilder(" activeResult = ").append(activeResult);
                        if (device == null || activeResult == null) {
                            // A "0" status with no result is handled as an unparseable reply.
                            throw new JSONException("no result in " + response);
                        }

                        // 给设备set服务器信息
                        ActivateData activateData = new ActivateData();
                        // Assembles the data written to the board from the server's feed id,
                        // access key, server addresses and optional joylink server; the local key
                        // is the HashUtil hash of the access key.
                        activateData.setLancon(1);
                        activateData.setMac(device.getMac());
                        activateData.setFeedid(activeResult.getFeed_id());
                        activateData.setAccesskey(activeResult.getAccess_key());
                        activateData.setLocalkey(HashUtil.hash(activeResult.getAccess_key()));
                        activateData.setServer(activeResult.getServer_ip());
                        activateData.setTcpaes(activeResult.getAes_server_ip());
                        if (activeResult.getJoylink_server() != null) {
                            activateData.setJoylink_server(activeResult.getJoylink_server());
                        }
                        JSONObject dataObj = null;
                        try {
                            // Goes through Gson and back to JSONObject so c_idt can be added as a
                            // nested object; if this fails, dataObj stays null and is formatted as
                            // the text null.
                            dataObj = new JSONObject(new Gson().toJson(activateData));
                            if (activeResult.getC_idt() != null) {
                                dataObj.put("c_idt", activeResult.getC_idt().toJSONObject());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Board command 3, with the device's original scan data and the activation
                        // data, e.g. {"cmd":3,"device":{...},"data":{...}}.
                        final String requestJson = String.format("{\"cmd\":3,\"device\":%s,\"data\":%s}", device.getOriginal(), dataObj);

                        // The board write and its retries run on a new thread; every result is
                        // handed back through the handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //板子返回成功或者 超过最大写入次数时才停止
                                    String write2DeviceCode = "-1";
                                    String write2DeviceMsg = "";
                                    // Counted per device: each write thread has its own attempts.
                                    int writeAttempts = 0;
                                    // Makes at most 5 writes and stops at the first code "0"; with
                                    // codes "-1", "-1", "0" it stops after 3 attempts and binds.
                                    while (!"0".equals(write2DeviceCode)
                                            && writeAttempts < 5) {
                                        writeAttempts++;
                                        // The board's reply is a JSON string whose code and msg
                                        // fields decide whether to retry.
                                        String write2DeviceResult = JDLink.getInstance().joylink2_cmd_exec(requestJson);

                                        StringBuilder printLog = new StringBuilder("write2Device 次数 = ")
                                                .append(writeAttempts)
                                                .append(" result = ")
                                                .append(write2DeviceResult);

                                        JSONObject responseJson = new JSONObject(write2DeviceResult);
                                        write2DeviceCode = responseJson.optString("code");
                                        write2DeviceMsg = responseJson.optString("msg");
                                    }

                                    if ("0".equals(write2DeviceCode)) {
                                        //数据写入成功之后就去服务端绑定设备
                                        StringBuilder printLog = new StringBuilder("activate device 尝试了");
                                        printLog.append(writeAttempts)
                                                .append("次 写入成功");
                                        // Binding happens only after a successful write and is
                                        // posted to the main thread, where the network request is
                                        // started.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                bindDeviceToServer(device, activeResult);
                                            }
                                        });
                                    } else {
                                        // The board code is parsed as an int for the error JSON. A
                                        // missing or non-numeric code throws here, and the catch
                                        // below reports it to onFailure.
                                        final String errorJson =
                                                String.format(Locale.getDefault(),
                                                        "{\"status\": %d,\"error\": {\"errorCode\": %d,\"errorInfo\":\"%s\"}}",
                                                        Integer.parseInt(write2DeviceCode),
                                                        Integer.parseInt(write2DeviceCode),
                                                        write2DeviceMsg);
                                        if (handler != null && callback != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onError(device, errorJson);
                                                }
                                            });
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    // A board reply that is not JSON, or a code that is not a
                                    // number, is reported as a failure.
                                    if (handler != null && callback != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFailure(device, String.valueOf(e.getMessage()));
                                            }
                                        });
                                    }
                                } finally {
                                    // Frees the mac whether the write succeeded, failed or threw,
                                    // so the device can be activated again.
                                    activatingMacs.remove(device.getMac());
                                }
                            }
                        }).start();
                    } else {
                        // A non-zero activation status frees the mac and passes the raw server
                        // reply to onError.
                        activatingMacs.remove(device.getMac());
                        if (handler != null && callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(device, response);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparseable activation reply frees the mac and is forwarded to onError.
                    activatingMacs.remove(device.getMac());
                    if (handler != null && callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(device, response);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // A network failure of the activation request frees the mac and is reported with
                // the error message.
                activatingMacs.remove(device.getMac());
                if (handler != null && callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(device, errorMsg);
                        }
                    });
                }
            }
        });
    }

    /**
     * 往服务端绑定设备数据
     *
     * @param device       设备数据
     * @param activeResult 服务端参数
     */
    private void bindDeviceToServer(final WiFiScanDevice device, final ActiveResult activeResult) {
        // Binds using the feed id and access key returned by activation, with an empty device
        // name.
        Map<String, Object> paramsApi = new HashMap<>();
        paramsApi.put("product_uuid", device.getProductuuid());
        paramsApi.put("device_name", "");
        paramsApi.put("feed_id", activeResult.getFeed_id());
        paramsApi.put("access_key", activeResult.getAccess_key());

        NetManager.post(ApiPaths.BIND_DEVICE, paramsApi, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // getString throws if status or error is absent; the catch below prints that
                    // and no callback is made.
                    String status = responseJson.getString("status");
                    String error = responseJson.getString("error");

                    String errorCode = "";
                    if (!"0".equals(status)) {
                        // The error code is read only for a non-zero status, so it stays empty on
                        // success.
                        errorCode = new JSONObject(error).getString("errorCode");
                    }

                    // Error code "2005" is handled like success, so the device is reported as
                    // bound with status 1.
                    if ("0".equals(status) || "2005".equals(errorCode)) {
                        BindResult bindResult = new BindResult();
                        bindResult.setBindStatus(1);

                        // feed_id and device_name come from the reply's result object when
                        // present; an absent result acts as an empty object.
                        JSONObject bindInfo = new JSONObject(response).optJSONObject("result");
                        if (bindInfo == null) {
                            bindInfo = new JSONObject();
                        }
                        String feedId = bindInfo.optString("feed_id");
                        if (TextUtils.isEmpty(feedId)) {
                            // Falls back to the feed id from activation when the bind reply
                            // carries none.
                            feedId = activeResult.getFeed_id();
                        }
                        bindResult.setFeedId(feedId);

                        String deviceName = bindInfo.optString("device_name");
                        if (!TextUtils.isEmpty(deviceName)) {
                            bindResult.setDeviceName(deviceName);
                        }
                        bindResult.setDeviceMac(device.getMac());
                        if (handler != null && callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(device, bindResult);
                                }
                            });
                        }
                    } else {
                        // Any other status passes the raw bind reply to onError.
                        if (handler != null && callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(device, response);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // A network failure of the bind request is reported for this device only.
                if (handler != null && callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(device, errorMsg);
                        }
                    });
                }
            }
        });
    }

    /************************查询绑定关系******************************************************************************************************************************************************************************/

    /**
     * 批量查询设备的绑定关系
     */
    private void queryBindStatus(final List<WiFiScanDevice> devices) {
        // Only reached from bindDevices with a non-empty list, so this is a guard for other
        // callers.
        if (devices.isEmpty()) {
            return;
        }
        JSONArray feedIds = new JSONArray();

        // The whole batch is sent under one product uuid, the first non-empty one in list order,
        // along with every device's feed id.
        String productUUID = "";
        for (WiFiScanDevice device : devices) {
            feedIds.put(device.getFeedid());
            if (TextUtils.isEmpty(productUUID)) {
                productUUID = device.getProductuuid();
            }
        }

        Map<String, Object> paramApi = new HashMap<>();
        paramApi.put("feed_id", feedIds);
        paramApi.put("product_uuid", productUUID);

        NetManager.post(ApiPaths.QUERY_BIND_STATUS, paramApi, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Only replies that CommonUtil accepts as successful are parsed; for others no
                // callback is made.
                if (CommonUtil.isSuccess(response)) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        JSONArray dataArray = responseJson.optJSONArray("result");
                        if (dataArray == null) {
                            // A reply with no result array is reported as a failed query.
                            onFailure(response);
                            return;
                        }

                        // Each device is matched against the result array by feed id; the first
                        // matching entry wins, and a device with no entry gets no callback here.
                        for (int i = 0; i < devices.size(); i++) {
                            WiFiScanDevice device = devices.get(i);

                            JSONObject matchedItem = null;
                            for (int j = 0; j < dataArray.length(); j++) {
                                JSONObject itemObject = dataArray.optJSONObject(j);
                                // Every device here has a non-empty feed id, since bindDevices
                                // sends only those to this method.
                                if (device.getFeedid().equals(itemObject.optString("feed_id"))) {
                                    matchedItem = itemObject;
                                    break;
                                }
                            }

                            if (matchedItem != null) {
                                final BindResult result = new BindResult();
                                // A missing bind_status reads as -1 and is handled like 0, not
                                // bound.
                                result.setBindStatus(matchedItem.optInt("bind_status", -1));

                                String tempString = matchedItem.optString("feed_id");
                                if (!TextUtils.isEmpty(tempString)) {
                                    result.setFeedId(tempString);
                                }

                                tempString = matchedItem.optString("device_name");
                                if (!TextUtils.isEmpty(tempString)) {
                                    result.setDeviceName(tempString);
                                }

                                result.setDeviceMac(device.getMac());
                                // The same device as at the top of this iteration, held in a final
                                // variable for the posted runnable.
                                final WiFiScanDevice matchedDevice = devices.get(i);
                                final int bindStatus = result.getBindStatus();
                                if (bindStatus == 0 || bindStatus == -1) {
                                    //未绑定就用保存接口将设备信息保存入库
                                    activateDevice(matchedDevice);
                                } else {
                                    if (handler != null && callback != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Any other status is reported as already bound,
                                                // without activating again.
                                                callback.onSuccess(matchedDevice, result);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // A failed query is reported once per device in the batch, each with the same
                // message.
                for (final WiFiScanDevice device : devices) {
                    if (handler != null && callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(device, errorMsg);
                            }
                        });
                    }
                }
            }
        });
    }
}
