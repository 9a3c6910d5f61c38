/*
 * Serializable holder for the inputs of cloud-side one-step configuration. startOneStepConfigCloud
 * copies all five fields into a WiFiConfigParam. Unlike the native and SoftAP models, it also
 * carries configType and deviceMac.
 */
package com.jd.smartcloudmobilesdk.confignet;

import java.io.Serializable;

/**
 * 面向云端展示配网，传递的model
 */
public class OneStepCloudModel implements Serializable {
	private String wifiSSID;
	private String wifiPwd;
	private String productUUID;
	/**
	 * configType is forwarded unchanged as an int; this class does no range or null checks on any
	 * field.
	 */
	private int configType;
	private String deviceMac;

	public OneStepCloudModel(String wifiSSID, String wifiPwd, String productUUID, int configType, String deviceMac) {
		this.wifiSSID = wifiSSID;
		this.wifiPwd = wifiPwd;
		this.productUUID = productUUID;
		this.configType = configType;
		this.deviceMac = deviceMac;
	}

	public String getWifiSSID() {
		return wifiSSID;
	}

	public void setWifiSSID(String wifiSSID) {
		this.wifiSSID = wifiSSID;
	}

	public String getWifiPwd() {
		return wifiPwd;
	}

	public void setWifiPwd(String wifiPwd) {
		this.wifiPwd = wifiPwd;
	}

	public String getProductUUID() {
		return productUUID;
	}

	public void setProductUUID(String productUUID) {
		this.productUUID = productUUID;
	}

	public int getConfigType() {
		return configType;
	}

	public void setConfigType(int configType) {
		this.configType = configType;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	@Override
	public String toString() {
		return "OneStepCloudModel{" +
				"wifiSSID='" + wifiSSID + '\'' +
				", wifiPwd='" + wifiPwd + '\'' +
				", productUUID='" + productUUID + '\'' +
				", configType=" + configType +
				", deviceMac='" + deviceMac + '\'' +
				'}';
	}
}
