package com.jd.smartcloudmobilesdk.confignet.ble.core;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙事件回调：BleConnection 把扫描和GATT事件报告给它，子类按需覆写
 */
public class BleGattCallback {

    /**
     * 扫描到一个广播
     *
     * @param device 设备
     * @param rssi   信号强度
     * @param record 广播原始数据
     */
    public void onScan(BluetoothDevice device, int rssi, byte[] record) {
    }

    public void onConnected(BluetoothDevice device) {
    }

    public void onDisconnected(BluetoothDevice device) {
    }

    public void onServicesDiscovered(BluetoothDevice device) {
    }

    /**
     * 一次写特征值完成
     *
     * @param value 写入的数据
     */
    public void onCharacteristicWrite(BluetoothDevice device, byte[] value) {
    }

    /**
     * 设备通知的特征值变化
     *
     * @param value 设备发来的数据
     */
    public void onCharacteristicChanged(BluetoothDevice device, byte[] value) {
    }

    /**
     * 手机不支持BLE
     */
    public void onBleNotSupported() {
    }

    /**
     * 没有蓝牙适配器
     */
    public void onNoBluetoothAdapter() {
    }
}
