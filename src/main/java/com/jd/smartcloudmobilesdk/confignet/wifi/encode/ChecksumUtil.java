package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

/**
 * 关键帧编码的校验工具
 *
 * <p>FrameBuilder 的帧把校验值拆成两个半字节（ssid 与长度帧）或取低 7 位（分片控制帧），
 * 逐片校验用 CRC-8（多项式 0x31，反射形式 0x8C，初值 0）；密码末尾追加的校验字节是各字节之和的低 8 位。</p>
 */
public final class ChecksumUtil {

    private ChecksumUtil() {
    }

    /**
     * 密码数据校验字节：前 len 个字节之和的低 8 位
     */
    public static byte dataChecksum(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i] & 0xff;
        }
        return (byte) sum;
    }

    /**
     * 前 len 个字节的 CRC-8，结果 0..255
     */
    public static int checksum(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x01) != 0) {
                    crc = (crc >>> 1) ^ 0x8c;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc;
    }
}
