package com.jd.smartcloudmobilesdk.devicecontrol.model;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable device data of a detail. Strings stay null until set.
 */
public class ResultDevice implements Serializable {

    private String feed_id;

    private String device_name;

    private String status;

    /**
     * A primitive int, so it reads as 0 until set; 2 marks a sub-device.
     */
    private int main_sub_type;

    /**
     * Sub-devices of a gateway, each a full detail.
     */
    private List<Result> sub_devices;

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getMain_sub_type() {
        return main_sub_type;
    }

    public void setMain_sub_type(int main_sub_type) {
        this.main_sub_type = main_sub_type;
    }

    public List<Result> getSub_devices() {
        return sub_devices;
    }

    public void setSub_devices(List<Result> sub_devices) {
        this.sub_devices = sub_devices;
    }
}
