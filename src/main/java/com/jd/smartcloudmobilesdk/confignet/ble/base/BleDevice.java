/*
 * Parses a scanned Bluetooth advertisement payload into a device's product UUID, MAC address and
 * packed status fields, and keeps the BluetoothDevice. Equality and hashing go by the Bluetooth
 * address, so sets and lists treat two scans of the same device as one entry.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.base;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;
import java.util.Arrays;

public class BleDevice implements Serializable {

	private int security;   // 0-3
	private int version;    // 4-7
	private int wifiStatus; // 8-11
	private int chipType;   // 12-15
	private String deviceMac;   // 设备mac地址
	private String productUuid; // 设备产品Uuid
	private BluetoothDevice device;

	public BleDevice(BluetoothDevice device, byte[] values) {
		this.device = device;

		// Only a 14-byte payload is parsed. Any other length leaves the ints at 0 and the strings
		// null. Bytes 0–5 are the UUID and bytes 6–11 are the MAC, each sent little-endian and so
		// reversed here.
		if (values != null && values.length == 14) {
			byte[] uuidBuf = BleByteUtils.reverseBytes(Arrays.copyOfRange(values, 0, 6));
			byte[] macBuf = BleByteUtils.reverseBytes(Arrays.copyOfRange(values, 6, 12));
			byte[] secureBuf = BleByteUtils.reverseBytes(Arrays.copyOfRange(values, 12, 13));
			byte[] wstatusBuf = BleByteUtils.reverseBytes(Arrays.copyOfRange(values, 13, 14));

			productUuid = new String(uuidBuf);
			byte[] mac = macBuf;
			// Example: payload bytes 6–11 of 11 22 33 44 55 66 are reversed and hex-encoded
			// without separators to "665544332211".
			deviceMac = mac == null ? "" : BleByteUtils.bytesToHexWithLength(mac, mac.length);

			// The byte is sign-extended when widened to int, but both results are masked with
			// 0x0F. For example, 0xA3 gives security 3 and version 10.
			int v = secureBuf[0];
			security = v & 0x0F;
			version = (v >> 4) & 0x0F;

			int s = wstatusBuf[0];
			wifiStatus = s & 0x0F;
			chipType = (s >> 4) & 0x0F;
		}
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getWifiStatus() {
		return wifiStatus;
	}

	public void setWifiStatus(int wifiStatus) {
		this.wifiStatus = wifiStatus;
	}

	public int getChipType() {
		return chipType;
	}

	public void setChipType(int chipType) {
		this.chipType = chipType;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public String getProductUuid() {
		return productUuid;
	}

	public void setProductUuid(String productUuid) {
		this.productUuid = productUuid;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	/**
	 * Returns "" when no BluetoothDevice is set, so two device-less instances compare equal and
	 * share a hash.
	 */
	public String getAddress() {
		if (this.device != null) {
			return this.device.getAddress();
		}
		return "";
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof BleDevice) {
			return this.getAddress().equals(((BleDevice) o).getAddress());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getAddress().hashCode();
	}

	@Override
	public String toString() {
		return "BleDevice{" +
				"security=" + security +
				", version=" + version +
				", wifiStatus=" + wifiStatus +
				", chipType=" + chipType +
				", deviceMac='" + deviceMac + '\'' +
				", productUuid='" + productUuid + '\'' +
				", device=" + device +
				'}';
	}
}
