/*
 * Serializable bean describing one device's bind outcome, with an int status, feed id, MAC and
 * name. Equality depends on the MAC string alone.
 */
package com.jd.smartcloudmobilesdk.activate;

import java.io.Serializable;

/**
 * 描 述：返回对象
 */

public class BindResult implements Serializable {

    private int bindStatus;
    private String feedId;
    private String deviceMac;
    private String deviceName;

    public int getBindStatus() {
        return bindStatus;
    }

    public void setBindStatus(int bindStatus) {
        this.bindStatus = bindStatus;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


    @Override
    public boolean equals(Object obj) {
        // Null and objects that are not BindResult fall back to Object.equals, which compares
        // identity and returns false for null.
        if(obj == null || !(obj instanceof BindResult)){
            return super.equals(obj);
        }
        // Only deviceMac is compared. Two results for the same MAC but with different bindStatus,
        // feedId or deviceName count as equal.
        return deviceMac.equals(((BindResult) obj).deviceMac);
    }

    @Override
    public String toString() {
        return "BindResult{" +
                "bindStatus=" + bindStatus +
                ", feedId='" + feedId + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }
}
