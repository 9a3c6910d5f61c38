// Stand-in for the device vendor's native library libJDLinkBle.so (class JDLinkBle): the BLE key
// exchange (a fresh P-256 key pair per getPublicKey, ECDH in sharedSecret) and the packet
// encode/decode with the session key, all on the JDK through BleCrypto. Skips System.loadLibrary.
// authenticate is the library's check of the host app, a licence check: the stand-in always refuses it.
package com.jd.smart.jdlink;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.security.KeyPair;

@Implements(JDLinkBle.class)
public class ShadowJDLinkBle {

    private static KeyPair keyPair;
    private static byte[] secret;
    private static byte[] sessionKey;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        keyPair = null;
        secret = null;
        sessionKey = null;
    }

    /** Starts over for another device: no key agreed. */
    @Implementation
    protected void initKey(String feedid, String calg) {
        reset();
    }

    /** A device's stored local key replaces the key exchange. */
    @Implementation
    protected void setLocalKey(String local) {
        secret = local.getBytes(StandardCharsets.UTF_8);
        sessionKey = BleCrypto.sessionKey(secret);
    }

    @Implementation
    protected boolean authenticate(Context context) {
        return false;
    }

    @Implementation
    protected byte[] getPublicKey() {
        keyPair = BleCrypto.newKeyPair();
        secret = null;
        sessionKey = null;
        return BleCrypto.rawPublicKey(keyPair.getPublic());
    }

    /** 0 when the key was agreed, -1 otherwise */
    @Implementation
    protected int sharedSecret(byte[] publicKey) {
        secret = BleCrypto.sharedSecret(keyPair == null ? null : keyPair.getPrivate(), publicKey);
        sessionKey = secret == null ? null : BleCrypto.sessionKey(secret);
        return secret == null ? -1 : 0;
    }

    @Implementation
    protected byte[] encode(byte[] page) {
        return BleCrypto.crypt(true, sessionKey, page);
    }

    @Implementation
    protected byte[] decode(byte[] page) {
        return BleCrypto.crypt(false, sessionKey, page);
    }

    @Implementation
    protected byte[] testGetSecret() {
        return secret == null ? null : secret.clone();
    }
}
