/*
 * Stand-in for the vendor's native library libJDLinklib.so behind com.jd.smart.jdlink.JDLink: a Robolectric shadow
 * that skips System.loadLibrary. joylink2_cmd_exec is answered by SimulatedLan after a short round trip (see its
 * header for how a test fills it); joylink2_onestep_config records what it is sent (each send takes a short while,
 * as a burst on the air does); the log switch is recorded. Not the real library.
 */
package com.jd.smart.jdlink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@DoNotInstrument
@Implements(value = JDLink.class, isInAndroidSdk = false)
public class ShadowJDLink {

    /** Time one one-step send takes here. */
    static final long SEND_MILLIS = 20;
    /** Time one command to the devices takes here (a round trip on the LAN). */
    static final long COMMAND_MILLIS = 30;

    /** The distinct payloads sent through joylink2_onestep_config, in order (a repeat of the last one is counted only). */
    private static final List<byte[]> onestepPayloads = new ArrayList<>();
    private static int onestepSends;
    private static int logSwitch;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String joylink2_get_version() {
        return "JDLink stand-in 1.0";
    }

    @Implementation
    protected int joylink2_onestep_config(byte[] msgBuffer, int buffLen) {
        byte[] payload = Arrays.copyOf(msgBuffer, Math.min(buffLen, msgBuffer.length));
        synchronized (ShadowJDLink.class) {
            onestepSends++;
            if (onestepPayloads.isEmpty() || !Arrays.equals(onestepPayloads.get(onestepPayloads.size() - 1), payload)) {
                onestepPayloads.add(payload);
            }
        }
        try {
            Thread.sleep(SEND_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return payload.length;
    }

    @Implementation
    protected void joylink2_log_switch(int onOff) {
        logSwitch = onOff;
    }

    @Implementation
    protected String joylink2_cmd_exec(String cmd) {
        try {
            Thread.sleep(COMMAND_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return SimulatedLan.exec(cmd);
    }

    public static synchronized List<byte[]> onestepPayloads() {
        return new ArrayList<>(onestepPayloads);
    }

    public static synchronized int onestepSends() {
        return onestepSends;
    }

    public static int logSwitch() {
        return logSwitch;
    }

    /** Clears what was recorded and empties the LAN; a test calls it first. */
    public static synchronized void reset() {
        onestepPayloads.clear();
        onestepSends = 0;
        logSwitch = 0;
        SimulatedLan.reset();
    }
}
