/*
 * Tests SoftAP network config end to end under Robolectric. The shadowed WifiManager plays the
 * phone's radio, scan and connectivity broadcasts are sent by hand, and a SoftApDevice on loopback
 * answers the TCP handshake. setUp registers the home network so that its id can be compared with
 * the last enabled network. Each step that posts to the main looper is followed by idle(), because
 * queued work runs only when the looper is idled. tearDown stops the config on the
 * ConfigNetManager singleton so that its receivers and state do not carry into the next test.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.jd.smart.jdlink.ShadowJDLinkSoftAp;
import com.jd.smart.jdlink.SoftApDevice;
import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;
import com.jd.smartcloudmobilesdk.confignet.ConfigNetManager;
import com.jd.smartcloudmobilesdk.confignet.SoftApModel;
import com.jd.smartcloudmobilesdk.net.Reply;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

/** J18: SoftAP config, with Robolectric's Wi-Fi shadows as the phone's radio and SoftApDevice as the device. */
@RunWith(RobolectricTestRunner.class)
public class WiFiConnectTaskTest {

    /**
     * Product UUID given to SoftApModel and WiFiConfigParam; isTargetSsid accepts an AP only when
     * its SSID carries this UUID after the JYAP prefix.
     */
    private static final String UUID = "SA0001";

    private Application app;
    private ShadowWifiManager radio;
    /**
     * Network id that addNetwork returned for "home". The handshake counts as finished once this
     * id becomes the last enabled network again.
     */
    private int homeId;
    /**
     * Filled by the callback with every device a scan reports; the success test polls it until it
     * is non-empty.
     */
    private final List<WiFiScanDevice> found = new ArrayList<>();
    /**
     * Failures are ignored here; the tests check outcomes through the radio and the device
     * instead.
     */
    private final WiFiConfigCallback callback = new WiFiConfigCallback() {
        @Override
        public void onScanResult(List<WiFiScanDevice> devices) {
            found.addAll(devices);
        }

        @Override
        public void onConfigFailed(String message) {
        }
    };

    @Before
    public void setUp() {
        Reply.startValidated();
        app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        radio = shadowOf(wifi);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration SSIDs are held in double quotes, and the assertion on the device AP's
        // configuration below expects the same form.
        home.SSID = "\"home\"";
        homeId = wifi.addNetwork(home);
    }

    @After
    public void tearDown() {
        ConfigNetManager.getInstance().stopSoftApConfig();
    }

    @Test
    public void softApConfigHandsHomeWifiToTheDeviceThenScansForIt() throws Exception {
        SoftApDevice device = new SoftApDevice(UUID, "AA:BB:CC:00:5A:01");
        device.start();
        try {
            // Of the three access points only the last carries this product's UUID. The other JYAP
            // SSID names product PX9999, so the task has to pick the device's AP and not merely
            // the first JYAP one.
            radio.setScanResults(Arrays.asList(ap("office"), ap("JYAP01000203PX99995A02"), ap(device.getApSsid())));
            ConfigNetManager.getInstance().startSoftApConfig(new SoftApModel("home", "pw-12345678", UUID), callback);
            idle();

            // getLastEnabledNetwork().first is the id of the network the task enabled, which must
            // be the configuration it added for the device's AP.
            int apId = radio.getLastEnabledNetwork().first;
            assertEquals("\"" + device.getApSsid() + "\"", radio.getWifiConfiguration(apId).SSID);

            // The handshake connects to the DHCP gateway address, so setting it to loopback points
            // the handshake at the SoftApDevice started above.
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = 0x0100007F; // 127.0.0.1, low byte first
            radio.setDhcpInfo(dhcp);
            // The handshake starts only after this CONNECTED broadcast for the AP's SSID. It
            // finishes asynchronously, so the test polls with waitUntil instead of relying on
            // idle().
            joined(device.getApSsid());
            // packet read, handshake done: the home network is enabled again
            Reply.waitUntil(() -> radio.getLastEnabledNetwork().first == homeId);
            // The device must have received the home SSID and password within 5000 ms.
            assertTrue(device.awaitConfigured(5000));
            assertEquals("home", device.getSsid());
            assertEquals("pw-12345678", device.getPassword());

            // Rejoining home starts the LAN scan whose result reaches the callback; the MAC comes
            // from the SoftApDevice built above.
            joined("home");
            Reply.waitUntil(() -> !found.isEmpty());
            assertEquals("AA:BB:CC:00:5A:01", found.get(0).getMac());
        } finally {
            device.stop();
        }
    }

    @Test
    public void handshakeFailsWhenTheDeviceClosesOrAnswersAShortFrame() throws Exception {
        // Two bad answers: an empty one, where the device closes after reading, and a frame only
        // four bytes long.
        for (byte[] answer : new byte[][]{{}, {0x4A, 0x59, 0x41, 0x50}}) {
            // Binds the device's TCP port on loopback with a backlog of 1. try-with-resources
            // closes it before the next answer binds the same port again.
            try (ServerSocket device = new ServerSocket(SoftApDevice.TCP_PORT, 1, InetAddress.getLoopbackAddress())) {
                new Thread(() -> {
                    try (Socket socket = device.accept()) {
                        // Reads the request once, up to 512 bytes, so the bad answer follows the
                        // task's request.
                        socket.getInputStream().read(new byte[512]);
                        socket.getOutputStream().write(answer);
                    } catch (IOException ignore) {
                    }
                }).start();
                // doInBackground is called directly on the test thread, so its boolean result can
                // be asserted without an executor.
                HandshakeTask task = new HandshakeTask(JDSmartConfig.getInstance(),
                        ShadowJDLinkSoftAp.makeKey()[1], "127.0.0.1", null);
                assertFalse(task.doInBackground("home", "pw-12345678"));
            }
        }
    }

    @Test
    public void targetSsidIsAJyapApOfTheProduct() {
        WiFiConnectTask task = new WiFiConnectTask();
        task.setConfigParam(new WiFiConfigParam(UUID));

        // Accepted: the JYAP prefix followed by the product UUID, with or without a suffix.
        // Rejected: another product's UUID, a truncated UUID ("SA00"), a lower-case prefix, an
        // unrelated SSID and null.
        assertTrue(task.isTargetSsid("JYAP01000203" + UUID + "5A01"));
        assertTrue(task.isTargetSsid("JYAP01000203" + UUID));
        assertFalse(task.isTargetSsid("JYAP01000203PX99995A01"));
        assertFalse(task.isTargetSsid("JYAP01000203SA00"));
        assertFalse(task.isTargetSsid("jyap01000203" + UUID));
        assertFalse(task.isTargetSsid("home"));
        assertFalse(task.isTargetSsid(null));
    }

    @Test
    public void scanGivesUpAfterTenScansAndStopUnregisters() {
        // Only an unrelated AP is visible, so no scan finds the device.
        radio.setScanResults(Collections.singletonList(ap("office")));
        int[] scans = {0};
        // Counts the SCAN_RESULTS_AVAILABLE_ACTION broadcasts the app receives, which is the
        // number of scans the task triggered.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans[0]++;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        ConfigNetManager.getInstance().startSoftApConfig(new SoftApModel("home", "pw", UUID), callback);
        idle();
        // After ten scans the task gives up without enabling any network.
        assertEquals(10, scans[0]);
        assertNull(radio.getLastEnabledNetwork());

        // the device's access point comes up only after the stop: nothing is joined
        ConfigNetManager.getInstance().stopSoftApConfig();
        // A matching AP and a fresh scan broadcast arrive only after the stop. No network gets
        // enabled because stopSoftApConfig has unregistered the task's receiver.
        radio.setScanResults(Collections.singletonList(ap("JYAP01000203" + UUID + "5A01")));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        assertNull(radio.getLastEnabledNetwork());
    }

    private static ScanResult ap(String ssid) {
        // The BSSID, capabilities, signal level and frequency are the same for every AP; only the
        // SSID varies.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[ESS]", -50, 2437);
    }

    /** The radio's broadcast: the phone is now on the network ssid. */
    private void joined(String ssid) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The extra info carries the SSID in quotes, the same form the config keeps.
        shadowOf(info).setExtraInfo("\"" + ssid + "\"");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Delivers the broadcast to the registered receivers before joined returns.
        idle();
    }

    private static void idle() {
        // Runs the tasks due on the main looper, where broadcasts and the task's posted steps
        // execute.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
