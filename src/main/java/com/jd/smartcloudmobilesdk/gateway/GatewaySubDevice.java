/*
 * Describes one sub-device attached to a gateway: its product id and an integer protocol type,
 * each kept through a getter and a setter.
 */
package com.jd.smartcloudmobilesdk.gateway;

import java.io.Serializable;

/**
 * 网关下挂的子设备信息
 */
public class GatewaySubDevice implements Serializable {
    private String product_uuid;// 子设备产品ID
    /**
     * An int, so it reads 0 until setProtocol is called.
     */
    private int protocol;// 子设备协议类型

    public String getProduct_uuid() {
        return product_uuid;
    }

    public void setProduct_uuid(String product_uuid) {
        this.product_uuid = product_uuid;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }
}
