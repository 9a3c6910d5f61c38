package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

/**
 * SSID + 密码组播编码器。
 *
 * <p>将 SSID / 密码打包为"长度+数据+校验和"格式。每个 (序号, 字节值) 对编码到组播地址
 * {@code 239.118.序号.字节值} 上，并附带 6 个帧值（序号、字节值、二者异或值各自的高 4 位与低 4 位）。</p>
 */
public final class MulticastFrameEncoder {

    /**
     * 每个组播地址发送的帧数。
     */
    private static final int DATA_HEAD_COUNT = 6;

    /**
     * 连续分配的帧序列号。每次 {@code encodeFrames} 调用时重置。
     */
    private static int sequence;

    /**
     * 将帧类型、序列号低 2 位与 payload 的半字节合成一个帧值。
     *
     * @param cmd          帧类型
     * @param seqNum       帧序列号
     * @param payload      8 位载荷（0~255）
     * @param isHighNibble 1 取高 4 bit，其他取低 4 bit
     * @return 帧值
     */
    private static int packBits(int cmd, int seqNum, int payload, int isHighNibble) {
        cmd = cmd | ((seqNum << 4) & 0x30);
        if (isHighNibble == 1) {
            cmd |= (payload >> 4) & 0x0f;
        } else {
            cmd |= payload & 0x0f;
        }
        return cmd;
    }

    /**
     * 构造一个组播地址上的帧文本：
     *
     * <ul>
     *   <li>{@code cmd=0x140} 的两帧：序号的高 4 位、低 4 位。</li>
     *   <li>{@code cmd=0x180} 的两帧：字节值的高 4 位、低 4 位。</li>
     *   <li>{@code cmd=0x1C0} 的两帧：二者异或值的高 4 位、低 4 位。</li>
     * </ul>
     */
    private static String buildMulticastFrames(int cmd, int v) {
        String ret = "";
        int[] frames = new int[DATA_HEAD_COUNT];
        int xor = cmd ^ v;
        frames[0] = packBits(0x140, sequence, cmd, 1);
        sequence++;
        frames[1] = packBits(0x140, sequence, cmd, 0);
        sequence++;
        frames[2] = packBits(0x180, sequence, v, 1);
        sequence++;
        frames[3] = packBits(0x180, sequence, v, 0);
        sequence++;
        frames[4] = packBits(0x1C0, sequence, xor, 1);
        sequence++;
        frames[5] = packBits(0x1C0, sequence, xor, 0);
        sequence++;
        String ipTmp = "239.118." + (cmd & 0xff) + "." + (v & 0xff);
        long[] ip = new long[4];
        int position1 = ipTmp.indexOf(".");
        int position2 = ipTmp.indexOf(".", position1 + 1);
        int position3 = ipTmp.indexOf(".", position2 + 1);
        ip[0] = Long.parseLong(ipTmp.substring(0, position1));
        ip[1] = Long.parseLong(ipTmp.substring(position1 + 1, position2));
        ip[2] = Long.parseLong(ipTmp.substring(position2 + 1, position3));
        ip[3] = Long.parseLong(ipTmp.substring(position3 + 1));
        String ip1 = Long.toHexString((ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3]);
        for (int i = 0; i < frames.length; i++) {
            ret += ip1;
            ret += ":" + "28100" + ",a,";
            ret += frames[i];
            ret += "\r\n";
        }
        return ret;
    }

    /**
     * 编码当前 SSID + 密码为组播帧字符串。
     *
     * <ol>
     *   <li>发送 5 个 {@link #buildMulticastFrames(int, int)}(0, 0) 作为头；</li>
     *   <li>序号 1 填 SSID 长度，序号 2 填密码长度；</li>
     *   <li>逐字节编码 SSID / 密码并累加；</li>
     *   <li>{@code cmd=0xfe} 写校验和高 8 位，{@code cmd=0xff} 写校验和低 8 位。</li>
     * </ol>
     *
     * @param ssid     SSID 字符串（原始串，未加密）
     * @param password 密码字符串（原始串，未加密）
     * @return 由换行分隔的组播帧文本
     */
    public static String encodeFrames(String ssid, String password) {
        if (ssid == null || password == null) {
            return "";
        }
        if (ssid.getBytes().length > 32) {
            return "";
        }
        if (password.getBytes().length > 64) {
            return "";
        }
        sequence = 0;
        String ret = "";
        //先发头部数据包
        ret += "T1=10,T2=5,T3=20,LocalPort=10000,Count=3\r\n";

        for (int i = 0; i < 5; i++) {
            ret += buildMulticastFrames(0, 0);
        }
        int len = 0;
        byte[] dataBuffer = new byte[256];
        //ssid的长度
        dataBuffer[len++] = (byte) ssid.getBytes().length;
        //密码的长度
        dataBuffer[len++] = (byte) password.getBytes().length;
        for (int i = 0; i < ssid.getBytes().length; i++) {
            dataBuffer[len++] = ssid.getBytes()[i];
        }
        for (int i = 0; i < password.getBytes().length; i++) {
            dataBuffer[len++] = (byte) password.getBytes()[i];
        }
        //计算累加校验和并逐字节发送
        Integer sum = 0;
        for (int i = 0; i < len; i++) {
            sum += (dataBuffer[i]) & 0xff;
            ret += buildMulticastFrames(i + 1, dataBuffer[i] & 0xff);
        }
        //发送累加校验和
        ret += buildMulticastFrames(0xfe, (sum >> 8) & 0xff);
        ret += buildMulticastFrames(0xff, sum & 0x00ff);
        return ret;
    }

}
