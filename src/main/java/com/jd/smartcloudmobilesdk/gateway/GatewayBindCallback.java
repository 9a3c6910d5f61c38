package com.jd.smartcloudmobilesdk.gateway;

/**
 * 通过网关绑定子设备的回调
 */
public interface GatewayBindCallback {
    /**
     * 成功回调
     *
     * @param subDevice 绑定成功的子设备
     */
    void onSuccess(GatewayScanDevice subDevice);

    /**
     * 错误回调
     *
     * @param subDevice   出错的子设备
     * @param error       错误信息
     */
    void onError(GatewayScanDevice subDevice,GatewayBindError error);

    /**
     * Carries only a message, with no sub-device, unlike onError.
     */
    void onFailure(String error);
}
