/*
 * Hash helpers. hash returns the lowercase hex MD5 of a string's UTF-8 bytes, as the test uses for
 * the written localkey. sha256Hex decodes an uppercase hex string to bytes and returns the SHA-256
 * digest as uppercase hex.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class HashUtil {

    /** 字符串的 MD5 值，32 位小写十六进制 */
    public static String hash(String text) {
        try {
            // For example, hash("abc") returns "900150983cd24fb0d6963f7d28e17f72".
            // NoSuchAlgorithmException is rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexUtil.bytesToHex(digest).toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha256Hex(String hex) {
        String output = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] data = null;
            if (!TextUtils.isEmpty(hex)) {
                // Each pair of characters becomes one byte, so an odd final character is ignored.
                // For null or empty input, data stays null and the method ends up returning ""
                // through the catch below.
                data = new byte[hex.length() / 2];
                char[] buffer = hex.toCharArray();
                for (int i = 0; i < data.length; i++) {
                    int index = i * 2;
                    byte upper = (byte) "0123456789ABCDEF".indexOf(buffer[index]);
                    byte lower = (byte) "0123456789ABCDEF".indexOf(buffer[index + 1]);
                    // The high nibble is shifted left by four and OR-ed with the low one. For
                    // example, "0A" gives 0 << 4 | 10 = 0x0A.
                    data[i] = (byte) (upper << 4 | lower);
                }
            }
            digest.update(data);
            byte[] hash = digest.digest();

            StringBuilder sb = new StringBuilder();
            if (hash != null && hash.length > 0) {
                for (byte element : hash) {
                    String s;
                    s = Integer.toHexString(element & 0xFF);
                    // Integer.toHexString drops a leading zero, so a byte of 0x05 becomes "05"
                    // here. Each digest yields 64 characters.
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
