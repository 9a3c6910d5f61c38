/*
 * Immutable tag-length-value record for the Bluetooth protocol. The two-argument constructor
 * derives the length from the value, with null giving 0. The three-argument one stores the given
 * length even if it differs from value.length, as in the parser's case. getValue returns the
 * stored array itself.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.base;

import java.io.Serializable;

public class BleTLV implements Serializable {
	private final int mTag;
	private final int mLength;
	private final byte[] mValue;

	public BleTLV(int tag, byte[] value) {
		this(tag, value == null ? 0 : value.length, value);
	}

	public BleTLV(int tag, int length, byte[] value) {
		mTag = tag;
		mLength = length;
		mValue = value;
	}

	public int getTag() {
		return mTag;
	}

	public int getLength() {
		return mLength;
	}

	public byte[] getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return "BleTLV{" +
				"mTag = " + mTag +
				", mLength = " + mLength +
				", mValue = " + bytesToHexStr(mValue) +
				'}';
	}

	/**
	 * For example, bytes 0x0A, 0xFF render as "0A FF".
	 */
	private String bytesToHexStr(byte[] bytes) {
		if (bytes == null) {
			return "";
		}

		final String HEX = "0123456789ABCDEF";
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX.charAt((bytes[i] & 0xFF) >> 4)).append(HEX.charAt(bytes[i] & 0x0F)).append(' ');
		}

		return sb.toString().trim();
	}
}
