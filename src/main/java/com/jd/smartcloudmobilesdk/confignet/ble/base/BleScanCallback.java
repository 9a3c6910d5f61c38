package com.jd.smartcloudmobilesdk.confignet.ble.base;

/**
 * 蓝牙扫描回调
 */
public interface BleScanCallback {

	/**
	 * 扫描到蓝牙配网设备
	 *
	 * @param device 设备
	 */
	void onScanResult(BleDevice device);
}
