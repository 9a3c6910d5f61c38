/*
 * Loads the native JDLinkBle library at class initialization and exposes its native methods
 * through one shared instance.
 */
package com.jd.smart.jdlink;

import android.content.Context;

public class JDLinkBle {

    static {
        System.loadLibrary("JDLinkBle");
    }

    private JDLinkBle() {
    }

    private static final class JDLinkBleHolder {
        /**
         * The holder class is initialized only on first access, so the instance is built on the
         * first getInstance call without explicit locking.
         */
        private static final JDLinkBle INSTANCE = new JDLinkBle();
    }

    public static JDLinkBle getInstance() {
        return JDLinkBleHolder.INSTANCE;
    }

    public native void initKey(String feedid, String calg);

    public native void setLocalKey(String local);

    public native byte[] encode(byte[] page);

    public native byte[] decode(byte[] page);

    public native byte[] getPublicKey();

    public native int sharedSecret(byte[] publicKey);

    public native boolean authenticate(Context context);

    public native byte[] testGetSecret();
}
