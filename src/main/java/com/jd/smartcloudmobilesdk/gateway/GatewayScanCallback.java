package com.jd.smartcloudmobilesdk.gateway;

import java.util.List;

/**
 * 扫描子设备回调
 *
 */
public abstract class GatewayScanCallback {
    /**
     * 扫描到设备
     *
     * @param list
     */
    protected abstract void onScanResult(List<GatewayScanDevice> list);

    /**
     * 倒计时回调
     *
     * @param millisLeft
     */
    protected void onTimerTick(long timeoutMillis, long millisLeft) {
    }
}
