/*
 * Loads the native JDLinkSoftAp library at class initialization and exposes byte-array functions
 * through one shared instance, built on the first getInstance call.
 */
package com.jd.smart.jdlink;

import com.jd.smart.jdlink.model.EccKeyInfo;

public class JDLinkSoftAp {
    static {
        System.loadLibrary("JDLinkSoftAp");
    }

    private JDLinkSoftAp() {
    }

    private static final class JDLinkSoftApHolder {
        private static final JDLinkSoftAp INSTANCE = new JDLinkSoftAp();
    }

    public static JDLinkSoftAp getInstance() {
        return JDLinkSoftApHolder.INSTANCE;
    }

    public native byte[] aesEncode(byte[] data, byte[] key);

    public native byte[] aesDecode(byte[] data, byte[] key);

    /**
     * Takes an EccKeyInfo and returns an EccKeyInfo, unlike the other methods, which work only on
     * arrays and primitives.
     */
    public native EccKeyInfo uEccMakeKey(EccKeyInfo input);

    public native byte[] secretKey(byte[] publicKey, byte[] privateKey);

    public native byte[] sessionKey(byte[] secret, byte[] salt);

    public native byte[] random32();

    public native byte[] packCRCZoomIN(byte[] data);

    public native byte[] packCRCZoomOUT(byte[] data);

    /**
     * The only method returning a short; it takes an int index alongside the array instead of a
     * second array.
     */
    public native short packCRC(byte[] plane, int index);
}
