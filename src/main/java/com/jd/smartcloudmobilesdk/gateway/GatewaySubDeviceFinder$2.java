package com.jd.smartcloudmobilesdk.gateway;

import android.os.CountDownTimer;

/* 扫描倒计时 */

final class GatewaySubDeviceFinder$2 extends CountDownTimer {

    final long timeoutMillis;

    final GatewaySubDeviceFinder finder;

    GatewaySubDeviceFinder$2(GatewaySubDeviceFinder finder) {
        // 20-second countdown that ticks every second. Each tick reports the total and the
        // remaining milliseconds, for example (20000, 19000).
        super(20000, 1000);
        this.finder = finder;
        this.timeoutMillis = 20000;
    }

    @Override
    public final void onTick(final long millisUntilFinished) {
        if (finder.mainHandler != null && finder.scanCallback != null) {
            finder.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finder.scanCallback.onTimerTick(timeoutMillis, millisUntilFinished);
                }
            });
        }
    }

    @Override
    public final void onFinish() {
        if (finder.mainHandler != null && finder.scanCallback != null) {
            finder.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finder.scanCallback.onTimerTick(timeoutMillis, 0L);
                }
            });
        }
        // The zero tick is posted before stopScan, so the caller still gets it, even though
        // scanning and the countdown stop at once.
        finder.stopScan(true);
    }
}
