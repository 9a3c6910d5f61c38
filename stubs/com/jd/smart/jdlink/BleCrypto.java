// Stand-in for the BLE crypto of the device vendor's native library (libJDLinkBle.so) and of the
// device firmware: P-256 keys with 64-byte raw public keys (X||Y), ECDH, and AES-128 (ECB) over the
// 16 payload bytes of each 20-byte BLE packet whose security byte (packet[2]) is 2. All through the JDK's crypto API.
package com.jd.smart.jdlink;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
public final class BleCrypto {

    /** packet[2] value that marks an encrypted packet */
    public static final int SECURITY_ECDH = 2;

    private BleCrypto() {
    }

    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** X||Y, 32 bytes each */
    public static byte[] rawPublicKey(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        byte[] raw = new byte[64];
        put(w.getAffineX(), raw, 0);
        put(w.getAffineY(), raw, 32);
        return raw;
    }

    private static void put(BigInteger value, byte[] out, int offset) {
        byte[] b = value.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, offset + 32 - n, n);
    }

    /** ECDH secret (32 bytes) with the peer's raw public key; null when the key is not a P-256 point */
    public static byte[] sharedSecret(PrivateKey own, byte[] peerRaw) {
        if (own == null || peerRaw == null || peerRaw.length != 64) {
            return null;
        }
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(peerRaw, 0, 32)),
                    new BigInteger(1, Arrays.copyOfRange(peerRaw, 32, 64)));
            PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(own);
            agreement.doPhase(peer, true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** AES-128 key: the first 16 bytes of SHA-256(secret) */
    public static byte[] sessionKey(byte[] secret) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts (or decrypts) the bytes after the 4-byte header in 16-byte AES blocks when the
     * packet's security byte is 2 and a key is set; other packets come back unchanged.
     */
    public static byte[] crypt(boolean encrypt, byte[] key, byte[] packet) {
        if (packet == null) {
            return null;
        }
        byte[] out = packet.clone();
        if (key == null || packet.length < 4 || packet[2] != SECURITY_ECDH || (packet.length - 4) % 16 != 0) {
            return out;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] body = cipher.doFinal(packet, 4, packet.length - 4);
            System.arraycopy(body, 0, out, 4, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
