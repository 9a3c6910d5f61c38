/*
 * One failed entry from adding a sub-device through a gateway; its four strings have getters but
 * no setters, so they are only set reflectively, such as by JSON parsing, and stay null when
 * absent.
 */
package com.jd.smartcloudmobilesdk.gateway;

import java.io.Serializable;

/**
 * 通过网关添加/绑定子设备失败的返回数据（fail_list 的一项）
 */
public class ActiveFailed implements Serializable {
    private String error_code;
    private String error_msg;
    private String feed_id;
    private String product_name;

    public String getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public String getProduct_name() {
        return product_name;
    }
}
