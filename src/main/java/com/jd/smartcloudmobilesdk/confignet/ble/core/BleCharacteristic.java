/*
 * Pairs a GATT characteristic with the BleSDK value that says which Bluetooth API it came from.
 * BleConfigTask calls setValue on it only when that value is ANDROID.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT 特征值，sdk 说明 characteristic 来自哪套蓝牙接口
 */
public class BleCharacteristic {
    public final BleService.BleSDK sdk;
    public final BluetoothGattCharacteristic characteristic;

    public BleCharacteristic(BleService.BleSDK sdk, BluetoothGattCharacteristic characteristic) {
        this.sdk = sdk;
        this.characteristic = characteristic;
    }
}
