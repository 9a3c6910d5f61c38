/*
 * Test callback that keeps each scan's device list and each failure message in arrival order. A
 * test can poll their sizes and compare the MACs of the n-th scan.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import java.util.ArrayList;
import java.util.List;

/** Records what a Wi-Fi config or scan reports (on the main thread). */
public class Found implements WiFiConfigCallback {
    public final List<List<WiFiScanDevice>> scans = new ArrayList<>();
    public final List<String> failures = new ArrayList<>();

    @Override
    public void onScanResult(List<WiFiScanDevice> devices) {
        scans.add(devices);
    }

    @Override
    public void onConfigFailed(String message) {
        failures.add(message);
    }

    /**
     * Throws an IndexOutOfBoundsException unless scan is below scans.size().
     */
    public List<String> macs(int scan) {
        List<String> macs = new ArrayList<>();
        for (WiFiScanDevice device : scans.get(scan)) {
            macs.add(device.getMac());
        }
        return macs;
    }
}
