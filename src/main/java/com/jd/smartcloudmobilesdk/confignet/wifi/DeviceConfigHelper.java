/*
 * Static entry points that start the two background device-configuration exchanges, the TCP
 * handshake and the UDP wait for device data, plus the byte helpers both tasks share. Results come
 * back through ResultCallback on the main thread once each AsyncTask finishes.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;

import java.util.Locale;

/**
 * 设备配网，包含过程中和设备的Socket通信
 */
public final class DeviceConfigHelper {

    static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * 将WiFi相关数据发给设备
     */
    public static void sendHandshake(ResultCallback callback, byte[] deviceKey,
                                     String deviceIP, String[] params, final JDSmartConfig config) {
        // params is passed through as {ssid, password}. deviceKey becomes the task's key, and
        // deviceIP is connected to on TCP port 3000.
        new HandshakeTask(config, deviceKey, deviceIP, callback).execute(params);
    }

    /**
     * 在等待设备的广播发送过来的数据
     */
    public static void receiveDeviceInfo(final ResultCallback callback, final JDSmartConfig config) {
        // onDataReceived gets an empty array, not null, when nothing usable arrives.
        new ReceiveTask(config, callback).execute();
    }

    /**
     * short to byte[]
     */
    static byte[] shortToBytes(short n) {
        int size = 2;
        byte[] b = new byte[size];

        for (int i = 0; i < size; i++) {
            // Little-endian, low byte first, so 0x1234 gives {0x34, 0x12}.
            b[i] = (byte) (n >>> (i * 8));
        }
        return b;
    }

    /**
     * byte[] to hex
     */
    static String toHex(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // High nibble then low nibble, so the byte 0x0A becomes "0A"; only the first length
            // bytes are read.
            builder.append(HEX_DIGITS[((bytes[i] & 0xFF) >> 4)]);
            builder.append(HEX_DIGITS[(bytes[i] & 0xF)]);
        }
        return builder.toString().trim().toUpperCase(Locale.US);
    }

    public interface ResultCallback {

        /* 设备配网 接收到设备udp广播的数据 */
        void onDataReceived(byte[] result);

        /* 设备配网握手结果 */
        void onHandshakeResult(boolean result);
    }

}
