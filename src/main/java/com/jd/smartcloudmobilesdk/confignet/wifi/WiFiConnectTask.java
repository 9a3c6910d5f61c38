/*
 * Performs SoftAP configuration: the phone scans for the device's open access point, joins it,
 * exchanges data with the device, passes it the home Wi-Fi credentials, and then rejoins the home
 * network. onStart registers a broadcast receiver and, unless the configured SSID already matches
 * the AP pattern, starts a Wi-Fi scan. Scan results drive AP selection and joining; connectivity
 * changes trigger receiveDeviceInfo on the AP, or device scanning once back on the home network.
 * DeviceConfigHelper calls onDataReceived to send the handshake to the gateway address, and
 * onHandshakeResult re-enables the saved home network. The stopped flag makes these callbacks
 * return early after onStop.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;
import com.jd.smartcloudmobilesdk.init.JDSmartSDK;

import java.util.List;

/**
 * SoftAP配网
 */
public final class WiFiConnectTask extends BaseWiFiConfig implements DeviceConfigHelper.ResultCallback {
    /**
     * Set once a matching AP is chosen from scan results; connectivity events are ignored until it
     * is set, and joining the home network clears it again.
     */
    boolean apFound = false;
    /**
     * True while scan results should be searched for the AP; cleared once one is found.
     */
    boolean searching = false;
    /**
     * Keeps a repeated onStart from registering the receiver a second time.
     */
    private boolean registered = false;
    boolean stopped = false;

    private Context context;
    WifiManager wifiManager;
    private WifiStateReceiver receiver;

    /**
     * Makes receiveDeviceInfo run once per connection to the AP; retryScan resets it.
     */
    boolean connectedToAp = false;

    JDSmartConfig smartConfig;

    /**
     * Counts scans started: retryScan starts one only while the count is below 11, so at most ten
     * scans run, and finding an AP resets the count to zero.
     */
    int scanAttempts = 0;

    /**
     * SSID of the chosen AP exactly as the scan reported it, without quotes; once set, later scan
     * results are ignored.
     */
    String apSsid;

    /**
     * Fetches the service through the application context; a null context gives a null manager,
     * which the callers check before use.
     */
    private static WifiManager getWifiManager(Context context) {
        if (context == null) {
            return null;
        }

        return (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    public WiFiConnectTask() {
        super();

        context = JDSmartSDK.getInstance().getContext();
        wifiManager = getWifiManager(context);
        smartConfig = JDSmartConfig.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        stopped = false;

        // A second onStart only clears stopped and neither registers nor scans again.
        if (registered) {
            return;
        }

        registered = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.conn.STATE_CHANGE");
        filter.addAction("android.net.conn.WIFI_STATE_CHANGED");
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        if (receiver == null) {
            receiver = new WiFiConnectTask.WifiStateReceiver();
        }

        if (context != null) {
            context.registerReceiver(receiver, filter);
        }

        // If the configured SSID already matches the AP pattern, no scan is started here.
        if (!isTargetSsid(configParam.getWifiSSID())) {
            searching = true;
            retryScan();
        }

    }

    //开始扫描
    final void retryScan() {
        // Resetting connectedToAp lets the next connection to the AP trigger receiveDeviceInfo
        // again.
        connectedToAp = false;
        scanAttempts++;
        // Results arrive later as SCAN_RESULTS_AVAILABLE_ACTION in the receiver, which calls back
        // here when no AP matched.
        if (scanAttempts < 11) {
            if (wifiManager != null) {
                wifiManager.startScan();
            }
        }
    }

    //判断是否是SoftAP wifi
    final boolean isTargetSsid(String ssid) {
        boolean result = false;
        // Matches SSIDs of the form JYAP, then 8 bytes, then 6 bytes equal to the product UUID;
        // e.g. for UUID ABC123, JYAP12345678ABC123 matches. A suffix shorter than 14 bytes throws
        // inside arraycopy and counts as no match.
        if (ssid != null && ssid.startsWith("JYAP")) {
            try {
                byte[] bytes = ssid.substring(4, ssid.length()).getBytes();
                byte[] ver = new byte[8];
                System.arraycopy(bytes, 0, ver, 0, ver.length);
                byte[] uuidBs = new byte[6];
                System.arraycopy(bytes, ver.length, uuidBs, 0, uuidBs.length);
                String uuid = new String(uuidBs, "UTF-8");
                if (uuid.equals(configParam.getProductUUID())) {
                    result = true;
                }
            } catch (Exception ignore) {
            }
        }

        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set after the base stop so receiver events and helper callbacks that arrive later return
        // early.
        stopped = true;

        // Nulling receiver after unregistering keeps a second onStop from unregistering it again.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        WiFiScanManager.getInstance().stopScan();
    }

    @Override
    public void onDataReceived(byte[] data) {
        if (stopped) {
            return;
        }

        if (wifiManager == null) {
            return;
        }

        // DhcpInfo.gateway holds the IPv4 address with the first octet in the low byte, so the
        // shifts read octets from low to high; e.g. 0x0104A8C0 gives 192.168.4.1.
        long gatewayInt = wifiManager.getDhcpInfo().gateway;
        StringBuffer gatewayAddress = new StringBuffer();
        gatewayAddress.append(String.valueOf(gatewayInt & 0xff));
        gatewayAddress.append('.');
        gatewayAddress.append(String.valueOf(gatewayInt >> 8 & 0xff));
        gatewayAddress.append('.');
        gatewayAddress.append(String.valueOf(gatewayInt >> 16 & 0xff));
        gatewayAddress.append('.');
        gatewayAddress.append(String.valueOf(gatewayInt >> 24 & 0xff));

        DeviceConfigHelper.sendHandshake(this, data,
                gatewayAddress.toString(), new String[]{
                        configParam.getWifiSSID(), configParam.getWifiPwd()}, smartConfig);
    }

    @Override
    public void onHandshakeResult(boolean success) {
        if (stopped) {
            return;
        }

        new StringBuilder("SoftAp配网").append(success ? "成功" : "失败");

        // Success and failure both lead here: the saved home network, if found, is enabled with
        // disableOthers set, so the phone leaves the AP.
        WifiConfiguration config = findConfiguration(
                WiFiConnectTask.this.context, configParam.getWifiSSID());
        if (config != null && wifiManager != null) {
            wifiManager.enableNetwork(config.networkId, true);
        }
    }

    //从保存的配置信息中，根据SSID找到对应配置信息
    private static WifiConfiguration findConfiguration(Context context, String SSID) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
        // No saved networks, as a null or empty list, gives null.
        if (configurationList == null || configurationList.isEmpty()) {
            return null;
        }

        for (WifiConfiguration wifiConfiguration : configurationList) {
            // Saved configurations store the SSID in double quotes, so the plain name is quoted
            // before comparing.
            if (wifiConfiguration.SSID.equals("\"" + SSID + "\"")) {
                return wifiConfiguration;
            }
        }

        return null;
    }

    /**
     * Drives the AP search and connection from system broadcasts, reading and writing the outer
     * task's flags; with no handler given at registration, it runs on the main thread.
     */
    private final class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                //网络状态监听
                NetworkInfo networkInfo = intent.getParcelableExtra(
                        WifiManager.EXTRA_NETWORK_INFO);
                // Connectivity changes are ignored until an AP has been found, and after stop.
                if (networkInfo == null || !apFound || stopped) {
                    return;
                }

                // getExtraInfo carries the quoted SSID of the network in the event, so both
                // targets are compared in quoted form.
                if (("\"" + apSsid + "\"").equals(networkInfo.getExtraInfo())) {
                    new StringBuilder("成功连接到AP：").append(apSsid);
                    //成功连接到AP
                    if (!connectedToAp) {
                        // Repeated connectivity events for the same AP would call this again
                        // without the connectedToAp guard.
                        DeviceConfigHelper.receiveDeviceInfo(
                                WiFiConnectTask.this, smartConfig);
                        connectedToAp = true;
                    }
                } else if (("\"" + configParam.getWifiSSID() + "\"").equals(networkInfo.getExtraInfo())) {
                    //成功连接到家庭wifi，开始扫描
                    apFound = false;
                    new StringBuilder("成功连接到家庭网络：").append(configParam.getWifiSSID());
                    // With apFound cleared above, further connectivity events are ignored, and the
                    // task moves on to scanning once back on the home network.
                    startScan2();
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                //wifi信息监听
                if (TextUtils.isEmpty(apSsid)) {
                    // Scan results are searched only while no AP is chosen, a search is active and
                    // the task is running.
                    if (searching && !stopped) {
                        List<ScanResult> result = wifiManager.getScanResults();
                        boolean found = false;

                        // The first matching SSID in the result list is taken.
                        for (ScanResult scanResult : result) {
                            if (WiFiConnectTask.this.isTargetSsid(scanResult.SSID)) {
                                apSsid = scanResult.SSID;
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            // Resetting the counter gives any later search a full ten scans.
                            scanAttempts = 0;
                            apFound = true;
                            searching = false;
                            new StringBuilder("找到目标AP ").append(apSsid);

                            //连接wifi
                            WifiManager manager = getWifiManager(WiFiConnectTask.this.context);
                            // Only the first saved network whose SSID contains the AP name is
                            // removed, so the fresh open configuration added below is the one
                            // joined.
                            List<WifiConfiguration> configurationList = manager.getConfiguredNetworks();
                            if (configurationList != null) {
                                for (WifiConfiguration config : configurationList) {
                                    if (config != null &&
                                            config.SSID.contains(apSsid)) {
                                        //清除已保存的同名配置
                                        new StringBuilder("removeWifiConfig：").append(config.SSID);
                                        manager.removeNetwork(config.networkId);
                                        break;
                                    }
                                }

                                manager.saveConfiguration();
                            }

                            WifiConfiguration config = new WifiConfiguration();
                            config.SSID = "\"" + apSsid + "\"";
                            // The AP is joined as an open network with no key management.
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                            manager = getWifiManager(WiFiConnectTask.this.context);
                            //添加wifi网络
                            manager.addNetwork(config);
                            //连接相应的wifi
                            List<WifiConfiguration> wifiConfigurationList = manager.getConfiguredNetworks();
                            // The added network is looked up again by its quoted SSID to get its
                            // networkId.
                            for (WifiConfiguration wifiConfig : wifiConfigurationList) {
                                if (wifiConfig.SSID != null && wifiConfig.SSID.equals("\"" + apSsid + "\"")) {
                                    // Disconnecting, then enabling with disableOthers and
                                    // reconnecting, moves the phone onto the AP; the connectivity
                                    // branch above takes over once it joins.
                                    manager.disconnect();//断开当前连接
                                    // 设置指定网络
                                    boolean enableNetwork = manager.enableNetwork(wifiConfig.networkId, true);
                                    new StringBuilder("networkId ").append(wifiConfig.networkId)
                                            .append("enableNetwork ").append(enableNetwork);

                                    manager.reconnect();//连接

                                    return;
                                }
                            }
                        } else {
                            // No matching AP in this batch, so another scan is started, up to the
                            // retryScan limit.
                            WiFiConnectTask.this.retryScan();
                        }
                    }
                }
            }
        }
    }


}
