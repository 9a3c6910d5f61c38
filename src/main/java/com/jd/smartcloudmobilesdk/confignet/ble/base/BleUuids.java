/*
 * Holds the 128-bit service, write and notify UUIDs built on the standard Bluetooth base UUID,
 * plus a check for the service's 16-bit short form as advertised.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.base;

import java.util.Arrays;
import java.util.UUID;

final class BleUuids {

	// 0xFE70 的小端字节序
	private static final byte[] SHORT_SERVICE_UUID = {(byte) 0x70, (byte) 0xFE};
	private static final String SERVICE_UUID_STRING = "0000fe70-0000-1000-8000-00805f9b34fb";
	static final UUID SERVICE_UUID = UUID.fromString(SERVICE_UUID_STRING);

	private static final String WRITE_UUID_STRING = "0000fe71-0000-1000-8000-00805f9b34fb";
	static final UUID WRITE_UUID = UUID.fromString(WRITE_UUID_STRING);

	private static final String NOTIFY_UUID_STRING = "0000fe72-0000-1000-8000-00805f9b34fb";
	static final UUID NOTIFY_UUID = UUID.fromString(NOTIFY_UUID_STRING);

	/**
	 * 判断服务UUID是否为目标服务
	 *
	 * @return true:判定符合，false:判定不符合
	 */
	static boolean isServiceUuid(byte[] uuid) {
		// Matches only the exact two-byte little-endian short form; a full 16-byte UUID array
		// never matches.
		return Arrays.equals(uuid, SHORT_SERVICE_UUID);
	}
}
