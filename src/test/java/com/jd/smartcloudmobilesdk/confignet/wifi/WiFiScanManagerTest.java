/*
 * Tests WiFiScanManager against SimulatedLan, with ShadowJDLink reset before each test. scanDevice
 * is a one-off query filtered by product. startScan repeats a scan and reports to a callback until
 * stopScan is called. tearDown stops the singleton's scan so that a failing test leaves no
 * repeating scan running.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jd.smart.jdlink.ShadowJDLink;
import com.jd.smart.jdlink.SimulatedLan;
import com.jd.smartcloudmobilesdk.net.Reply;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiScanManagerTest {

    @Before
    public void setUp() {
        Reply.startValidated();
        ShadowJDLink.reset();
    }

    @After
    public void tearDown() {
        WiFiScanManager.getInstance().stopScan();
    }

    @Test
    public void scanDeviceReturnsTheProductsDevicesOnce() throws Exception {
        SimulatedLan.addDevice("AA:00:00:00:01:01", "PU0001")
                .put("d_idt", new JSONObject().put("t", 1).put("d_s", "sig-1"));
        SimulatedLan.addDevice("AA:00:00:00:01:02", "PU0002");

        // Only devices whose product matches are returned, each one once, although the LAN holds
        // two devices.
        List<WiFiScanDevice> devices = WiFiScanManager.getInstance().scanDevice("PU0001");

        assertEquals(1, devices.size());
        WiFiScanDevice device = devices.get(0);
        assertEquals("AA:00:00:00:01:01", device.getMac());
        assertEquals("sig-1", device.getD_idt().getD_s());
        // the scan's own random, 32 hex characters, also in the raw record kept for activation
        String appRand = device.getD_idt().getApp_rand();
        assertEquals(32, appRand.length());
        assertEquals(appRand, new JSONObject(device.getOriginal()).getJSONObject("d_idt").getString("app_rand"));
        // no product: every device
        assertEquals(2, WiFiScanManager.getInstance().scanDevice(null).size());
    }

    @Test
    public void startScanReportsEvery3sUntilStopped() throws Exception {
        SimulatedLan.addDevice("AA:00:00:00:02:01", "PU0001");
        Found found = new Found();

        WiFiScanManager.getInstance().startScan("PU0001", found);
        Reply.waitUntil(() -> found.scans.size() == 1);
        // Time of the first report. The second must come more than 2000 ms later, which leaves
        // slack on the 3 s period.
        long first = System.currentTimeMillis();
        // Added between the two reports, so it appears only in the second scan.
        SimulatedLan.addDevice("AA:00:00:00:02:02", "PU0001");
        Reply.waitUntil(() -> found.scans.size() == 2);

        assertTrue(System.currentTimeMillis() - first > 2000);
        assertEquals(Arrays.asList("AA:00:00:00:02:01"), found.macs(0));
        assertEquals(Arrays.asList("AA:00:00:00:02:01", "AA:00:00:00:02:02"), found.macs(1));
        WiFiScanManager.getInstance().stopScan();
        // Waits longer than one 3 s period, then runs anything already posted to the main looper.
        // A report still pending after stopScan would therefore be counted as a third scan.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, found.scans.size());
    }
}
