/*
 * Serializable holder for the URL of the device's H5 control page; the URL is null until set.
 */
package com.jd.smartcloudmobilesdk.devicecontrol.model;

import java.io.Serializable;

/**
 * The device's H5 control page.
 */
public class ResultH5 implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
