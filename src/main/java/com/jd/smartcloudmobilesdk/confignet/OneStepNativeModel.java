/*
 * Serializable holder for a Wi-Fi SSID, a Wi-Fi password and a product UUID. All three are set
 * only in the constructor and read back through getters, with no setters.
 */
package com.jd.smartcloudmobilesdk.confignet;

import java.io.Serializable;

/**
 * 面向端侧展示配网，传递的model
 */
public class OneStepNativeModel implements Serializable {
	private String wifiSSID;
	private String wifiPwd;
	private String productUUID;

	public OneStepNativeModel(String wifiSSID, String wifiPwd, String productUUID) {
		this.wifiSSID = wifiSSID;
		this.wifiPwd = wifiPwd;
		this.productUUID = productUUID;
	}

	public String getWifiSSID() {
		return wifiSSID;
	}

	public String getWifiPwd() {
		return wifiPwd;
	}

	public String getProductUUID() {
		return productUUID;
	}
}
