/*
 * Mutable holder for the inputs of one network-configuration run: WiFi credentials, product uuid,
 * config type, device MAC and secret key. Getters and setters do no checks; every String starts as
 * null and configType as 0 until set.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

/**
 * 配网参数
 */
public class WiFiConfigParam {

    /** WiFi名称 */
    private String wifiSSID;

    /** WiFi密码 */
    private String wifiPwd;

    /** 产品uuid */
    private String productUUID;

    /** 配网类型，见 ConfigRuleDispatcher */
    private int configType;

    /** 设备mac地址 */
    private String deviceMac;

    /** 云端下发的secretKey */
    private String secretKey;

    /**
     * Leaves every field unset.
     */
    public WiFiConfigParam() {
    }

    /**
     * Sets only the product uuid; the credentials and the other fields must still be set through
     * setters.
     */
    public WiFiConfigParam(String productUuid) {
        this.productUUID = productUuid;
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

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
