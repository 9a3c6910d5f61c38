package com.jd.smartcloudmobilesdk.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jd.smart.jdlink.ShadowJDConfig;
import com.jd.smart.jdlink.ShadowJDLink;
import com.jd.smart.jdlink.SimulatedLan;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JDSmartConfigTest {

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

        JSONObject answer = new JSONObject(config.CmdExec("{\"cmd\":2,\"productuuid\":\"PU0001\",\"idt\":{}}"));
        assertEquals(0, answer.getInt("code"));
        assertEquals("AA:00:00:00:08:01", answer.getJSONArray("device").getJSONObject(0).getString("mac"));
        assertEquals(-1, new JSONObject(config.CmdExec("{\"cmd\":99}")).getInt("code"));

        assertEquals(3, config.OneStepConfig(new byte[]{7, 8, 9}, 3));
        assertArrayEquals(new byte[]{7, 8, 9}, ShadowJDLink.onestepPayloads().get(0));
    }

    @Test
    public void jdConfigCallsReachTheLibrary() {
        assertTrue(config.getVersion().contains("JDConfig"));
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
}
