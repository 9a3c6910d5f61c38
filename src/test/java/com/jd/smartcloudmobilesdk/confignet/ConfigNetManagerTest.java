/*
 * Exercises ConfigNetManager's network-configuration flows against the shadow libraries and the
 * cloud stub. setUp seeds one product with a secret key and two LAN devices of different products,
 * so a scan for PU0001 should find one device. Scans and one-step sends run off the test thread,
 * so the tests poll with Reply.waitUntil. After stopping, the tests sleep in real time while
 * draining the main looper to show nothing more happens. The native one-step flow fetches the
 * product key from the cloud first and only then opens a JDConfig session.
 */
package com.jd.smartcloudmobilesdk.confignet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jd.smart.jdlink.ShadowJDConfig;
import com.jd.smart.jdlink.ShadowJDLink;
import com.jd.smart.jdlink.SimulatedLan;
import com.jd.smartcloudmobilesdk.confignet.wifi.Found;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigNetManagerTest {

    private final ConfigNetManager manager = ConfigNetManager.getInstance();
    private final Found found = new Found();
    private CloudStub cloud;

    @Before
    public void setUp() throws Exception {
        cloud = Reply.startValidated();
        ShadowJDLink.reset();
        ShadowJDConfig.reset();
        cloud.products.put("PU0001", new JSONObject().put("product_uuid", "PU0001").put("name", "Lamp")
                .put("desc", "a lamp").put("secret_key", "k-0001-secret-16"));
        SimulatedLan.addDevice("AA:00:00:00:03:01", "PU0001");
        SimulatedLan.addDevice("AA:00:00:00:03:02", "PU0002");
    }

    @After
    public void tearDown() {
        // The manager is shared, so a scan left running would carry into the next test.
        manager.stopScanConfig();
    }

    /**
     * Sleeps in real time so background threads can act, then runs whatever they posted to the
     * main looper.
     */
    private static void idleFor(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanConfigReportsTheProductsDevicesUntilStopped() throws Exception {
        manager.startScanConfig("PU0001", found);
        Reply.waitUntil(() -> found.scans.size() == 1);
        // Only the PU0001 device is reported; the PU0002 device is filtered out.
        assertEquals(Arrays.asList("AA:00:00:00:03:01"), found.macs(0));

        manager.stopScanConfig();
        // 3.5 s of real time gives a stopped scanner room to report again, yet the count must stay
        // at 1.
        idleFor(3500);
        assertEquals(1, found.scans.size());
    }

    @Test
    public void oneStepCloudSendsTheRuleBytesAndScansUntilStopped() throws Exception {
        // 1101 selects the send rule traced below, and the last argument is null here.
        manager.startOneStepConfigCloud(new OneStepCloudModel("home", "pass1234", "PU0001", 1101, null), found);
        Reply.waitUntil(() -> !found.scans.isEmpty() && ShadowJDLink.onestepSends() >= 3);

        List<byte[]> sent = ShadowJDLink.onestepPayloads();
        // One payload is built, yet waitUntil saw at least three sends, so the same bytes are sent
        // repeatedly.
        assertEquals(1, sent.size());
        String rule = new String(sent.get(0), StandardCharsets.UTF_8);
        // 1101: start 229.10.0.1, length 229.1.0.14 (1 + ssid + 2 + password), then byte i at 229.1.i.b
        assertTrue(rule.startsWith("T1=1,T2=2,T3=5,LocalPort=8080,Count=3\r\ne50a0001:8080,a,40\r\n"));
        assertTrue(rule.contains("e501000e:8080,a,40\r\n"));
        assertTrue(rule.contains("e5010268:8080,0,40\r\n")); // 'h'
        assertEquals(Arrays.asList("AA:00:00:00:03:01"), found.macs(0));

        manager.stopOneStepConfigCloud();
        // A short wait lets a send already under way finish before the count is taken; the count
        // must then not grow over the next 300 ms.
        idleFor(100);
        int sends = ShadowJDLink.onestepSends();
        idleFor(300);
        assertEquals(sends, ShadowJDLink.onestepSends());
    }

    @Test
    public void oneStepCloudWithoutARuleForTheTypeFails101() throws Exception {
        // 1108 has no send rule, so start fails with errorCode 101 before anything is sent.
        manager.startOneStepConfigCloud(new OneStepCloudModel("home", "pass1234", "PU0001", 1108, null), found);
        Reply.waitUntil(() -> !found.failures.isEmpty());

        assertEquals(101, new JSONObject(found.failures.get(0)).getJSONObject("error").getInt("errorCode"));
        assertEquals(0, ShadowJDLink.onestepSends());
    }

    @Test
    public void oneStepNativeHandsSsidPasswordAndKeyToJDConfigUntilStopped() throws Exception {
        manager.startOneStepConfigNative(new OneStepNativeModel("home", "pass1234", "PU0001"), found);
        // The key fetch is asynchronous, so the wait is for a session that has looped at least
        // once.
        Reply.waitUntil(() -> !ShadowJDConfig.sessions().isEmpty() && ShadowJDConfig.sessions().get(0).loops > 0);

        ShadowJDConfig.Session session = ShadowJDConfig.sessions().get(0);
        assertEquals(0, session.port);
        assertEquals(4320, session.autoQuit);
        assertEquals("home", session.ssid);
        // Each string is passed with its length: 4 for home and 16 for the key.
        assertEquals(4, session.ssidLen);
        assertEquals("pass1234", session.pwd);
        assertEquals("k-0001-secret-16", session.privateData);
        assertEquals(16, session.privateDataLen);
        // Only the first 8 bytes of bssid are compared.
        assertArrayEquals(new byte[]{0x23, 0, 0, 0, 5, 0, 0, 0}, Arrays.copyOf(session.bssid, 8));
        assertFalse(session.released);

        manager.stopOneStepConfigNative();
        // stop releases the session at once, so no wait is needed.
        assertTrue(session.released);
    }

    @Test
    public void oneStepNativeStoppedBeforeTheKeyArrivesStartsNothing() throws Exception {
        manager.startOneStepConfigNative(new OneStepNativeModel("home", "pass1234", "PU0001"), found);
        // Stopping right after start, while the key request is still out, must keep its reply from
        // opening a session.
        manager.stopOneStepConfigNative();
        idleFor(500);

        assertTrue(ShadowJDConfig.sessions().isEmpty());
    }

    @Test
    public void oneStepNativeFailsWhenTheKeyCannotBeFetched() throws Exception {
        // The stub has no product PU0404, and its 404 reaches the failure callback as errorCode.
        manager.startOneStepConfigNative(new OneStepNativeModel("home", "pass1234", "PU0404"), found);
        Reply.waitUntil(() -> !found.failures.isEmpty());

        assertEquals(404, new JSONObject(found.failures.get(0)).getJSONObject("error").getInt("errorCode"));
        assertTrue(ShadowJDConfig.sessions().isEmpty());
    }

    @Test
    public void productAndBindingCallsReachTheCloud() throws Exception {
        cloud.devices.put("5001", new JSONObject().put("feed_id", "5001").put("bind_status", 1));

        Reply product = new Reply();
        ConfigNetManager.getProductByProductUUID("PU0001", product);
        JSONObject result = (JSONObject) product.await().result();
        assertEquals("Lamp", result.getString("name"));
        // The stub's product holds secret_key, but the result returned here has none.
        assertFalse(result.has("secret_key"));

        Reply desc = new Reply();
        ConfigNetManager.getProductDesc("PU0001", desc);
        assertEquals("a lamp", ((JSONObject) desc.await().result()).getString("desc"));

        Reply unbind = new Reply();
        ConfigNetManager.unbindDevice("5001", 1, unbind);
        // The status is read from the reply's JSON itself, not from its result.
        assertEquals(0, unbind.await().json().getInt("status"));

        Reply status = new Reply();
        ConfigNetManager.getBindStatus(new JSONArray().put("5001"), status);
        // The device was seeded with bind_status 1; after the unbind the stub reports 0.
        assertEquals(0, ((JSONArray) status.await().result()).getJSONObject(0).getInt("bind_status"));
    }
}
