/*
 * One tick of the periodic device scan, run on the Timer's thread. It reads the scanner's shared
 * fields, scans synchronously, and posts a non-empty result list to the main thread for the
 * callback; empty or failed scans are dropped silently.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import java.util.List;
import java.util.TimerTask;

/**
 * 设备列表扫描定时器任务
 */
final class ScanTimerTask extends TimerTask {

    final WiFiScanner scanner;

    final String request;

    final WiFiScanCallback callback;

    ScanTimerTask(WiFiScanner scanner, String request, WiFiScanCallback callback) {
        this.scanner = scanner;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A scan is skipped while stopped is true or once the timer has been cleared.
        if (scanner.stopped) return;
        if (scanner.scanTimer == null) return;
        // Passes the scanner's own appRand, so every tick reuses the same value.
        final List<WiFiScanDevice> list = scanner.scanDevices(request, scanner.appRand);
        if (list == null || list.isEmpty()) return;
        scanner.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onScanResult(list);
                }
            }
        });
    }

}
