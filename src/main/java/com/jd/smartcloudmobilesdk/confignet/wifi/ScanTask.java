/*
 * Only scans for devices awaiting configuration: onStart begins scanning and onStop stops the
 * shared scan manager.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

/**
 * Desperate：扫描待配网设备
 */
public final class ScanTask extends BaseWiFiConfig {

    @Override
    public void onStart() {
        super.onStart();

        startScan2();
    }

    @Override
    public void onStop() {
        super.onStop();

        WiFiScanManager.getInstance().stopScan();
    }
}
