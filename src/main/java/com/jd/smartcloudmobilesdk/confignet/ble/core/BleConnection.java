/*
 * Wraps the Android Bluetooth LE scanner and one GATT client per device address, forwarding scan
 * results and GATT events to a single BleGattCallback. startScan feeds every scan result to
 * onScan. connect stores its GATT in a concurrent map keyed by address, and getService,
 * enableNotification, writeCharacteristic and the disconnect methods all look devices up in that
 * map. A connected state triggers service discovery, and a disconnected state removes and closes
 * that GATT before the callback runs. Only successful service discovery and successful writes are
 * reported, while every notification is forwarded.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙连接：LE扫描和各设备的GATT连接（按地址），事件报告给 BleGattCallback
 */
public class BleConnection {

    // 通知开关描述符 Client Characteristic Configuration
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BleGattCallback callback;
    /**
     * Holds at most one GATT per address. It is concurrent because GATT callbacks remove entries
     * on a different thread from the callers.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private BluetoothLeScanner scanner; // 正在扫描时不为空

    /**
     * One instance is reused for starting and stopping, because the scanner matches a scan to its
     * callback object.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            report(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                report(result);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                callback.onConnected(device);
                // Discovery starts right away, so onServicesDiscovered follows each connection
                // without a separate call.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The two-argument remove drops the entry only if it still maps to this GATT, so a
                // newer connection to the same address made by connect is kept.
                gatts.remove(device.getAddress(), gatt);
                gatt.close();
                callback.onDisconnected(device);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery reports nothing, so the caller receives no onServicesDiscovered
            // for that connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onServicesDiscovered(gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed writes are not reported; BleConfigTask then relies on its 500 ms write
            // timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onCharacteristicWrite(gatt.getDevice(), characteristic.getValue());
            }
        }

        // Both the older overload and the one that carries the value are forwarded, so a
        // notification reaches the callback whichever one the platform calls.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicChanged(gatt.getDevice(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            callback.onCharacteristicChanged(gatt.getDevice(), value);
        }
    };

    public BleConnection(Context context, BleGattCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void report(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // A result without a scan record passes null bytes to onScan.
        callback.onScan(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private BluetoothGatt getGatt(String address) {
        return address == null ? null : gatts.get(address);
    }

    /**
     * 开始LE扫描，扫描结果报告给 onScan
     *
     * @return false：不支持BLE、没有适配器或蓝牙未打开
     */
    public boolean startScan() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callback.onBleNotSupported();
            return false;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            callback.onNoBluetoothAdapter();
            return false;
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        // The scanner is null when Bluetooth is turned off.
        if (leScanner == null) {
            return false;
        }
        // Stops any running scan first, because starting again with the same callback while it
        // runs would be refused.
        stopScan();
        leScanner.startScan(scanCallback);
        scanner = leScanner;
        return true;
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    /**
     * 连接设备，连上后自动发现服务
     *
     * @param address 设备地址
     * @return 是否发起了连接
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = getAdapter();
        // An invalid address format returns false without touching existing connections.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Any earlier GATT for this address is closed and replaced, so the map keeps at most one
        // entry per address.
        BluetoothGatt old = gatts.remove(address);
        if (old != null) {
            old.close();
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect is false, so this is a direct connection attempt rather than a background
        // wait for the device.
        BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            return false;
        }
        gatts.put(address, gatt);
        return true;
    }

    /**
     * 停止扫描，断开所有设备
     */
    public void disconnect() {
        stopScan();
        // Iterates over a copy because disconnect callbacks may remove entries from the map at the
        // same time.
        for (BluetoothGatt gatt : new ArrayList<>(gatts.values())) {
            gatt.disconnect();
        }
    }

    /**
     * 断开一个设备
     */
    public void disconnect(String address) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * 释放所有GATT连接
     */
    public void close() {
        // After this, lookups by address return null until connect runs again, so later writes and
        // service lookups return false or null.
        for (BluetoothGatt gatt : new ArrayList<>(gatts.values())) {
            gatt.close();
        }
        gatts.clear();
    }

    public BleGattService getService(String address, UUID uuid) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(uuid);
        return service == null ? null : new BleGattService(service);
    }

    /**
     * 打开特征值通知
     */
    public boolean enableNotification(String address, BleCharacteristic characteristic) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = characteristic.characteristic;
        if (!gatt.setCharacteristicNotification(gattCharacteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        // Without the configuration descriptor, only local notification is turned on and true is
        // returned. Otherwise the result of the descriptor write is returned.
        if (descriptor == null) {
            return true;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * 写特征值
     *
     * @param value 非空时把该字符串写入；为空时写入特征值上已设置的数据
     */
    public boolean writeCharacteristic(String address, BleCharacteristic characteristic, String value) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = characteristic.characteristic;
        if (value != null && value.length() > 0) {
            gattCharacteristic.setValue(value);
        }
        return gatt.writeCharacteristic(gattCharacteristic);
    }
}
