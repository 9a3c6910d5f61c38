/*
 * Stand-in for the vendor's native library libJDConfig.so behind com.jd.smart.jdlink.JDConfig: a Robolectric shadow
 * that skips System.loadLibrary and records what it is sent. init opens a session and returns its handle, loop turns it
 * (each turn takes a short while, as the library's wait for the network does), startWifiConfig records the SSID,
 * password, private data (the secret key), their lengths and the trailing bytes, release closes it. A test clears
 * its recordings with reset() first. Not the real library.
 */
package com.jd.smart.jdlink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.List;

@DoNotInstrument
@Implements(value = JDConfig.class, isInAndroidSdk = false)
public class ShadowJDConfig {

    /** One init .. release. */
    public static final class Session {
        public final long handle;
        public final int port;
        public final int autoQuit;
        public volatile int loops;
        public volatile boolean released;
        public volatile String ssid;
        public volatile int ssidLen;
        public volatile String pwd;
        public volatile int pwdLen;
        public volatile String privateData;
        public volatile int privateDataLen;
        public volatile byte[] bssid;

        Session(long handle, int port, int autoQuit) {
            this.handle = handle;
            this.port = port;
            this.autoQuit = autoQuit;
        }
    }

    /** Time one loop turn takes here. */
    static final long LOOP_MILLIS = 20;

    private static final List<Session> sessions = new ArrayList<>();
    /** Handles are never reused, so a handle left from an earlier test finds nothing. */
    private static long lastHandle;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String getVersion() {
        return "JDConfig stand-in 1.0";
    }

    @Implementation
    protected long init(int port, int autoQuit) {
        synchronized (ShadowJDConfig.class) {
            Session session = new Session(++lastHandle, port, autoQuit);
            sessions.add(session);
            return session.handle;
        }
    }

    @Implementation
    protected void release(long instance) {
        Session session = find(instance);
        if (session != null) {
            session.released = true;
        }
    }

    @Implementation
    protected void loop(long instance) {
        Session session = find(instance);
        if (session != null && !session.released) {
            session.loops++;
        }
        try {
            Thread.sleep(LOOP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected void startWifiConfig(long instance, String ssid, int ssidCoding, String pswd, int pswdCoding,
                                   String privateData, int privateDataCoding, byte[] bssid) {
        Session session = find(instance);
        if (session == null || session.released) {
            return;
        }
        session.ssid = ssid;
        session.ssidLen = ssidCoding;
        session.pwd = pswd;
        session.pwdLen = pswdCoding;
        session.privateData = privateData;
        session.privateDataLen = privateDataCoding;
        session.bssid = bssid == null ? null : bssid.clone();
    }

    private static synchronized Session find(long handle) {
        for (Session session : sessions) {
            if (session.handle == handle) {
                return session;
            }
        }
        return null;
    }

    /** The sessions opened so far, oldest first. */
    public static synchronized List<Session> sessions() {
        return new ArrayList<>(sessions);
    }

    public static synchronized void reset() {
        sessions.clear();
    }
}
