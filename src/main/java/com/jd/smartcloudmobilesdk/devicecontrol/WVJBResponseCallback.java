/*
 * Reply channel to the page; the bridge creates one for each page message that asked for a
 * response.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

/**
 * 回复H5页面：data 作为页面那条消息的应答送回页面
 */
public interface WVJBResponseCallback {
    void callback(String data);
}
