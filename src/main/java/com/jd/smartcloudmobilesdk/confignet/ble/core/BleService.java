/*
 * Android bound service that owns the BLE connection and relays its scan and GATT events to
 * whichever callback is stored in configTask at the moment each event arrives. onCreate builds the
 * connection with a private router as its callback, and the router reads configTask on every
 * event. A client that binds and gets the service through BleBinder can therefore set, swap or
 * clear the task at any time without touching the connection. onDestroy disconnects and then
 * closes the connection.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.core;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 蓝牙服务：持有蓝牙连接 bleConnection，把它的每个扫描和GATT事件转给 configTask。
 * BleScanManager 绑定本服务，从 BleBinder 取得服务。
 */
public class BleService extends Service {

    /**
     * 特征值来自哪套蓝牙接口
     */
    public enum BleSDK {
        /**
         * The only value; BleGattService tags every characteristic it wraps with it.
         */
        ANDROID
    }

    /**
     * Created in onCreate, so it is null before the service is created.
     */
    public BleConnection bleConnection;
    /**
     * May be null; any event that arrives while it is null is dropped by the router.
     */
    public BleGattCallback configTask;

    private final BleBinder binder = new BleBinder();

    public class BleBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The router, not configTask, is given to the connection, which is why configTask can be
        // replaced later without rebuilding the connection.
        bleConnection = new BleConnection(this, new EventRouter());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        bleConnection.disconnect();
        bleConnection.close();
        super.onDestroy();
    }

    /**
     * 把 bleConnection 的事件转给当前的 configTask
     */
    private final class EventRouter extends BleGattCallback {

        @Override
        public void onScan(BluetoothDevice device, int rssi, byte[] record) {
            // The field is read once into a local so the null check and the call use the same task
            // even if configTask is changed elsewhere meanwhile; every method below follows this
            // pattern.
            BleGattCallback task = configTask;
            if (task != null) {
                task.onScan(device, rssi, record);
            }
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            BleGattCallback task = configTask;
            if (task != null) {
                task.onConnected(device);
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            BleGattCallback task = configTask;
            if (task != null) {
                task.onDisconnected(device);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device) {
            BleGattCallback task = configTask;
            if (task != null) {
                task.onServicesDiscovered(device);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothDevice device, byte[] value) {
            BleGattCallback task = configTask;
            if (task != null) {
                task.onCharacteristicWrite(device, value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice device, byte[] value) {
            BleGattCallback task = configTask;
            if (task != null) {
                task.onCharacteristicChanged(device, value);
            }
        }

        @Override
        public void onBleNotSupported() {
            BleGattCallback task = configTask;
            if (task != null) {
                task.onBleNotSupported();
            }
        }

        @Override
        public void onNoBluetoothAdapter() {
            BleGattCallback task = configTask;
            if (task != null) {
                task.onNoBluetoothAdapter();
            }
        }
    }
}
