/*
 * Builds the list-protocol command text in one pass. It gathers the marker bytes and the SSID and
 * password bytes into a list. It then emits a header line, the start and length addresses three
 * times each, one line per list byte, and the end address three times. Each address is converted
 * to hex through MulticastCryptoUtil.ipToLong.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表数据编码器。
 *
 * <p>将 SSID + 密码以 "1 + SSID 字节 + 2 + 密码字节" 的形式打包到字节列表，然后通过
 * {@code 229.x.x.x} 组播地址下发：先发起始地址 229.10.0.1，再发数据长度 229.1.0.N，
 * 然后逐字节发送 229.1.序号.字节值，最后发结束地址 229.110.0.1。</p>
 */
public final class ListFrameEncoder {

    public static String buildListFrames(String ssid, String password) {
        String ret = "";
        List<Byte> data = new ArrayList<>();
        //发送ssid和密码数据，第一位发送1
        byte marker = 1;
        byte[] ddata = ssid.getBytes();
        data.add(marker);
        for (int i = 0; i < ddata.length; i++) {
            data.add(ddata[i]);
        }
        //发送ssid和密码数据，密码前发送2
        marker = 2;
        ddata = password.getBytes();
        data.add(marker);
        for (int i = 0; i < ddata.length; i++) {
            data.add(ddata[i]);
        }
        //发送第一阶段数据
        ret += "T1=1,T2=2,T3=5,LocalPort=8080,Count=3\r\n";
        String ip = "229.10.0.1";
        Long tmp = MulticastCryptoUtil.ipToLong(ip);
        String ip1 = Long.toHexString(tmp);
        ret += ip1 + (":8080,a,40\r\n");
        ret += ip1 + (":8080,a,40\r\n");
        ret += ip1 + (":8080,a,40\r\n");
        Byte[] DDATA = data.toArray(new Byte[data.size()]);
        // For ssid "ab" and password "xy" the list is {1, 97, 98, 2, 120, 121}, so the length
        // address is 229.1.0.6. The octet stays within 0–255 only for lists of up to 255 entries.
        ip1 = "229.1.0." + DDATA.length;
        tmp = MulticastCryptoUtil.ipToLong(ip1);
        ip1 = Long.toHexString(tmp);
        ret += ip1 + (":8080,a,40\r\n");
        ret += ip1 + (":8080,a,40\r\n");
        ret += ip1 + (":8080,a,40\r\n");
        //发送数据
        for (int i = 0; i < DDATA.length; i++) {
            // The & 0xff turns signed bytes from non-ASCII characters into 0–255. Data lines use
            // ",0," where the start, length and end lines use ",a,".
            ip1 = String.format("229.1.%d.%d", i + 1, DDATA[i] & 0xff);
            tmp = MulticastCryptoUtil.ipToLong(ip1);
            ip1 = Long.toHexString(tmp);
            ret += String.format("%s:%d,0,%d\r\n", ip1, 8080, 40);
        }
        //发送结束地址
        String ipTmp = "229.110.0.1";
        Long tmp110 = MulticastCryptoUtil.ipToLong(ipTmp);
        String ip110 = Long.toHexString(tmp110);
        ret += String.format("%s", ip110) + (":8080,a,40\r\n");
        ret += String.format("%s", ip110) + (":8080,a,40\r\n");
        ret += String.format("%s", ip110) + (":8080,a,40\r\n");
        return ret;
    }
}
