package com.jd.smartcloudmobilesdk.confignet.wifi;

import java.util.List;
import java.util.Timer;

public class WiFiScanManager {

    private WiFiScanManager(){
        scanner = new WiFiScanner();
    }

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

        scanner.prepare(productUuid);
        return scanner.scan(WiFiScanner.buildRequest(productUuid, scanner.options), scanner.options);
    }

    /**
     * 开始周期性扫描设备，每3秒一次
     * @param productUuid 产品id
     */
    public void startScan(String productUuid, WiFiScanCallback wiFiScanCallback) {

        if (scanner != null) {
            scanner.prepare(productUuid);
            if (scanner.timer == null) {
                scanner.timer = new Timer();
            }
            scanner.stopped = false;
            String request = WiFiScanner.buildRequest(productUuid, scanner.options);
            scanner.timer.schedule(new WiFiScanTimerTask(scanner, request, wiFiScanCallback), 0L, 3000L);
        }
    }

    /**
     * 停止扫描
     *
     */
    public void stopScan() {

        if (scanner != null) {
            scanner.stopped = true;
            if (scanner.timer != null) {
                scanner.timer.cancel();
                scanner.timer = null;
            }
        }
    }
}
