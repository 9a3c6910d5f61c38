/*
 * Keeps one process-wide WiFiScanner in a holder singleton and drives it either as a one-shot scan
 * that returns devices or as a timer task repeating every 3 seconds. startScan stops any previous
 * timer first, so only one periodic scan runs at a time. stopScan sets the scanner's stopped flag
 * and cancels and drops its Timer; because a cancelled Timer can't schedule again, startScan makes
 * a new one on the next call.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import java.util.List;
import java.util.Timer;

public class WiFiScanManager {

    private WiFiScanManager(){
        scanner = new WiFiScanner();
    }

    /**
     * The holder class loads on the first getInstance call, which gives thread-safe lazy creation
     * without locking.
     */
    private static final class SingletonHolder {
        private static final WiFiScanManager instance = new WiFiScanManager();
    }

    public static WiFiScanManager getInstance() {
        return WiFiScanManager.SingletonHolder.instance;
    }

    private WiFiScanner scanner;

    /**
     * 扫描待配网设备
     * @param productUuid 产品id
     * @return 扫描到的设备
     */
    public List<WiFiScanDevice> scanDevice(String productUuid) {

        if (scanner == null) {
            return null;
        }

        scanner.setProductUuid(productUuid);
        return scanner.scanDevices(WiFiScanner.buildScanRequest(productUuid, scanner.appRand), scanner.appRand);
    }

    /**
     * 开始周期性扫描设备，每3秒一次
     * @param productUuid 产品id
     */
    public void startScan(String productUuid, WiFiScanCallback wiFiScanCallback) {

        if (scanner != null) {
            // 再次开始时先停掉上一次的定时扫描
            stopScan();
            scanner.setProductUuid(productUuid);
            if (scanner.scanTimer == null) {
                scanner.scanTimer = new Timer();
            }
            // stopped is cleared after stopScan set it and before the first run, which fires at
            // delay 0.
            scanner.stopped = false;
            String request = WiFiScanner.buildScanRequest(productUuid, scanner.appRand);
            // The request is built once and reused for every 3-second run.
            scanner.scanTimer.schedule(new ScanTimerTask(scanner, request, wiFiScanCallback), 0L, 3000L);
        }
    }

    /**
     * 停止扫描
     *
     */
    public void stopScan() {

        if (scanner != null) {
            scanner.stopped = true;
            if (scanner.scanTimer != null) {
                scanner.scanTimer.cancel();
                scanner.scanTimer = null;
            }
        }
    }
}
