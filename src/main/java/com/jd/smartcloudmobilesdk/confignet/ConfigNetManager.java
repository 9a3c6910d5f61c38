/*
 * Front door for device network setup (配网). Static helpers post product-description, product,
 * bind-status and unbind requests through NetManager. The singleton's instance methods drive WiFi
 * and Bluetooth configuration. Each WiFi start method copies its model into a fresh
 * WiFiConfigParam and hands it to the WiFiConfigManager singleton with a fixed type code, and the
 * stop methods call that same singleton. The Bluetooth methods share the BleConfigTask that
 * BleScanManager creates only once BleService is bound, so bleStartScan must have run and the bind
 * must have completed before the single or multi config calls can reach a device.
 */
package com.jd.smartcloudmobilesdk.confignet;

import com.jd.smartcloudmobilesdk.confignet.ble.base.BleConfigCallback;
import com.jd.smartcloudmobilesdk.confignet.ble.base.BleDevice;
import com.jd.smartcloudmobilesdk.confignet.ble.base.BleScanCallback;
import com.jd.smartcloudmobilesdk.confignet.ble.base.BleScanManager;
import com.jd.smartcloudmobilesdk.confignet.wifi.ConfigCallbackWrapper;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiConfigCallback;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiConfigManager;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiConfigParam;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ConfigNetManager {

    /**
     * Lazy holder: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialisation makes that happen once even under concurrent first calls.
     */
    private static final class InstanceHolder {
        private static final ConfigNetManager INSTANCE = new ConfigNetManager();
    }

    public static ConfigNetManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static Map<String, String> parseQRCode(String qrCode) {
        return WiFiConfigManager.parseQrContent(qrCode);
    }

    public static void getProductDesc(String proUuid, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("proUuid", proUuid);
        NetManager.post(ApiPaths.PRODUCT_DESC, params, callback);
    }

    /**
     * Unlike getProductDesc, the caller's callback is wrapped in ConfigCallbackWrapper, so the
     * response passes through that wrapper before reaching the caller.
     */
    public static void getProductByProductUUID(String productUUID, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("product_uuid", productUUID);
        ConfigCallbackWrapper configWrapper = new ConfigCallbackWrapper(callback);
        NetManager.post(ApiPaths.PRODUCT_BY_UUID, params, configWrapper);
    }

    /**
     * The whole JSONArray goes under "feed_id", so several devices are queried in one request.
     */
    public static void getBindStatus(JSONArray feedIds, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("feed_id", feedIds);
        params.put("product_uuid", "");
        NetManager.post(ApiPaths.BIND_STATUS, params, callback);
    }

    /**
     * force is sent as a plain int with no range check here; the server decides what each value
     * means.
     */
    public static void unbindDevice(String feedId, int force, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("feed_id", feedId);
        params.put("force", force);
        NetManager.post(ApiPaths.UNBIND_DEVICE, params, callback);
    }

    private ConfigNetManager() {
    }

    /**
     * 开始扫描式配网
     *
     * @param qrContent 二维码信息
     * @param callback  回调
     */
    public void startScanConfig(String qrContent, WiFiConfigCallback callback) {
        WiFiConfigManager cfgManager = WiFiConfigManager.SingletonHolder.getInstance();
        cfgManager.startConfig(qrContent, callback);
    }

    /**
     * 停止扫码配网
     */
    public void stopScanConfig() {
        WiFiConfigManager.SingletonHolder.getInstance().cancelConfig();
    }

    /**
     * 面向云端展示，开始一键配网
     *
     * @param param    配网参数
     * @param callback 回调
     */
    public void startOneStepConfigCloud(OneStepCloudModel param, WiFiConfigCallback callback) {
        // A null model returns silently and the callback is never invoked, so the caller gets no
        // failure signal.
        if (param == null) {
            return;
        }

        WiFiConfigManager cfgManager = WiFiConfigManager.SingletonHolder.getInstance();
        WiFiConfigParam wiFiParam = new WiFiConfigParam();
        // The cloud variant is the only WiFi mode here that also forwards configType and
        // deviceMac.
        wiFiParam.setWifiSSID(param.getWifiSSID());
        wiFiParam.setWifiPwd(param.getWifiPwd());
        wiFiParam.setProductUUID(param.getProductUUID());
        wiFiParam.setConfigType(param.getConfigType());
        wiFiParam.setDeviceMac(param.getDeviceMac());
        // The type code string is what tells WiFiConfigManager which mode to run; the other modes
        // differ only in this code and in the fields they copy.
        cfgManager.startConfigOfType("11XX", wiFiParam, callback);
    }

    /**
     * 停止一键配网
     */
    public void stopOneStepConfigCloud() {
        // The cloud, native and SoftAP stop methods all call the same stopCurrentConfig, so any of
        // them ends whichever mode is running. stopScanConfig and stopBleConfig use cancelConfig
        // instead.
        WiFiConfigManager.SingletonHolder.getInstance().stopCurrentConfig();
    }

    /**
     * 面向端侧展示，开始一键配网
     *
     * @param param    配网参数
     * @param callback 回调
     */
    public void startOneStepConfigNative(OneStepNativeModel param, WiFiConfigCallback callback) {
        if (param == null) {
            return;
        }

        WiFiConfigManager cfgManager = WiFiConfigManager.SingletonHolder.getInstance();
        WiFiConfigParam wiFiParam = new WiFiConfigParam();
        wiFiParam.setWifiSSID(param.getWifiSSID());
        wiFiParam.setWifiPwd(param.getWifiPwd());
        wiFiParam.setProductUUID(param.getProductUUID());
        // The native variant leaves configType and deviceMac unset on the param.
        cfgManager.startConfigOfType("1113", wiFiParam, callback);
    }

    /**
     * 停止一键配网
     */
    public void stopOneStepConfigNative() {
        WiFiConfigManager.SingletonHolder.getInstance().stopCurrentConfig();
    }

    /**
     * 开始热点式配网
     *
     * @param param    配网参数
     * @param callback 回调
     */
    public void startSoftApConfig(SoftApModel param, WiFiConfigCallback callback) {
        if (param == null) {
            return;
        }

        WiFiConfigManager cfgManager = WiFiConfigManager.SingletonHolder.getInstance();
        WiFiConfigParam wiFiParam = new WiFiConfigParam();
        wiFiParam.setWifiSSID(param.getWifiSSID());
        wiFiParam.setWifiPwd(param.getWifiPwd());
        wiFiParam.setProductUUID(param.getProductUUID());
        cfgManager.startConfigOfType("1114", wiFiParam, callback);
    }

    /**
     * 停止热点式配网
     */
    public void stopSoftApConfig() {
        WiFiConfigManager.SingletonHolder.getInstance().stopCurrentConfig();
    }

    /**
     * 开始扫描蓝牙配网设备
     *
     * @param callback 回调
     */
    public void bleStartScan(BleScanCallback callback) {
        // If BleService is not yet bound, this only starts binding, and the scan begins later from
        // BleScanManager's onServiceConnected.
        BleScanManager bleScanManager = BleScanManager.InstanceHolder.getInstance();
        bleScanManager.startScan(callback);
    }

    /**
     * 停止扫描蓝牙配网设备
     */
    public void bleStopScan() {
        BleScanManager bleScanManager = BleScanManager.InstanceHolder.getInstance();
        bleScanManager.stopScan();
    }

    /**
     * 蓝牙单点配网
     *
     * @param wifiSSID 热点名称
     * @param wifiPwd  热点密码
     * @param device   端侧设备
     * @param callback 回调
     */
    public void bleSingleConfig(String wifiSSID, String wifiPwd,
                                BleDevice device,
                                BleConfigCallback callback) {
        // A null device returns before any state on the shared task is touched.
        if (device == null) {
            return;
        }

        BleScanManager bleScanManager = BleScanManager.InstanceHolder.getInstance();
        // bleConfigTask is null until BleService binds. In that case the Bluetooth connect is
        // skipped, but the WiFi config below still starts.
        if (bleScanManager.bleConfigTask != null) {
            bleScanManager.bleConfigTask.ssid = wifiSSID;
            bleScanManager.bleConfigTask.password = wifiPwd;
            bleScanManager.bleConfigTask.configCallback = callback;
            // configStep is 1 for the single-device path and 2 for the multi-device path; the
            // shared task reads it to tell the two flows apart.
            bleScanManager.bleConfigTask.configStep = 1;
            bleScanManager.bleConfigTask.connect(device);
        }

        WiFiConfigManager wifiConfigManager = WiFiConfigManager.SingletonHolder.getInstance();
        // BleConfigCallback implements WiFiConfigCallback, so the same callback also receives
        // WiFiConfigManager events. The device's product UUID is passed as startConfig's first
        // argument.
        wifiConfigManager.startConfig(device.getProductUuid(), callback);
    }

    /**
     * 蓝牙多点配网
     *
     * @param wifiSSID 热点名称
     * @param wifiPwd  热点密码
     * @param devices  多个端侧设备
     * @param callback 回调
     */
    public void bleMultiConfig(String wifiSSID, String wifiPwd,
                               List<BleDevice> devices,
                               BleConfigCallback callback) {
        // A null or empty list returns with no effect.
        if (devices == null || devices.isEmpty()) {
            return;
        }
        BleScanManager bleScanManager = BleScanManager.InstanceHolder.getInstance();
        if (bleScanManager.bleConfigTask != null) {
            bleScanManager.bleConfigTask.ssid = wifiSSID;
            bleScanManager.bleConfigTask.password = wifiPwd;
            bleScanManager.bleConfigTask.configCallback = callback;
            bleScanManager.bleConfigTask.configStep = 2;
            // The devices are queued first so that connectNextDevice can take them one at a time
            // from the task's deviceQueue.
            bleScanManager.bleConfigTask.addDevices(devices);
            bleScanManager.bleConfigTask.connectNextDevice();
        }

        WiFiConfigManager wifiConfigManager = WiFiConfigManager.SingletonHolder.getInstance();
        wifiConfigManager.startConfig(null, callback);
    }

    /**
     * 停止蓝牙配网
     */
    public void stopBleConfig() {
        // The teardown runs in this order: stop the scan, close the current connection, clear the
        // queue so no further device is connected, drop pending handler work, then cancel the WiFi
        // config.
        BleScanManager bleScanManager = BleScanManager.InstanceHolder.getInstance();
        bleScanManager.stopScan();
        if (bleScanManager.bleConfigTask != null) {
            bleScanManager.bleConfigTask.closeConnection(bleScanManager.bleConfigTask.currentConnection);
            if (bleScanManager.bleConfigTask.deviceQueue != null) {
                bleScanManager.bleConfigTask.deviceQueue.clear();
            }
            if (bleScanManager.bleConfigTask.handler != null) {
                // A null token makes Android's Handler remove every pending callback and message.
                bleScanManager.bleConfigTask.handler.removeCallbacksAndMessages(null);
            }
        }
        WiFiConfigManager wifiConfigManager = WiFiConfigManager.SingletonHolder.getInstance();
        wifiConfigManager.cancelConfig();
    }
}
