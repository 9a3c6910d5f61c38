/*
 * Static helpers for the encoders. ipToLong packs a dotted IPv4 string into a 32-bit value, which
 * callers print with Long.toHexString. ipToHex builds that hex for 239.x.y.z from values that may
 * be negative. aesEncryptBlocks AES-encrypts up to four 16-byte blocks in ECB mode without
 * padding. No state is kept between calls.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class MulticastCryptoUtil {
    public static long ipToLong(String ip) {
        long[] array = new long[4];
        int firstIndex = ip.indexOf(".");
        int secondIndex = ip.indexOf(".", firstIndex + 1);
        int thirdIndex = ip.indexOf(".", secondIndex + 1);
        array[0] = Long.parseLong(ip.substring(0, firstIndex));
        array[1] = Long.parseLong(ip.substring(firstIndex + 1, secondIndex));
        array[2] = Long.parseLong(ip.substring(secondIndex + 1, thirdIndex));
        array[3] = Long.parseLong(ip.substring(thirdIndex + 1));
        return (array[0] << 24) + (array[1] << 16) + (array[2] << 8) + array[3];
    }

    /**
     * Encrypts into the same offsets of encryptBytes: bytes 0–15 always, then 16–31, 32–47 and
     * 48–63 when length exceeds 16, 32 and 48. Both arrays must cover every block touched, or the
     * copy throws ArrayIndexOutOfBoundsException, which is not caught.
     */
    public static void aesEncryptBlocks(int length, byte[] srcByte, byte[] encryptBytes) {
        // placeholder for the 16-byte AES key
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        try {
            byte[] block = new byte[16];
            // NoPadding needs input of exactly 16 bytes, which the fixed block buffer guarantees.
            // Each doFinal resets the cipher, so the same instance serves every block.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            for (int i = 0; i < 16; i++) {
                block[i] = srcByte[i];
            }
            byte[] encrypted = cipher.doFinal(block);
            for (int i = 0; i < 16; i++) {
                encryptBytes[i] = encrypted[i];
            }
            if (length > 16) {
                for (int i = 0; i < 16; i++) {
                    block[i] = srcByte[i + 16];
                }
                encrypted = cipher.doFinal(block);
                for (int i = 0; i < 16; i++) {
                    encryptBytes[i + 16] = encrypted[i];
                }
            }
            if (length > 32) {
                for (int i = 0; i < 16; i++) {
                    block[i] = srcByte[i + 32];
                }
                encrypted = cipher.doFinal(block);
                for (int i = 0; i < 16; i++) {
                    encryptBytes[i + 32] = encrypted[i];
                }
            }
            if (length > 48) {
                for (int i = 0; i < 16; i++) {
                    block[i] = srcByte[i + 48];
                }
                encrypted = cipher.doFinal(block);
                for (int i = 0; i < 16; i++) {
                    encryptBytes[i + 48] = encrypted[i];
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // These setup failures are only printed, so encryptBytes keeps its prior contents,
            // which are zeros for a freshly allocated array.
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Negative arguments get 256 added, so signed byte values map to 0–255; for example, -56
     * becomes 200.
     */
    static String ipToHex(int octet2, int octet3, int octet4) {
        if (octet2 < 0) {
            octet2 += 256;
        }
        if (octet3 < 0) {
            octet3 += 256;
        }
        if (octet4 < 0) {
            octet4 += 256;
        }
        return Long.toHexString(ipToLong("239." + octet2 + "." + octet3 + "." + octet4));
    }
}
