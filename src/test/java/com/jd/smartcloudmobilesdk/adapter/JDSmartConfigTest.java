/*
 * Checks that each group of JDSmartConfig calls reaches the native libraries, which Robolectric
 * replaces with ShadowJDLink and ShadowJDConfig, plus a SimulatedLan of fake devices. The four
 * tests cover LAN commands and one-step sends, the Wi-Fi config session lifecycle, the soft-AP key
 * and AES helpers, and the BLE key exchange with its packet sealing. The shadows keep their state
 * statically, so setUp clears both before each test.
 */
package com.jd.smartcloudmobilesdk.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jd.smart.jdlink.ShadowJDConfig;
import com.jd.smart.jdlink.ShadowJDLink;
import com.jd.smart.jdlink.SimulatedLan;
import com.jd.smart.jdlink.model.EccKeyInfo;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JDSmartConfigTest {

    /**
     * The instance from getInstance is kept per test object; setUp resets the shadows, not this
     * object.
     */
    private final JDSmartConfig config = JDSmartConfig.getInstance();

    @Before
    public void setUp() {
        ShadowJDLink.reset();
        ShadowJDConfig.reset();
    }

    @Test
    public void jdLinkCallsReachTheLibrary() throws Exception {
        SimulatedLan.addDevice("AA:00:00:00:08:01", "PU0001");
        assertTrue(config.Version().contains("JDLink"));
        config.LogSwitch(1);
        assertEquals(1, ShadowJDLink.logSwitch());

        // cmd 2 with a product UUID asks the LAN for devices of that product; the reply JSON has
        // code 0 and a device array whose first entry is the SimulatedLan device added above.
        JSONObject answer = new JSONObject(config.CmdExec("{\"cmd\":2,\"productuuid\":\"PU0001\",\"idt\":{}}"));
        assertEquals(0, answer.getInt("code"));
        assertEquals("AA:00:00:00:08:01", answer.getJSONArray("device").getJSONObject(0).getString("mac"));
        // An unrecognised cmd still returns JSON, with code -1, rather than throwing.
        assertEquals(-1, new JSONObject(config.CmdExec("{\"cmd\":99}")).getInt("code"));

        // OneStepConfig returns 3 for this three-byte payload sent with 3, and the shadow records
        // the exact bytes it was handed.
        assertEquals(3, config.OneStepConfig(new byte[]{7, 8, 9}, 3));
        assertArrayEquals(new byte[]{7, 8, 9}, ShadowJDLink.onestepPayloads().get(0));
    }

    @Test
    public void jdConfigCallsReachTheLibrary() {
        assertTrue(config.getVersion().contains("JDConfig"));
        // init returns a handle, and the shadow opens a Session for it. The later loop,
        // startWifiConfig and release calls fill that Session in, in that order.
        long handle = config.init(0, 4320);
        config.loop(handle);
        config.startWifiConfig(handle, "home", 4, "pw", 2, "key", 3, new byte[]{1});
        config.release(handle);

        ShadowJDConfig.Session session = ShadowJDConfig.sessions().get(0);
        assertEquals(handle, session.handle);
        assertEquals(1, session.loops);
        assertEquals("home", session.ssid);
        assertEquals("key", session.privateData);
        assertTrue(session.released);
    }

    @Test
    public void softApCallsReachTheLibrary() {
        EccKeyInfo phone = config.uEccMakeKey(new EccKeyInfo());
        EccKeyInfo device = config.uEccMakeKey(new EccKeyInfo());
        // Each side combines the other's public key with its own private key; both orders must
        // give the same shared secret, which then feeds sessionKey together with 32 random bytes.
        byte[] secret = config.secretKey(device.getPubkey(), phone.getPrikey());
        assertArrayEquals(secret, config.secretKey(phone.getPubkey(), device.getPrikey()));
        byte[] random = config.random32();
        assertEquals(32, random.length);
        byte[] key = config.sessionKey(secret, random);
        assertArrayEquals("ssid".getBytes(), config.aesDecode(config.aesEncode("ssid".getBytes(), key), key));
        // packCRCZoomIN and packCRCZoomOUT must undo each other on a public key.
        assertArrayEquals(phone.getPubkey(), config.packCRCZoomOUT(config.packCRCZoomIN(phone.getPubkey())));
        // CRC-16/MODBUS of "123456789"
        assertEquals((short) 0x4B37, config.packCRC("123456789".getBytes(), 9));
    }

    @Test
    public void bleCallsReachTheLibrary() {
        byte[] packet = new byte[20];
        // Only bytes 2 and 10 are set, giving a recognisable 20-byte packet to compare after
        // encoding.
        packet[2] = 2;
        packet[10] = 42;
        config.initKey("feed", "ecdh");
        // Before any shared secret is agreed, encode hands the packet back unchanged.
        assertArrayEquals(packet, config.encode(packet));
        byte[] own = config.getPublicKey();
        assertEquals(64, own.length);
        assertEquals(-1, config.sharedSecret(new byte[64]));
        // A fresh getPublicKey call comes before the accepted sharedSecret with own, which returns
        // 0 and leaves a 32-byte secret readable through testGetSecret.
        config.getPublicKey();
        assertEquals(0, config.sharedSecret(own));
        assertEquals(32, config.testGetSecret().length);
        // With the secret set, encode changes the bytes and decode restores them.
        byte[] sealed = config.encode(packet);
        assertFalse(Arrays.equals(packet, sealed));
        assertArrayEquals(packet, config.decode(sealed));

        config.setLocalKey("local-key");
        assertArrayEquals(packet, config.decode(config.encode(packet)));
        // After setLocalKey the round trip still holds, but the encoding differs from the one made
        // before, so the local key takes part in it.
        assertFalse(Arrays.equals(sealed, config.encode(packet)));
        // authenticate returns false for the plain Robolectric application.
        assertFalse(config.authenticate(RuntimeEnvironment.getApplication()));
    }
}
