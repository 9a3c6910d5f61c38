package com.jd.smartcloudmobilesdk.confignet.ble.base;

import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiConfigCallback;

/**
 * 蓝牙配网回调
 */
public abstract class BleConfigCallback implements WiFiConfigCallback {

	/**
	 * SSID状态变化回调
	 *
	 * @param ssid 由ssid触发的状态变化
	 * @param code 新的状态
	 */
	public void onWiFiStatus(String ssid, int code) {
	}

	/**
	 * 调试日志
	 *
	 * @param msg 日志信息
	 */
	public void onDebugLog(String msg) {
	}
}
