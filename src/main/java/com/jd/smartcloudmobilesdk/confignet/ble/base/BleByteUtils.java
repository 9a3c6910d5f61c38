package com.jd.smartcloudmobilesdk.confignet.ble.base;

import java.nio.ByteOrder;
import java.util.Locale;

public final class BleByteUtils {

	/**
	 * 反转数组元素
	 * @param data 待反转的数组
	 * @return 反转后的数组
	 */
	public static byte[] reverseBytes(byte[] data) {
		// Reverses in place and returns the same array, so the caller's array changes. A null
		// input gives an empty array.
		if (data == null) {
			return new byte[0];
		}
		int length = data.length;
		int temp;
		for (int i = 0; i < length / 2; i++) {
			temp = data[i];
			data[i] = data[length - 1 - i];
			data[length - 1 - i] = (byte) temp;
		}
		return data;
	}

	/**
	 * 合并字节
	 *
	 * @param srcBytes 源
	 * @param desBytes 目标
	 * @return 合并后的字节
	 */
	public static byte[] concatBytes(byte[] srcBytes, byte[] desBytes) {
		// If either side is null, the result is empty and the other side's bytes are dropped.
		if (srcBytes == null || desBytes == null) {
			return new byte[0];
		}
		byte[] combineByte = new byte[srcBytes.length + desBytes.length];

		System.arraycopy(srcBytes, 0, combineByte, 0, srcBytes.length);
		System.arraycopy(desBytes, 0, combineByte, srcBytes.length, desBytes.length);
		return combineByte;
	}

	/**
	 * 字节数组转字符串
	 *
	 * @param bytes 原始数组
	 * @return 转换之后的数据
	 */
	public static String bytesToHexUpper(byte[] bytes) {
		if (bytes == null) {
			return "";
		}

		final String HEX = "0123456789ABCDEF";
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX.charAt((bytes[i] & 0xFF) >> 4)).append(HEX.charAt(bytes[i] & 0x0F)).append(' ');
		}

		return sb.toString().trim().toUpperCase(Locale.US);
	}

	/**
	 * 字节数组转字符串
	 *
	 * @param bytes 原始数组
	 * @return 转换之后的数据
	 */
	public static String bytesToHexWithLength(byte[] bytes, int length) {
		if (bytes == null) {
			return "";
		}

		final String HEX = "0123456789ABCDEF";
		StringBuilder sb = new StringBuilder();

		// Reads exactly length bytes, with no separators. Example: {0x12, 0xAB} with length 2
		// gives "12AB". A length greater than bytes.length throws.
		for (int i = 0; i < length; i++) {
			sb.append(HEX.charAt((bytes[i] & 0xFF) >> 4)).append(HEX.charAt(bytes[i] & 0x0F));
		}

		return sb.toString().trim().toUpperCase(Locale.US);
	}

	/**
	 * Translate an integer number to a byte array.
	 * @param value The integer number
	 * @param size  The byte array size
	 * @param order Big or little endian
	 * @return The byte array
	 */
	public static byte[] intToBytes(int value, int size, ByteOrder order) {
		// Writes at most 4 bytes, and positions past the fourth stay zero. Bytes of value above
		// size are dropped. Example: 0x1234 with size 2 gives 34 12 in little-endian and 12 34 in
		// big-endian; 300 with size 1 gives 2C.
		byte[] buf = new byte[size];

		if (ByteOrder.LITTLE_ENDIAN == order) {
			//Little endian
			for (int i = 0; i < 4 && i < size; i++) {
				buf[i] = (byte) ((value >> (8 * i)) & 0xFF);
			}
		} else {
			//Big endian
			int loop = (size > 4) ? 4 : size;
			for (int i = 0; i < loop; i++) {
				buf[i] = (byte) ((value >> (8 * (loop - i - 1))) & 0xFF);
			}
		}

		return buf;
	}

	/**
	 * Translate a byte array to an integer number
	 * @param buf   The byte array
	 * @param order Big or little endian
	 * @return The integer number
	 */
	public static int bytesToInt(byte[] buf, ByteOrder order) {
		if (buf == null) {
			return 0;
		}

		// Bytes are read unsigned. Anything past the fourth byte shifts out of the int. Example:
		// little-endian {0x34, 0x12} gives 4660. A null buffer gives 0.
		int out = 0;
		if (ByteOrder.LITTLE_ENDIAN == order) {
			//Little endian
			for (int i = 0; i < buf.length; i++) {
				out += (buf[i] & 0xFF) << (8 * i);
			}
		} else {
			//Big endian
			int loop = buf.length;
			for (int i = 0; i < loop; i++) {
				out += (buf[i] & 0xFF) << (8 * (loop - i - 1));
			}

		}

		return out;
	}

}
