/*
 * Stand-in for the device vendor's native library libJDLinkSoftAp.so behind com.jd.smart.jdlink.JDLinkSoftAp (the
 * SoftAP handshake crypto): a Robolectric shadow that skips System.loadLibrary and does the work with the JDK. Keys
 * are P-256 (public key x||y, 64 bytes; private key 32 bytes); packCRCZoomIN/packCRCZoomOUT pack a public key into
 * its 33-byte compressed form and back (the 33 bytes of the device's UDP packet); AES-ECB with PKCS#5 padding;
 * secretKey is ECDH; sessionKey is SHA-256(secret || salt); random32 is SecureRandom; packCRC is a CRC-16 (MODBUS).
 * SoftApDevice uses the same helpers. Not the real library.
 */
package com.jd.smart.jdlink;

import com.jd.smart.jdlink.model.EccKeyInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

@DoNotInstrument
@Implements(value = JDLinkSoftAp.class, isInAndroidSdk = false)
public class ShadowJDLinkSoftAp {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected byte[] aesEncode(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    @Implementation
    protected byte[] aesDecode(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    @Implementation
    protected EccKeyInfo uEccMakeKey(EccKeyInfo input) {
        byte[][] pair = makeKey();
        input.setPrikey(pair[0]);
        input.setPubkey(pair[1]);
        return input;
    }

    @Implementation
    protected byte[] secretKey(byte[] publicKey, byte[] privateKey) {
        return agree(publicKey, privateKey);
    }

    @Implementation
    protected byte[] sessionKey(byte[] secret, byte[] salt) {
        return session(secret, salt);
    }

    @Implementation
    protected byte[] random32() {
        return random(32);
    }

    @Implementation
    protected byte[] packCRCZoomIN(byte[] data) {
        return compress(data);
    }

    @Implementation
    protected byte[] packCRCZoomOUT(byte[] data) {
        return decompress(data);
    }

    @Implementation
    protected short packCRC(byte[] plane, int index) {
        return crc16(plane, index);
    }

    /** AES-ECB, PKCS#5 padding; the key length (16/24/32) picks AES-128/192/256. */
    public static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A fresh P-256 key pair: {private key (32 bytes), public key x||y (64 bytes)}. */
    public static byte[][] makeKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            KeyPair pair = generator.generateKeyPair();
            ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
            byte[] pub = new byte[64];
            System.arraycopy(fixed(w.getAffineX()), 0, pub, 0, 32);
            System.arraycopy(fixed(w.getAffineY()), 0, pub, 32, 32);
            return new byte[][]{fixed(((ECPrivateKey) pair.getPrivate()).getS()), pub};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** ECDH: the x coordinate (32 bytes) of privateKey * publicKey. */
    public static byte[] agree(byte[] publicKey, byte[] privateKey) {
        try {
            ECParameterSpec spec = curve();
            KeyFactory factory = KeyFactory.getInstance("EC");
            ECPoint w = new ECPoint(new BigInteger(1, copy(publicKey, 0, 32)),
                    new BigInteger(1, copy(publicKey, 32, 32)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(factory.generatePrivate(
                    new ECPrivateKeySpec(new BigInteger(1, privateKey), spec)));
            agreement.doPhase(factory.generatePublic(new ECPublicKeySpec(w, spec)), true);
            return agreement.generateSecret();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** SHA-256(secret || salt). */
    public static byte[] session(byte[] secret, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret);
            digest.update(salt);
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Public key x||y (64 bytes) to its compressed form: 02/03 (parity of y) and x (33 bytes). */
    public static byte[] compress(byte[] publicKey) {
        byte[] packed = new byte[33];
        packed[0] = (byte) ((publicKey[63] & 1) == 0 ? 0x02 : 0x03);
        System.arraycopy(publicKey, 0, packed, 1, 32);
        return packed;
    }

    /** Compressed form (33 bytes) back to x||y (64 bytes): y = sqrt(x^3 + ax + b) mod p. */
    public static byte[] decompress(byte[] packed) {
        ECParameterSpec spec = curve();
        BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
        BigInteger x = new BigInteger(1, copy(packed, 1, 32));
        BigInteger rhs = x.pow(3).add(spec.getCurve().getA().multiply(x))
                .add(spec.getCurve().getB()).mod(p);
        // p = 3 (mod 4) for P-256, so the root is rhs^((p+1)/4)
        BigInteger y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        if (y.testBit(0) != (packed[0] == 0x03)) {
            y = p.subtract(y);
        }
        byte[] publicKey = new byte[64];
        System.arraycopy(fixed(x), 0, publicKey, 0, 32);
        System.arraycopy(fixed(y), 0, publicKey, 32, 32);
        return publicKey;
    }

    /** CRC-16/MODBUS (poly 0xA001 reflected, init 0xFFFF) of the first length bytes. */
    public static short crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return (short) crc;
    }

    private static ECParameterSpec curve() {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] fixed(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] copy(byte[] src, int from, int length) {
        byte[] out = new byte[length];
        System.arraycopy(src, from, out, 0, length);
        return out;
    }
}
