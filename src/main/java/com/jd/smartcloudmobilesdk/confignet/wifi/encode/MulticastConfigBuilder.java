package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

public final class MulticastConfigBuilder {
    public static String buildMulticastConfig(String ssid, String pass) {
        // Limits count bytes in the default charset, not characters; longer input throws before
        // anything is built.
        if (ssid.getBytes().length > 32) {
            throw new IllegalArgumentException("ssid不能大于32位");
        }
        if (pass.getBytes().length > 64) {
            throw new IllegalArgumentException("pass不能大于64位");
        }

        byte[] encryptedBytes = new byte[64];
        byte[] passBytes = new byte[64];
        byte[] source = pass.getBytes();
        int len = 0;
        // len rounds the password up to 16, 32 or 64 bytes, which is how much aesEncryptBlocks
        // encrypts. For example, a 20-byte password gives len 32: two blocks and 16 address
        // records.
        if (pass.getBytes().length > 32) {
            len = 64;
        } else if (pass.getBytes().length > 16) {
            len = 32;
        } else {
            len = 16;
        }

        for (int i = 0; i < source.length; i++) {
            passBytes[i] = source[i];
        }

        MulticastCryptoUtil.aesEncryptBlocks(len, passBytes, encryptedBytes);

        int port = 12345;
        String head = "T1=10,T2=10,T3=10,LocalPort=25001,Count=3\r\n";
        String groupAddress = "228.4.5.6";
        String record = Long.toHexString(MulticastCryptoUtil.ipToLong(groupAddress)) + ":" + port + ",0,20\r\n";
        String record2 = Long.toHexString(MulticastCryptoUtil.ipToLong(groupAddress)) + ":" + port + ",0,2\r\n";

        String configStr = "";
        configStr += head;
        configStr += record;
        configStr += record2;
        configStr += record;
        configStr += record2;
        groupAddress = "";
        // each pair of encrypted bytes becomes the last two octets of a 228.x.y.z group address
        for (int i = 1; i <= len / 2; i++) {
            // Java bytes are signed, so adding 256 turns, for example, -1 into 255, which is a
            // valid octet.
            short iip0 = encryptedBytes[(i - 1) * 2];
            short iip1 = encryptedBytes[(i - 1) * 2 + 1];
            if (iip0 < 0) {
                iip0 += 256;
            }
            if (iip1 < 0) {
                iip1 += 256;
            }
            groupAddress = "228." + i + "." + iip0 + "." + iip1;
            configStr += String.format("%s:%d,0,%d\r\n", Long.toHexString(MulticastCryptoUtil.ipToLong(groupAddress)), port, 150);
        }
        // groupAddress still holds the last pair's address, because len is at least 16 and the
        // loop always runs.
        configStr += String.format("%s:%d,0,%d\r\n", Long.toHexString(MulticastCryptoUtil.ipToLong(groupAddress)), port, 30);
        return configStr;
    }
}
