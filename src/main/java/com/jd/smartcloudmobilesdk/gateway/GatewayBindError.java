/*
 * Holds the error a gateway reports when adding a sub-device: a code and text, plus the feed id
 * and product name it concerns. Every field is a plain string read and written through getters and
 * setters.
 */
package com.jd.smartcloudmobilesdk.gateway;

import java.io.Serializable;

/**
 * 通过网关添加子设备的错误信息
 */
public class GatewayBindError implements Serializable {
    private String error_code;
    private String error_info;
    private String feed_id;
    private String product_name;

    public GatewayBindError() {
    }

    /**
     * Sets only the code and the text. feed_id and product_name stay null until their setters are
     * called.
     */
    public GatewayBindError(String code, String info) {
        this.error_code = code;
        this.error_info = info;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getError_info() {
        return error_info;
    }

    public void setError_info(String error_info) {
        this.error_info = error_info;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }
}
