/*
 * Finds sub-devices of a known gateway by consuming GatewayScanner results, asking the server
 * which candidates are activated, and reporting those that sit under that gateway. A caller sets
 * the scanner and callback, then startTimer begins a 20-second countdown. The countdown reports
 * every second through onTimerTick and calls stopScan(true) when it ends. DeviceFoundListener
 * checks each scan batch against the gateway's feed id and the sub-device's product uuid. Once
 * both match, it stops polling but leaves the countdown running, posts the candidates to
 * ACTIVE_SUB_DEVICES, and on success posts those whose parent MAC equals the gateway's MAC. Being
 * a singleton, the finder shares scanner, timeoutTimer and scanCallback across all users.
 */
package com.jd.smartcloudmobilesdk.gateway;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网关子设备搜索器
 */
final class GatewaySubDeviceFinder extends GatewayBase {

    /**
     * Countdown length in milliseconds; TimeoutTimer uses it as the total and also reports it with
     * every tick.
     */
    private final int timeoutMillis = 20000;

    GatewayScanner scanner;

    CountDownTimer timeoutTimer;

    GatewayScanCallback scanCallback;

    /**
     * false stops only the polling and leaves the countdown running, which is how
     * DeviceFoundListener calls it on a match; true also cancels the countdown. Setting cancelled
     * before cancelling the timer makes a ScanTask that is already past its command discard its
     * result. Fields already nulled make a repeated call do nothing for them.
     */
    final void stopScan(boolean cancelTimer) {
        if (cancelTimer) {
            if (this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
                this.timeoutTimer = null;
            }
        }
        if (this.scanner != null) {
            this.scanner.cancelled = true;
            if (this.scanner.timer != null) {
                this.scanner.timer.cancel();
                this.scanner.timer = null;
            }
        }
    }

    final void setScanCallback(GatewayScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    final void setScanner(GatewayScanner scanner) {
        this.scanner = scanner;
    }

    /**
     * 开始扫描倒计时：每秒回调 onTimerTick，结束时停止扫描
     */
    final void startTimer() {
        // Overwrites the field, so a countdown started earlier keeps running unless stopScan(true)
        // ran first.
        this.timeoutTimer = new TimeoutTimer(this);
        this.timeoutTimer.start();
    }

    /* 从扫描到的设备中过滤出与网关子设备同品类的设备 */

    final class DeviceFoundListener extends GatewayScanCallback {

        /**
         * Its scanDevice is filled the first time a scanned entry's feedid matches the gateway's
         * feed id, and it stays set across later batches.
         */
        final GatewayDevice gatewayDevice;

        final GatewaySubDeviceFinder finder;

        DeviceFoundListener(GatewayDevice gatewayDevice) {
            this.finder = GatewaySubDeviceFinder.this;
            this.gatewayDevice = gatewayDevice;
        }

        @Override
        protected final void onScanResult(List<GatewayScanDevice> devices) {
            if (devices != null && !devices.isEmpty()) {
                final List<GatewayScanDevice> rightProducts = new ArrayList<>();
                for (GatewayScanDevice device : devices) {
                    // Remembers the scanned entry for the gateway itself; its MAC later decides
                    // which candidates belong to this gateway.
                    if (gatewayDevice.getFeed_id().equals(device.getFeedid())) {
                        gatewayDevice.setScanDevice(device);
                    }
                    // Candidates are devtype 2 entries whose product uuid equals the sub-device's.
                    // For example, with sub-device product "abc123", a devtype 1 entry with that
                    // uuid is skipped.
                    if (device.getDevtype() == 2 && device.getProductuuid().equals(gatewayDevice.getSubDevice().getProduct_uuid())) {
                        rightProducts.add(device);
                    }
                }
                // Nothing happens until the gateway entry is known, possibly from an earlier
                // batch, and this batch has at least one candidate.
                if (gatewayDevice.getScanDevice() != null && !rightProducts.isEmpty()) {
                    finder.stopScan(false);
                    /* 得到当前网关下的设备list */
                    if (rightProducts.isEmpty()) {
                        return;
                    }
                    JSONArray devicesJsonArray = new JSONArray();
                    for (GatewayScanDevice device : rightProducts) {
                        try {
                            JSONObject deviceJsonObject = new JSONObject();
                            deviceJsonObject.put("product_uuid", device.getProductuuid());
                            String deviceId = device.getMac();
                            // Removes ASCII and full-width punctuation but not '-', so a MAC
                            // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and "AA-BB" stays as it
                            // is.
                            Pattern pattern = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
                            Matcher matcher = pattern.matcher(deviceId);
                            String deviceIdFiltered = matcher.replaceAll("").trim();//用空字符串替换表达式中的特殊字符
                            deviceJsonObject.put("device_id", deviceIdFiltered);
                            // A device with no feedid is sent with feed_id as the number 0;
                            // otherwise its feedid string is sent.
                            Object feedId = TextUtils.isEmpty(device.getFeedid()) ? Integer.valueOf(0) : device.getFeedid();
                            deviceJsonObject.put("feed_id", feedId);
                            deviceJsonObject.put("device_add_info", "");
                            devicesJsonArray.put(deviceJsonObject);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    Map<String, Object> devicesParams = new HashMap<>();
                    devicesParams.put("devices", devicesJsonArray);
                    /* 获取到设备List成功,判断子设备是否已经被激活 */
                    NetManager.post(ApiPaths.ACTIVE_SUB_DEVICES, devicesParams, new ResponseCallback() {
                        @Override
                        public void onSuccess(String result) {
                            if (!CommonUtil.isSuccess(result)) {
                                return;
                            }
                            try {
                                JSONObject resultJsonObject = new JSONObject(result);
                                // A missing result object becomes empty, which makes success_list
                                // "" and Gson's result for it null.
                                JSONObject resultObj = resultJsonObject.optJSONObject("result");
                                if (resultObj == null) {
                                    resultObj = new JSONObject();
                                }
                                String successList = resultObj.optString("success_list");
                                Type successListType = new TypeToken<List<ActiveSucceed>>() {
                                }.getType();
                                List<ActiveSucceed> successSubDevices = new Gson().fromJson(successList, successListType);
                                final List<GatewayScanDevice> subScanDevices = new ArrayList<>();
                                for (GatewayScanDevice scanDevice : rightProducts) {
                                    // A candidate with no feedid counts whenever its parent MAC
                                    // equals the gateway's MAC, whatever the server list says.
                                    if (TextUtils.isEmpty(scanDevice.getFeedid())) {
                                        String scanDeviceParentMac = scanDevice.getParentmac();
                                        String gatewayMac = gatewayDevice.getScanDevice().getMac();
                                        if (scanDeviceParentMac.equals(gatewayMac)) {
                                            subScanDevices.add(scanDevice);
                                            continue;
                                        }
                                    }
                                    if (successSubDevices == null || successSubDevices.isEmpty()) {
                                        continue;
                                    }
                                    // Otherwise a candidate counts only if a success_list entry
                                    // has the same non-empty feed_id and the candidate's parent
                                    // MAC is the gateway's; two matching entries add it twice.
                                    for (ActiveSucceed succeeded : successSubDevices) {
                                        if (!TextUtils.isEmpty(succeeded.getFeed_id()) && succeeded.getFeed_id().equals(scanDevice.getFeedid())) {
                                            String scanDeviceParentMac = scanDevice.getParentmac();
                                            String gatewayScanDeviceMac = gatewayDevice.getScanDevice().getMac();
                                            if (scanDeviceParentMac.equals(gatewayScanDeviceMac)) {
                                                subScanDevices.add(scanDevice);
                                            }
                                        }
                                    }
                                }
                                if (!subScanDevices.isEmpty()) {
                                    // If no callback is set by the time the response arrives, the
                                    // results are dropped.
                                    if (finder.mainHandler != null && finder.scanCallback != null) {
                                        finder.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finder.scanCallback.onScanResult(subScanDevices);
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String result) {
                        }
                    });
                }
            }
        }
    }

    /* 扫描倒计时 */

    static final class TimeoutTimer extends CountDownTimer {

        final long timeoutMillis;

        final GatewaySubDeviceFinder finder;

        TimeoutTimer(GatewaySubDeviceFinder finder) {
            // Total 20000 ms with a 1000 ms interval, so there is about one tick per second, each
            // reporting the total and the remaining milliseconds.
            super(finder.timeoutMillis, 1000);
            this.finder = finder;
            this.timeoutMillis = finder.timeoutMillis;
        }

        @Override
        public final void onTick(final long millisUntilFinished) {
            if (finder.mainHandler != null && finder.scanCallback != null) {
                finder.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finder.scanCallback.onTimerTick(timeoutMillis, millisUntilFinished);
                    }
                });
            }
        }

        @Override
        public final void onFinish() {
            // A final tick with 0 remaining is posted before stopping, so the callback sees the
            // countdown reach zero.
            if (finder.mainHandler != null && finder.scanCallback != null) {
                finder.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finder.scanCallback.onTimerTick(timeoutMillis, 0L);
                    }
                });
            }
            // Stops polling and clears timeoutTimer; cancelling a countdown that has already
            // finished has no further effect.
            finder.stopScan(true);
        }
    }

    /**
     * Initialization-on-demand holder: the single finder is created on first access to this class.
     */
    static final class GatewaySubDeviceFinderHolder {
        static final GatewaySubDeviceFinder instance = new GatewaySubDeviceFinder();
    }

    private GatewaySubDeviceFinder() {
    }
}
