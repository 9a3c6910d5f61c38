package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密工具类
 */
public final class AesEncryptor {

    /**
     * 使用 AES/CBC/PKCS5Padding 加密字符串。
     * <p>
     * 密钥取密钥字符串的前 16 字节，不足 16 字节时补 0（AES-128）。
     *
     * @param originalToken 密钥字符串
     * @param content       待加密内容
     * @return 加密后的字节数组
     * @throws Exception 加密失败时抛出
     */
    public static byte[] encrypt(String originalToken, String content) throws Exception {
        byte[] key = originalToken.getBytes();
        byte[] keyPadded = new byte[16];
        for (int i = 0; i < key.length && i < keyPadded.length; i++) {
            keyPadded[i] = key[i];
        }
        SecretKeySpec keySpec = new SecretKeySpec(keyPadded, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = new IvParameterSpec("b70ec56326b24f39".getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(content.getBytes());
    }
}
