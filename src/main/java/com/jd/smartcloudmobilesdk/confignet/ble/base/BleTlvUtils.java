package com.jd.smartcloudmobilesdk.confignet.ble.base;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class BleTlvUtils {

	/**
	 * 解析tlv
	 *
	 * @param tlvSize TLV数据长度
	 * @param payload tlv原始数据
	 * @return TLV数据列表
	 */
	public static List<BleTLV> parseTlvs(int tlvSize, byte[] payload) {
		List<BleTLV> list = new ArrayList<>();
		if (payload == null || payload.length == 0) {
			return list;
		}

		int index = 0;
		// Each entry is a 2-byte little-endian tag, a 1-byte length, then the value. Tag 0 with
		// length 0 ends parsing, as does reaching tlvSize or the end of the payload, or fewer than
		// 3 bytes left for the next tag and length. Example: 01 00 02 AA BB gives tag 1, length 2,
		// value AA BB.
		while (index < tlvSize && index + 2 < payload.length) {
			int tag = BleByteUtils.bytesToInt(Arrays.copyOfRange(payload, index, index + 2),
					ByteOrder.LITTLE_ENDIAN);
			index += 2;
			int len = payload[index++] & 0xFF;
			if (tag == 0 && len == 0) {
				break;
			}
			// Arrays.copyOfRange zero-pads past the end of the array, so a value cut short comes
			// back filled with zeros.
			byte[] value = Arrays.copyOfRange(payload, index, index + len);
			index += len;
			list.add(new BleTLV(tag, len, value));
		}
		// Empty input returns a modifiable list. Any other input returns an unmodifiable one.
		return Collections.unmodifiableList(list);
	}

	/**
	 * 编码TLV列表
	 * @param tlvs TLV列表
	 * @return 处理后的数据
	 */
	public static byte[] encodeTlvs(List<BleTLV> tlvs) {
		byte[] data = new byte[0];
		// An empty list yields a zero-length array. Otherwise the frame is secCtl(1) seq(1)
		// tlvLen(2, little-endian) TLVs total(2, little-endian). total counts every byte before
		// it. Example: tag 1 with value AA gives 00 03 04 00 01 00 01 AA 08 00.
		if (!tlvs.isEmpty()) {
			int secCtl = 0;

			for (BleTLV tlv : tlvs) {
				byte[] tag = BleByteUtils.intToBytes(tlv.getTag(), 2, ByteOrder.LITTLE_ENDIAN);
				byte[] len = BleByteUtils.intToBytes(tlv.getLength(), 1, ByteOrder.LITTLE_ENDIAN);
				data = BleByteUtils.concatBytes(data, tag);
				data = BleByteUtils.concatBytes(data, len);
				data = BleByteUtils.concatBytes(data, tlv.getValue());
			}

			byte[] tlvLen = BleByteUtils.intToBytes(data.length, 2, ByteOrder.LITTLE_ENDIAN);
			data = BleByteUtils.concatBytes(tlvLen, data);

			// The sequence number is fixed at 3.
			int seqnum = 3;
			byte[] seqnum1Byte = BleByteUtils.intToBytes(seqnum, 1, ByteOrder.LITTLE_ENDIAN);
			data = BleByteUtils.concatBytes(seqnum1Byte, data);

			byte[] secCtrl = BleByteUtils.intToBytes(secCtl, 1, ByteOrder.LITTLE_ENDIAN);
			data = BleByteUtils.concatBytes(secCtrl, data);

			int dataLen = data.length;

			byte[] dataLenBytes = BleByteUtils.intToBytes(dataLen, 2, ByteOrder.LITTLE_ENDIAN);

			data = BleByteUtils.concatBytes(data, dataLenBytes);
		}
		return data;
	}

	/**
	 * 数据分包处理
	 *
	 * @param ep      EP对象
	 * @param payload 需要传输的数据
	 * @return 处理之后的数据包集合
	 */
	public static List<byte[]> splitIntoPackets(int ep, byte[] payload) {
		List<byte[]> list = new ArrayList<>();
		if (payload == null || payload.length == 0) {
			return list;
		}

		final int MTU_SIZE = 20;
		// Each 20-byte packet has a 4-byte header, which leaves 16 payload bytes. Example: 40
		// bytes become 3 packets carrying 16, 16 and 8 bytes; the last packet is zero-padded to
		// 20.
		final int PACKET_LEN = MTU_SIZE - 4;
		int length = payload.length;
		int packetNo = length % PACKET_LEN == 0 ? length / PACKET_LEN : length / PACKET_LEN + 1; // 包的数目
		for (int index = 0; index < packetNo; index++) {
			byte[] item = new byte[MTU_SIZE];
			// Packet count and index are cast to a byte, so values above 255 wrap.
			item[0] = (byte) packetNo;  // 包总数目
			item[1] = (byte) index;     // 当前分包的序号
			item[2] = (byte) ep;        // 服务ID
			item[3] = (byte) 0;         // 预留位

			int size = ((index + 1) * PACKET_LEN) > length ? length - (index * PACKET_LEN) : PACKET_LEN;
			System.arraycopy(payload, index * PACKET_LEN, item, 4, size);
			list.add(item);
		}
		return list;
	}
}
