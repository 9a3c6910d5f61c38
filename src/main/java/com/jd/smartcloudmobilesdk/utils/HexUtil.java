package com.jd.smartcloudmobilesdk.utils;

import java.io.IOException;

public final class HexUtil {
    /**
     * Converts a hexadecimal string to a byte array.
     *
     * @param s s contains a string of hexadecimal digits. The string must
     *          contain an even number of digits, and each digit must be in the
     *          set 0,...,9,a,...,f,A,...,F
     * @return an array containing the bytes referred to in the hexadecimal
     * string s, in the order of the digits. The high order digit is
     * first.
     * @throws IOException If the string does not contain an even number of
     *                     digits or if the string contains a character that is not
     *                     in the set 0,...,9,a,...,f,A,...,F
     */
    public static byte[] hexToBytes(String s) throws IOException {
        byte[] data = new byte[s.length() / 2];
        int index = 0;

        if (s.length() % 2 != 0) {
            throw new IOException("hexadecimal string with odd number of characters");
        }

        for (int i = 0; i < data.length; i++) {
            int x = "0123456789abcdef0123456789ABCDEF".indexOf(s.charAt(index++));

            if (x == -1) {
                throw new IOException("hexadecimal string contains non hex character");
            }

            int y = "0123456789abcdef0123456789ABCDEF".indexOf(s.charAt(index++));

            if (y == -1) {
                throw new IOException("hexadecimal string contains non hex character");
            }

            x = x & 15; // fold upper-case indexes onto 0-15
            y = y & 15;

            // leftmost hex digit contributes four high-order bits
            x <<= 4;
            x += y;
            data[i] = (byte) x;
        }

        return data;
    }

    /** 将字节数组转换为十六进制字符串形式 */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        String str = "";

        for (int n = 0; n < bytes.length; n++) {
            String stmp = Integer.toHexString(bytes[n] & 0XFF);

            if (stmp.length() == 1) {
                str = str + "0" + stmp;
            } else {
                str = str + stmp;
            }
        }

        return str.toUpperCase();
    }
}
