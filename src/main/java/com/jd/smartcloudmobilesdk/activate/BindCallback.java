/*
 * Reports one device's bind outcome: a BindResult on success, or a message through onError or
 * onFailure.
 */
package com.jd.smartcloudmobilesdk.activate;

import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;

/**
 * 描 述：绑定回调接口
 */

public interface BindCallback {

    void onSuccess(final WiFiScanDevice device, BindResult result);

    void onError(final WiFiScanDevice device, String error);
    void onFailure(final WiFiScanDevice device,String errorMsg);
}
