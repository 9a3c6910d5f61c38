/*
 * Turns an SSID and password into a sequence of small integer frame values and renders them as
 * text command lines. The constructor does all of the encoding. It stores the password plus a
 * checksum byte, then fills shared static arrays with three groups: key frames (data length and
 * SSID checksum as nibbles), header frames (password length and its checksum as nibbles) and data
 * frames (the stored bytes in chunks of four). buildCommands only reads those static arrays, so a
 * FrameBuilder must be constructed first. Its own arguments do not change the frames, which come
 * from the most recent construction.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import java.io.UnsupportedEncodingException;

/**
 * 关键帧编码器
 */
public final class FrameBuilder {

    /**
     * Frame width in bits. dataFlag sets bit 8 (256) on password-byte frames and controlFlag sets
     * bit 7 (128) on chunk checksum and index frames, so data frames (256–511) and control frames
     * (128–255) fall in separate ranges.
     */
    private static int bitCount = 9;
    private static int dataFlag = 1 << (bitCount - 1);
    private static int headerFlags = 0;
    private static int controlFlag = 1 << (bitCount - 2);
    private static short[] keyFrames = null;
    private static byte[] dataBytes = null;
    private static short[] headerFrames = null;
    private static short[] dataFrames = null;
    private static byte[] spareBytes = null;

    /**
     * 数据存储转换：密码字节后追加一个校验字节
     *
     * @param password 密码
     * @return 数据实际长度
     */
    private static int storeData(String password) {
        int length = password.getBytes().length;
        dataBytes = new byte[length + 1];
        try {
            System.arraycopy(password.getBytes("UTF8"), 0, dataBytes, 0, length);
            dataBytes[length] = ChecksumUtil.dataChecksum(password.getBytes(), length);
            return dataBytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 编码传输ssid
     *
     * @param ssid       ssid
     * @param dataLength 数据长度（密码长度+1）
     * @return ssid传输帧
     */
    private static short[] buildKeyFrames(String ssid, int dataLength) {
        short[] frames = new short[4];
        byte[] content = new byte[ssid.getBytes().length];
        byte chk = 0;
        try {
            System.arraycopy(ssid.getBytes("UTF8"), 0, content, 0, ssid.getBytes().length);
            byte[] contentChk = content;
            chk = (byte) ChecksumUtil.checksum(contentChk, contentChk.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Lengths below 16 get bit 7 set so the high nibble is non-zero. A length of 4 becomes
        // 0x84, giving frames 0x08 and 0x14; a length of 20 (0x14) gives 0x01 and 0x14.
        if (dataLength < 0x10) {
            dataLength = dataLength + 0x80;
        }
        frames[0] = (short) (headerFlags | (0xf & (byte) (dataLength >> 4)));
        frames[1] = (short) (headerFlags | 0x10 | (0xf & (byte) (dataLength)));
        frames[2] = (short) (headerFlags | 0x20 | (0xf & (byte) (chk >> 4)));
        frames[3] = (short) (headerFlags | 0x30
                | (0xf & (byte) chk));

        return frames;
    }

    /**
     * 拆分密码
     *
     * @param index  拆分片序号
     * @param data   用户数据
     * @param offset 偏移
     * @param size   大小
     * @return 分片传输帧
     */
    private static short[] buildChunkFrames(byte index, byte[] data,
                                            int offset, int size) {
        byte[] chunk = new byte[size + 1];
        short[] frames = new short[size + 2];
        chunk[0] = index;
        System.arraycopy(data, offset, chunk, 1, size);
        byte chk = (byte) ChecksumUtil.checksum(chunk, chunk.length);
        frames[0] = (short) (controlFlag | (0x7f & chk));
        frames[1] = (short) (controlFlag | (0x7f & index));
        for (int i = 0; i < size; ++i) {
            frames[2 + i] = (short) (dataFlag | (0xff & data[index * 4 + i]));
        }
        return frames;
    }

    /**
     * 编码传输密码
     *
     * @param data 用户密码
     * @return 密码传输帧
     */
    private static short[] buildDataFrames(byte[] data) {
        // Each full four-byte chunk takes 6 frames and a remainder of r bytes takes r + 2. For 9
        // stored bytes that is 2 * 6 + 3 = 15 frames.
        int chunks = data.length / 4;
        short[] frames = new short[chunks * 6
                + (data.length % 4 == 0 ? 0 : data.length % 4 + 2)];
        int i = 0;
        for (i = 0; i < chunks; ++i) {
            short[] chunk = buildChunkFrames((byte) i, data, i * 4, 4);
            System.arraycopy(chunk, 0, frames, i * 6, chunk.length);
        }
        if (i * 4 != data.length) {
            short[] chunk = buildChunkFrames((byte) i, data, i * 4, data.length % 4);
            System.arraycopy(chunk, 0, frames, i * 6, chunk.length);
        }
        return frames;
    }

    /**
     * 编码 ssid 与密码的传输帧
     *
     * @param ssid     ssid
     * @param password 密码
     */
    public FrameBuilder(String ssid, String password) {
        // storeData must run first: it sets dataBytes, which buildDataFrames reads at the end, and
        // its return value (password length plus one) is what the key frames carry.
        int dataLength = storeData(password);
        keyFrames = buildKeyFrames(ssid, dataLength);

        // Unlike the key frames, the header frames carry the password byte length without the
        // checksum byte, cut to one byte, together with a checksum of that single byte.
        int len = password.getBytes().length;
        byte[] lenByte = new byte[1];
        lenByte[0] = (byte) len;
        byte chk = (byte) ChecksumUtil.checksum(lenByte, 1);
        short[] headerFrames_ = new short[4];
        headerFrames_[0] = (short) (headerFlags | 0x40 | (0xf & (byte) ((byte) len >> 4)));
        headerFrames_[1] = (short) (headerFlags | 0x50 | (0xf & (byte) (len)));
        headerFrames_[2] = (short) (headerFlags | 0x60 | (0xf & (byte) (((byte) chk) >> 4)));
        headerFrames_[3] = (short) (headerFlags | 0x70
                | (0xf & (byte) ((byte) chk)));
        headerFrames = headerFrames_;
        dataFrames = buildDataFrames(dataBytes);
    }

    /**
     * 帧编码
     *
     * @param ssid     ssid
     * @param password 密码
     * @return 编码文件
     */
    public static String buildCommands(String ssid, String password) {
        int interval = 0;
        int count = 0;
        int repeat = 0;
        int loops = 3;
        int total = 0;
        byte[] ssidBuffer = ssid.getBytes();
        byte[] pswdBuffer = password.getBytes();
        // The fixed buffer holds 30 * 4 prefix values, 7 * 4 key frames, 3 * 4 header frames and
        // three copies of the data frames. That is 160 plus three times the data frame count,
        // which must stay within 2000 or the writes run past the array.
        int[] buffer = new int[2000];
        short[] keySequence = keyFrames;
        short[] headerSequence = headerFrames;
        short[] dataSequence = dataFrames;
        byte[] prefix = {0x1, 0x2, 0x3, 0x4};
        repeat = 30;
        while (repeat != 0) {
            for (int i = 0; i < prefix.length; ++i) {
                buffer[total++] = prefix[i];
            }
            --repeat;
        }
        repeat = 7;
        while (repeat != 0) {
            for (short code : keySequence) {
                buffer[total++] = code;
            }
            --repeat;
        }
        repeat = 3;
        while (repeat != 0) {
            for (short code : headerSequence) {
                buffer[total++] = code;
            }
            --repeat;
        }
        repeat = loops;
        while (repeat != 0) {
            --repeat;
            for (short code : dataSequence) {
                buffer[total++] = code;
            }
        }
        count = total;
        interval = count;
        String ret = "";
        ret = ret + "T1=5,T2=5,T3=5,LocalPort=27101,Count=3\r\n";
        int i = 0;
        while (i < interval) {
            // Each buffered value becomes one line with the value in decimal; a data frame for
            // byte 'a' (97) reads "ffffffff:8001,a,353" because 256 + 97 = 353.
            String ip = "ffffffff:8001,a," + buffer[i++] + "\r\n";
            ret += ip;
        }
        return ret;
    }
}
