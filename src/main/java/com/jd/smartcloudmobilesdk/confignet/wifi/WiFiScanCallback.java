package com.jd.smartcloudmobilesdk.confignet.wifi;

import java.util.List;

/**
 * 设备扫描回调
 */
public interface WiFiScanCallback {

    /**
     * 扫描到待配网设备，在主线程回调，列表不为空
     *
     * @param devices 扫描到的设备
     */
    void onScanResult(List<WiFiScanDevice> devices);
}
