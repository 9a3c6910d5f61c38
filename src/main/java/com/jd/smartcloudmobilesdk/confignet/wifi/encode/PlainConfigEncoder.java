/*
 * Emits all frames in one pass. seq rises by one per packet, starting at 1 for the first start
 * packet, while len accumulates the checksum that the last packet carries.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

/**
 * 明码数据编码器(通用wifi)。
 *
 * <p>将 SSID 与密码按固定协议编码为一组组播帧命令字符串：先发送命令帧头（101），
 * 再发送帧总数、数据类型、SSID 长度、密码长度等元数据包，随后逐字节发送 SSID（114）
 * 与密码（115），最后发送累加校验和（126）。</p>
 */
public final class PlainConfigEncoder {

    public static String buildPlainFrames(String ssid, String password) {
        String ret = "";
        int seq = 1;
        //发送参数
        ret += "T1=1,T2=1,T3=1,LocalPort=25000,Count=3\r\n";

        //第一封包-命令帧头101，序列号1~5
        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        //第二封包-命令帧头，帧总数大小
        ret += MulticastCryptoUtil.ipToHex(102, seq++, 5 + ssid.getBytes().length + password.getBytes().length + 1) + ":38000,0,1\r\n";
        //第二帧 帧总数大小 5+(5+ssid的长度+密码长度+1)
        int len = 5 + (5 + ssid.getBytes().length + password.getBytes().length + 1);

        //第三封包-命名帧头，数据类型
        ret += MulticastCryptoUtil.ipToHex(103, seq++, 95) + ":38000,0,1\r\n";
        // For ssid "ab" and password "12": the frame count is 10, so len starts at 15. Adding 95
        // gives 110, adding 2 + 2 + 10 gives 124, and adding 97 + 98 + 49 + 50 gives 418. The
        // final packet carries 418 & 0xff = 162.
        len += 95;

        //第四封包-命名帧头，ssid长度
        ret += MulticastCryptoUtil.ipToHex(111, seq++, ssid.getBytes().length) + ":38000,0,1\r\n";

        //第五封包-命名帧头，密码长度
        ret += MulticastCryptoUtil.ipToHex(112, seq++, password.getBytes().length) + ":38000,0,1\r\n";

        //第六封包-命名帧头，命名数据校验和长度
        ret += MulticastCryptoUtil.ipToHex(113, seq++, 10) + ":38000,0,1\r\n";
        len += ssid.getBytes().length + password.getBytes().length + 10;

        //命名数据，循环发包 ssid 0x72
        for (int i = 0; i < ssid.getBytes().length; i++) {
            ret += (MulticastCryptoUtil.ipToHex(114, seq++, ssid.getBytes()[i])) + ":38000,0,1\r\n";
            // Bytes are added as signed values, so non-ASCII bytes lower the total; the mask on
            // the last packet keeps the result within 0–255.
            len += ssid.getBytes()[i];
        }

        //命名数据，循环发包 pswd 0x73
        for (int i = 0; i < password.getBytes().length; i++) {
            ret += (MulticastCryptoUtil.ipToHex(115, seq++, password.getBytes()[i])) + ":38000,0,1\r\n";
            len += password.getBytes()[i];
        }

        //命名数据，最后一包-命名帧头126，校验和
        ret += MulticastCryptoUtil.ipToHex(126, seq, len & 0xff) + ":38000,0,1\r\n";
        return ret;
    }
}
