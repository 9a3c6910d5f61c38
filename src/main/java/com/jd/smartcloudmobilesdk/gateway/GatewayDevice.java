/*
 * Carries one gateway's feed id, device id, name and product uuid, together with a
 * GatewaySubDevice and a GatewayScanDevice, as plain serializable fields with getters and setters.
 * GatewayManager reads the product uuid to build bind requests and to create the scanner, and its
 * three-argument addSubDevice fills and edits the held sub-device.
 */
package com.jd.smartcloudmobilesdk.gateway;

import java.io.Serializable;

/**
 * 网关设备对象
 */
public class GatewayDevice implements Serializable {
    private String feed_id;
    private String device_id;
    private String device_name;
    /**
     * Passed unchanged to GatewayBinder.buildBindRequest and to the GatewayScanner constructor, so
     * a null here reaches both.
     */
    private String product_uuid;
    /**
     * The three-argument addSubDevice sets its protocol, and gives a gateway that holds none a new
     * one first.
     */
    private GatewaySubDevice subDevice;
    private GatewayScanDevice scanDevice;

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getProduct_uuid() {
        return product_uuid;
    }

    public void setProduct_uuid(String product_uuid) {
        this.product_uuid = product_uuid;
    }

    public GatewaySubDevice getSubDevice() {
        return subDevice;
    }

    public void setSubDevice(GatewaySubDevice subDevice) {
        this.subDevice = subDevice;
    }

    public GatewayScanDevice getScanDevice() {
        return scanDevice;
    }

    public void setScanDevice(GatewayScanDevice scanDevice) {
        this.scanDevice = scanDevice;
    }
}
