package com.jd.smartcloudmobilesdk.gateway;

import android.os.CountDownTimer;

/**
 * 网关子设备搜索器
 */
final class GatewaySubDeviceFinder extends GatewayBase {

    private final int timeoutMillis = 20000;

    GatewayScanner scanner;

    CountDownTimer timeoutTimer;

    GatewayScanCallback scanCallback;

    /**
     * Sets cancelled so a poll still in flight drops its result, then stops the scanner's timer.
     * The countdown is cancelled only when cancelTimer is true.
     */
    final void stopScan(boolean cancelTimer) {
        if (cancelTimer) {
            if (this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
                this.timeoutTimer = null;
            }
        }
        if (this.scanner != null) {
            this.scanner.cancelled = true;
            if (this.scanner.timer != null) {
                this.scanner.timer.cancel();
                this.scanner.timer = null;
            }
        }
    }

    /**
     * Holder idiom: the single instance is created on first access, and class initialization makes
     * that creation thread safe.
     */
    static final class GatewaySubDeviceFinderHolder {
        static final GatewaySubDeviceFinder instance = new GatewaySubDeviceFinder();
    }

    private GatewaySubDeviceFinder() {
    }
}
