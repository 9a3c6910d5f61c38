package com.jd.smartcloudmobilesdk.utils;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

    /** 字符串的 MD5 值，32 位小写十六进制 */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha256Hex(String bytes) {
        String output = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] temp = null;
            if (!TextUtils.isEmpty(bytes)) {
                temp = new byte[bytes.length() / 2];
                char[] buffer = bytes.toCharArray();
                for (int i = 0; i < temp.length; i++) {
                    int index = i * 2;
                    byte h = (byte) "0123456789ABCDEF".indexOf(buffer[index]);
                    byte lower = (byte) "0123456789ABCDEF".indexOf(buffer[index + 1]);
                    temp[i] = (byte) (h << 4 | lower);
                }
            }
            digest.update(temp);
            byte[] bb = digest.digest();

            StringBuilder sb = new StringBuilder();
            if (bb != null && bb.length > 0) {
                for (byte element : bb) {
                    String s;
                    s = Integer.toHexString(element & 0xFF);
                    if (s.length() < 2) {
                        sb.append(0);
                    }
                    sb.append(s.toUpperCase());
                }
                output = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }
}
