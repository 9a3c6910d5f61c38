/*
 * Tests BLE scanning and Wi-Fi provisioning through ConfigNetManager against SimulatedBleDevice
 * peers. The Robolectric phone has Bluetooth on, BLE present, scan and connect permissions granted
 * and BleService bound. Time moves only through the main looper: run idles it and advances the
 * clock, so each multi-step exchange finishes inside one run call. secured and plain differ only
 * in security value (2 and 0) and device MAC, and both offer the home network. The last test
 * checks the TLV frame and 20-byte packet formats the exchange uses.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;
import com.jd.smartcloudmobilesdk.confignet.ConfigNetManager;
import com.jd.smartcloudmobilesdk.confignet.ble.core.BleService;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;
import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;
import com.jd.smartcloudmobilesdk.stub.SimulatedBleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleConfigTest {

    private final ConfigNetManager manager = ConfigNetManager.getInstance();
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Only Wi-Fi status codes are recorded; scan results and failures are ignored.
     */
    private final BleConfigCallback callback = new BleConfigCallback() {
        @Override
        public void onWiFiStatus(String address, int code) {
            statuses.add(code);
        }

        @Override
        public void onScanResult(List<WiFiScanDevice> devices) {
        }

        @Override
        public void onConfigFailed(String message) {
        }
    };
    private SimulatedBleDevice secured;
    private SimulatedBleDevice plain;

    @Before
    public void setUp() {
        CloudStub.start();
        Application app = RuntimeEnvironment.getApplication();
        // The SDK is started and marked validated by hand, after the cloud stub starts.
        Reply.startSdk("ble-test-app-key");
        AppManager.getInstance().setValidated(true);
        // the phone: Bluetooth on, BLE present, permissions granted, BleService bound as the system binds it
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BleService service = Robolectric.setupService(BleService.class);
        // Registers the service's binder for this component, so the manager's bind gets the
        // already created BleService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(null));

        // Arguments are address, product UUID, device MAC, security and version, in the order the
        // scan test reads them back.
        secured = new SimulatedBleDevice("C0:11:22:33:44:01", "P7TQ2B", "A1B2C3D4E5F6", 2, 1)
                .addAccessPoint("home", "secret-1");
        plain = new SimulatedBleDevice("C0:11:22:33:44:02", "P7TQ2B", "A1B2C3D4E5F7", 0, 1)
                .addAccessPoint("home", "secret-1");
    }

    @After
    public void tearDown() {
        // Both stops run so that a connection or scan left by one test does not reach the next.
        manager.stopBleConfig();
        manager.bleStopScan();
    }

    private static void run(long millis) {
        // idle runs the tasks due now, then idleFor advances the clock by millis, running the
        // delayed tasks that fall due.
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts a scan and lets it settle, then has each device advertise and returns the devices the
     * scan reported.
     */
    private List<BleDevice> scan(SimulatedBleDevice... devices) {
        List<BleDevice> found = new ArrayList<>();
        manager.bleStartScan(found::add);
        run(0);
        for (SimulatedBleDevice device : devices) {
            device.advertise();
        }
        run(0);
        return found;
    }

    // J19
    @Test
    public void scanReportsFe70AdvertsOnlyUntilStopped() {
        List<BleDevice> found = new ArrayList<>();
        manager.bleStartScan(found::add);
        run(0);
        secured.advertise();
        // Neither this advert nor the version-2 device below may be reported.
        SimulatedBleDevice.advertise("C0:11:22:33:44:03", new byte[]{2, 1, 6, 3, 3, 0x0F, 0x18}); // battery service
        new SimulatedBleDevice("C0:11:22:33:44:04", "P7TQ2B", "A1B2C3D4E5F8", 0, 2).advertise(); // other chip
        run(0);

        assertEquals(1, found.size());
        BleDevice device = found.get(0);
        assertEquals(secured.address, device.getAddress());
        assertEquals("P7TQ2B", device.getProductUuid());
        assertEquals("A1B2C3D4E5F6", device.getDeviceMac());
        assertEquals(2, device.getSecurity());
        assertEquals(1, device.getVersion());

        manager.bleStopScan();
        // After the stop, a fresh advert is ignored.
        secured.advertise();
        run(0);
        assertEquals(1, found.size());
    }

    // J20
    @Test
    public void singleConfigAgreesKeyWritesWifiAndReportsStatus() {
        BleDevice device = scan(secured).get(0);
        manager.bleSingleConfig("home", "secret-1", device, callback);
        // One second of clock covers key agreement, the Wi-Fi write and the status reply.
        run(1000);

        // A secret on the shared JDSmartConfig shows the key exchange ran.
        assertNotNull(JDSmartConfig.getInstance().testGetSecret());
        assertEquals("home", secured.getJoinedSsid());
        assertEquals(Collections.singletonList(SimulatedBleDevice.WIFI_JOINED), statuses);
        assertFalse(secured.isConnected()); // status 2 ends the BLE session
        // key, Wi-Fi, the status answer, then the request to end the session: each frame written whole
        assertEquals(Arrays.asList(3, 3, 7, 3), secured.getOperations());
    }

    @Test
    public void wrongPasswordReportsFailureAndKeepsSession() {
        BleDevice device = scan(plain).get(0);
        // The device rejects the password. Its WIFI_FAILED status is reported, and unlike the
        // success case the BLE link stays open.
        manager.bleSingleConfig("home", "wrong", device, callback);
        run(1000);

        assertNull(plain.getJoinedSsid());
        assertEquals(Collections.singletonList(SimulatedBleDevice.WIFI_FAILED), statuses);
        assertTrue(plain.isConnected());
    }

    @Test
    public void multiConfigGoesThroughListOneByOne() {
        List<BleDevice> devices = scan(secured, plain);
        assertEquals(2, devices.size());
        // Devices are configured in turn; each is connected exactly once, and the last is left
        // disconnected.
        manager.bleMultiConfig("home", "secret-1", devices, callback);
        run(1000);

        assertEquals("home", secured.getJoinedSsid());
        assertEquals("home", plain.getJoinedSsid());
        assertEquals(1, secured.getConnections());
        assertEquals(1, plain.getConnections());
        assertFalse(plain.isConnected());
    }

    @Test
    public void stopBleConfigClosesConnectionAndClearsQueue() {
        List<BleDevice> devices = scan(secured, plain);
        manager.bleMultiConfig("home", "secret-1", devices, callback);
        // Stopping before any looper run means no connection is ever made and the queue is
        // dropped.
        manager.stopBleConfig();
        run(1000);
        assertEquals(0, secured.getConnections());
        assertEquals(0, plain.getConnections());

        // a later run is not held up by the stopped one
        manager.bleMultiConfig("home", "secret-1", devices, callback);
        run(1000);
        assertEquals("home", plain.getJoinedSsid());
    }

    // the frames and packets the exchange rests on
    @Test
    public void framesSplitIntoPacketsAndParseBack() {
        List<BleTLV> tlvs = Arrays.asList(new BleTLV(0xFEF7, "home-network-5g".getBytes()),
                new BleTLV(0xFEF6, "secret-1".getBytes()));
        byte[] frame = BleTlvUtils.encodeTlvs(tlvs);
        // secCtl, operate type 3, TLV length, TLVs, frame length
        assertEquals(3, frame[1]);
        // Bytes 2 and 3 hold the TLV length, little-endian: the frame length minus its 6 bytes of
        // header and trailer.
        assertEquals(frame.length - 6, BleByteUtils.bytesToInt(Arrays.copyOfRange(frame, 2, 4), ByteOrder.LITTLE_ENDIAN));
        // The last two bytes hold the frame length without themselves.
        assertEquals(frame.length - 2, BleByteUtils.bytesToInt(Arrays.copyOfRange(frame, frame.length - 2, frame.length), ByteOrder.LITTLE_ENDIAN));

        List<byte[]> packets = BleTlvUtils.splitIntoPackets(2, frame);
        // Each 20-byte packet carries a 4-byte header and 16 frame bytes, so the count rounds up:
        // a 40-byte frame gives (40 + 15) / 16 = 3 packets.
        assertEquals((frame.length + 15) / 16, packets.size());
        byte[] joined = new byte[0];
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            assertEquals(20, packet.length);
            // The header holds the packet count, the index, the value given to splitIntoPackets,
            // then 0.
            assertEquals(Arrays.asList((byte) packets.size(), (byte) i, (byte) 2, (byte) 0),
                    Arrays.asList(packet[0], packet[1], packet[2], packet[3]));
            // Payloads are joined back in order, and the last packet's padding stays on the end.
            joined = BleByteUtils.concatBytes(joined, Arrays.copyOfRange(packet, 4, 20));
        }
        // Skipping the frame's 4 leading bytes and passing the TLV length lets the parse ignore
        // the trailer and the padding.
        List<BleTLV> parsed = BleTlvUtils.parseTlvs(frame.length - 6, Arrays.copyOfRange(joined, 4, joined.length));
        assertEquals(2, parsed.size());
        assertEquals(0xFEF6, parsed.get(1).getTag());
        assertEquals("secret-1", new String(parsed.get(1).getValue()));
        // one trailing byte, short of a whole entry, ends the parse
        assertEquals(1, BleTlvUtils.parseTlvs(5, new byte[]{1, 0, 1, (byte) 0xAA, 0}).size());
    }
}
