/*
 * Wraps one discovered Android GATT service and hands out its characteristics as BleCharacteristic
 * objects tagged with the ANDROID interface.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * 设备上发现的 GATT 服务
 */
public class BleGattService {
    private final BluetoothGattService service;

    public BleGattService(BluetoothGattService service) {
        this.service = service;
    }

    /**
     * @param uuid 特征值UUID
     * @return 特征值，服务里没有时为 null
     */
    public BleCharacteristic getCharacteristic(UUID uuid) {
        // A UUID the service lacks yields null, which is returned as is rather than wrapped, so
        // callers must check for null.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            return null;
        }
        return new BleCharacteristic(BleService.BleSDK.ANDROID, characteristic);
    }
}
