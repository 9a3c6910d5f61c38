package com.jd.smartcloudmobilesdk.confignet.wifi;

/**
 * 配网回调：扫描结果与配网失败
 */
public interface WiFiConfigCallback extends WiFiScanCallback {

    /**
     * 配网失败，在主线程回调
     *
     * @param message 失败信息（JSON串）
     */
    void onConfigFailed(String message);
}
