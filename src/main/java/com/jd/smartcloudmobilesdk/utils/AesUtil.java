/*
 * AES helpers: one makes a random 256-bit key, and the other two encrypt a UTF-8 string and
 * decrypt bytes with AES/CBC/PKCS5Padding. Each failure is printed and reported as a null return
 * rather than thrown.
 */
package com.jd.smartcloudmobilesdk.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtil {

	/** 获取一个256位的随机密钥 */
	public static byte[] generateAesKey() {
		KeyGenerator keyGen = null;
		try {
			keyGen = KeyGenerator.getInstance("AES");
			// The generator is seeded by SecureRandom, so each call yields a fresh 32-byte key.
			keyGen.init(256, new SecureRandom());
			return keyGen.generateKey().getEncoded();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

	}

	/** AES加密 */
	public static byte[] encrypt(byte[] key, String data) {
		try {
			SecretKeySpec aes = new SecretKeySpec(key, "AES");
			// Decryption only succeeds with the same IV, which is why decrypt builds it from the
			// identical literal; the two must change together.
			String ivString = "b70ec56326b24f39";
			IvParameterSpec iv = new IvParameterSpec(ivString.getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aes, iv);
			return cipher.doFinal(data.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/** AES解密 */
	public static byte[] decrypt(byte[] key, byte[] data) {
		try {
			String ivString = "b70ec56326b24f39";
			SecretKeySpec aes = new SecretKeySpec(key, "AES");
			IvParameterSpec iv = new IvParameterSpec(ivString.getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aes, iv);
			// A wrong key or corrupted ciphertext usually fails the padding check here, and the
			// method then returns null.
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

}
