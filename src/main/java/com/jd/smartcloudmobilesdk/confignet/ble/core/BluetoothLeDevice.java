/*
 * Immutable record of one scan result, pairing the device and signal strength with the advert
 * bytes and a time the caller supplies.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.core;

import android.bluetooth.BluetoothDevice;

/**
 * 一次扫描结果：设备、信号强度、广播数据和发现时间
 */
public class BluetoothLeDevice {
    public final BluetoothDevice device;
    public final int rssi;
    public final long time;
    public final ScanRecord scanRecord;

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] record, long time) {
        this.device = device;
        this.rssi = rssi;
        this.time = time;
        this.scanRecord = new ScanRecord(record);
    }

    /**
     * 广播原始数据
     */
    public static final class ScanRecord {
        public final byte[] rawData;

        ScanRecord(byte[] rawData) {
            // A null record becomes an empty array, so rawData is never null; a non-null array is
            // stored as given, not copied.
            this.rawData = rawData == null ? new byte[0] : rawData;
        }
    }
}
