/*
 * Lazily binds BleService and keeps the BleConfigTask it builds from the service's connection,
 * which ConfigNetManager then drives. startScan stores its callback first. If the service is not
 * bound yet, it binds. The connection callback then creates the task and calls startScan again,
 * which now takes the task branch and begins scanning.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jd.smartcloudmobilesdk.confignet.ble.core.BleConnection;
import com.jd.smartcloudmobilesdk.confignet.ble.core.BleService;
import com.jd.smartcloudmobilesdk.init.JDSmartSDK;

public final class BleScanManager {

	public static final class InstanceHolder {
		private static final BleScanManager INSTANCE = new BleScanManager();

		public static BleScanManager getInstance() {
			return INSTANCE;
		}
	}

	private BleScanManager() {
	}

	/**
	 * Public and null until the service connects; it is reset to null on disconnect, so callers
	 * must check it before each use.
	 */
	public BleConfigTask bleConfigTask;
	BleScanCallback scanCallback;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		private BleService bleService;
		private BleConnection bleConnection;

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			bleService = ((BleService.BleBinder) iBinder).getService();
			bleConnection = bleService.bleConnection;
			bleConfigTask = new BleConfigTask(bleConnection);

			// The service gets the same task instance so both sides share one state.
			bleService.configTask = bleConfigTask;
			startScan(scanCallback);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			stopScan();
			bleService = null;
			bleConfigTask = null;
		}
	};

	/**
	 * 开始扫描蓝牙设备
	 *
	 * @param callback 回调
	 */
	public final void startScan(BleScanCallback callback) {
		this.scanCallback = callback;
		// With a live task, the callback is swapped and the task is reset before scanning, so a
		// repeat call restarts cleanly instead of binding again.
		if (bleConfigTask != null) {
			bleConfigTask.scanCallback = callback;
			bleConfigTask.reset();
			bleConfigTask.startScan();
			return;
		}
		if (bleConfigTask == null) {
			Context context = JDSmartSDK.getInstance().getContext();
			Intent serviceIntent = new Intent(context, BleService.class);
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * 停止扫描蓝牙设备
	 */
	public final void stopScan() {
		if (bleConfigTask != null) {
			bleConfigTask.disconnect();
		}
	}
}
