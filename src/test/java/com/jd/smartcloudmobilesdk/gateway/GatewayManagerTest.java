/*
 * Robolectric tests of GatewayManager's sub-device scan and add flows against SimulatedLan and a
 * CloudStub. SimulatedLan holds the gateway and its sub-devices and can silence, refuse or
 * override individual commands. setUp registers one gateway of product GW0001 in both places, and
 * newGateway builds the GatewayDevice whose sub-device product SU0001 decides which LAN devices a
 * scan reports. The Scan and Bind callbacks record into lists, so assertions compare strings;
 * results are awaited with Reply.waitUntil, and countdown timers advance only when the main Looper
 * is idled. The last tests check how board codes map to bind errors, and check ActiveSucceed.
 */
package com.jd.smartcloudmobilesdk.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jd.smart.jdlink.SimulatedLan;
import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayManagerTest {

    /**
     * The gateway's sub-device product; LAN devices of any other product, such as OT0001, are left
     * out of scan results.
     */
    private static final String SUB = "SU0001";

    private CloudStub cloud;
    private GatewayDevice gateway;
    private String gatewayMac;

    @Before
    public void setUp() throws Exception {
        cloud = Reply.startValidated();
        // SimulatedLan is used through static calls, so it is cleared here to keep devices from
        // earlier tests off the LAN.
        SimulatedLan.reset();
        gatewayMac = mac();
        String feedId = cloud.newId();
        // The gateway's device_id keeps the colons of its MAC, while activatedInCloud stores
        // sub-device ids without them.
        cloud.devices.put(feedId, new JSONObject().put("feed_id", feedId).put("product_uuid", "GW0001")
                .put("device_id", gatewayMac).put("device_name", "Gateway"));
        SimulatedLan.addGateway(gatewayMac, "GW0001", feedId);
        gateway = newGateway(feedId);
    }

    /** J22: the gateway's same-product sub-devices, new, without feed id or known to the cloud, reach onScanResult; 20 s count down. */
    @Test
    public void scanReportsTheGatewaysSubDevicesAndCountsDown() throws Exception {
        // Six sub-devices: fresh, one known to the cloud, one without a feedid, one whose feedid
        // the cloud does not know, one under another gateway, and one of another product; only the
        // first three are expected, in that order.
        String fresh = mac();
        String known = mac();
        SimulatedLan.addSubDevice(gatewayMac, fresh, SUB);
        SimulatedLan.addSubDevice(gatewayMac, known, SUB).put("feedid", activatedInCloud(known));
        String noFeed = mac();
        SimulatedLan.addSubDevice(gatewayMac, noFeed, SUB).remove("feedid");
        SimulatedLan.addSubDevice(gatewayMac, mac(), SUB).put("feedid", "unknown-" + cloud.newId());
        SimulatedLan.addSubDevice(mac(), mac(), SUB);
        SimulatedLan.addSubDevice(gatewayMac, mac(), "OT0001");
        Scan scan = new Scan();

        GatewayManager.getInstance().startScan(gateway, scan);
        Reply.waitUntil(() -> scan.found != null);
        // Twenty one-second steps let the countdown fire once per second until it reaches zero.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        assertEquals("[" + fresh + ", " + known + ", " + noFeed + "]", macs(scan.found));
        // 21 ticks means a first tick at 20000 ms, then one per second down to 0.
        assertEquals(21, scan.ticks.size());
        assertEquals(Long.valueOf(20000), scan.ticks.get(0));
        assertEquals(Long.valueOf(0), scan.ticks.get(20));
        assertStopped();
    }

    @Test
    public void stopScanStopsThePollAndTheCountdown() throws Exception {
        Scan scan = new Scan();
        GatewayManager.getInstance().startScan(gateway, scan);
        // After 3 s four ticks are recorded (20000 plus three); the 30 s idled after stopScan must
        // add none, and no scan result was delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        GatewayManager.getInstance().stopScan();
        int ticks = scan.ticks.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(4, ticks);
        assertEquals(ticks, scan.ticks.size());
        assertNull(scan.found);
        assertStopped();
    }

    /** J24: cmd 6, the cloud's add, cmd 3 and the bind; the sub-device then shows under the gateway (J10). */
    @Test
    public void addsAScannedSubDevice() throws Exception {
        String sub = mac();
        SimulatedLan.addSubDevice(gatewayMac, sub, SUB);
        // the cloud's activation check answers without a result
        cloud.answerNext(ApiPaths.ACTIVE_SUB_DEVICES, "{\"status\":0}");
        GatewayScanDevice found = scanOne();
        // an ordinary gateway, whose sub-device was never set
        gateway.setSubDevice(null);

        Bind bind = add(found);

        // The single event names the scanned MAC, and the feed id on the device must match the one
        // written to it.
        assertEquals("[success " + sub + "]", bind.events.toString());
        String feedId = SimulatedLan.device(sub).getString("feedid");
        assertEquals(feedId, SimulatedLan.written(sub).getString("feedid"));
        // A scanned add leaves protocol 1 on the device, while the QR-code add below leaves 3.
        assertEquals(1, SimulatedLan.device(sub).getInt("protocol"));
        Reply subDevices = new Reply();
        // The cloud's sub-device list for the gateway must then hold exactly this new feed.
        GatewayManager.getSubDevices(gateway.getFeed_id(), subDevices);
        JSONArray list = subDevices.await().json().getJSONArray("result");
        assertEquals(1, list.length());
        assertEquals(feedId, list.getJSONObject(0).getString("feed_id"));
    }

    @Test
    public void productManualOfAProduct() throws Exception {
        String productId = cloud.newId();
        // Products are keyed by product uuid while the manual is requested by product id; the
        // manual_url is then fetched and must mention the product name.
        cloud.products.put(SUB, new JSONObject().put("product_uuid", SUB).put("product_id", productId)
                .put("name", "Door sensor"));
        Reply manual = new Reply();
        GatewayManager.getProductManual(productId, manual);
        JSONObject result = manual.await().json().getJSONObject("result");
        assertEquals("Door sensor", result.getString("product_name"));
        Reply page = new Reply();
        com.jd.smartcloudmobilesdk.net.NetManager.get(result.getString("manual_url"), page);
        assertTrue(page.await().body.contains("Door sensor"));
    }

    /** J23: the QR code's sub-device is added through the gateway that the bind command finds. */
    @Test
    public void addsTheSubDeviceOfAQrCode() throws Exception {
        String sub = mac();
        Map<String, String> params = new HashMap<>();
        params.put("product_uuid", SUB);
        params.put("device_mac", sub);
        Bind bind = new Bind();
        gateway.setSubDevice(null);

        // This overload takes the QR code's product_uuid and device_mac instead of a scanned
        // device.
        GatewayManager.getInstance().addSubDevice(gateway, params, bind);
        Reply.waitUntil(() -> !bind.events.isEmpty());

        assertEquals("[success " + sub + "]", bind.events.toString());
        // The added device records the gateway's MAC as its parent, which shows the bind went
        // through this gateway.
        assertEquals(gatewayMac, SimulatedLan.device(sub).getString("parentmac"));
        assertEquals(3, SimulatedLan.device(sub).getInt("protocol"));
        assertFalse(SimulatedLan.device(sub).getString("feedid").isEmpty());
    }

    @Test
    public void qrCodeWithoutTheGatewayOnTheLanGives201() throws Exception {
        // With the LAN cleared no gateway answers, so the error carries a null sub-device and code
        // 201.
        SimulatedLan.reset();
        Bind bind = new Bind();
        GatewayManager.getInstance().addSubDevice(gateway, new HashMap<String, String>(), bind);
        Reply.waitUntil(() -> !bind.events.isEmpty());
        assertEquals("[error null 201]", bind.events.toString());
        // a bind command that gets no answer
        SimulatedLan.answerNext(2, null);
        Bind silent = new Bind();
        GatewayManager.getInstance().addSubDevice(gateway, new HashMap<String, String>(), silent);
        Reply.waitUntil(() -> !silent.events.isEmpty());
        assertEquals("[error null 201]", silent.events.toString());
    }

    /** The board's answers map to 101..104; a device the cloud already holds (2042) counts as added. */
    @Test
    public void boardAndCloudOutcomes() throws Exception {
        String activated = mac();
        // activated already has a feed on the LAN and in the cloud (101), busy refuses one write
        // (104), and reset is known to the cloud with no feed on the LAN, so it succeeds without
        // anything being written to it.
        SimulatedLan.addSubDevice(gatewayMac, activated, SUB).put("feedid", activatedInCloud(activated));
        String busy = mac();
        SimulatedLan.addSubDevice(gatewayMac, busy, SUB);
        SimulatedLan.refuseWrites(busy, 1);
        String reset = mac();
        SimulatedLan.addSubDevice(gatewayMac, reset, SUB);
        activatedInCloud(reset);
        Map<String, GatewayScanDevice> found = new HashMap<>();
        // Indexed by MAC so each case can be added on its own.
        for (GatewayScanDevice device : scan()) {
            found.put(device.getMac(), device);
        }

        assertEquals("[error " + activated + " 101]", add(found.get(activated)).events.toString());
        assertEquals("[error " + busy + " 104]", add(found.get(busy)).events.toString());
        assertEquals("[success " + reset + "]", add(found.get(reset)).events.toString());
        assertNull(SimulatedLan.written(reset));
        // a gateway code that is not a number, and an activation command that gets no answer
        GatewayScanDevice odd = copy(found.get(busy), mac());
        SimulatedLan.answerNext(6, "{\"code\":\"busy\"}");
        assertEquals("[error " + odd.getMac() + " 202]", add(odd).events.toString());
        SimulatedLan.answerNext(3, null);
        assertEquals("[error " + odd.getMac() + " 202]", add(odd).events.toString());
        // cloud replies without a result: the add fails, the bind is done
        cloud.answerNext(ApiPaths.ADD_SUB_DEVICES, "{\"status\":0}");
        assertEquals("[error " + odd.getMac() + " 202]", add(odd).events.toString());
        GatewayScanDevice unbound = copy(found.get(busy), mac());
        cloud.answerNext(ApiPaths.BIND_SUB_DEVICES, "{\"status\":0}");
        // The cloud's bind reply has no result, yet the add still reports success.
        assertEquals("[success " + unbound.getMac() + "]", add(unbound).events.toString());
        // With the gateway's capacity set to 2, the next add is refused with 103.
        SimulatedLan.device(gatewayMac).put("capacity", 2);
        GatewayScanDevice extra = copy(found.get(busy), mac());
        assertEquals("[error " + extra.getMac() + " 103]", add(extra).events.toString());
    }

    @Test
    public void aRefusedCloudRequestReachesOnFailure() throws Exception {
        SimulatedLan.addSubDevice(gatewayMac, mac(), SUB);
        GatewayScanDevice found = scanOne();
        // Validation is switched off only around this add and restored at once, because AppManager
        // is a singleton whose state later tests would see; exactly one "failure" event is
        // expected.
        AppManager.getInstance().setValidated(false);
        Bind bind = add(found);
        AppManager.getInstance().setValidated(true);
        assertEquals(1, bind.events.size());
        assertTrue(bind.events.get(0).startsWith("failure"));
    }

    @Test
    public void errorMapping() {
        // Codes map pairwise: 1 to 4 become 101 to 104, while 7 and the empty string both become
        // 202.
        String[] codes = {"1", "2", "3", "4", "7", ""};
        String[] mapped = {"101", "102", "103", "104", "202", "202"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(mapped[i], GatewayActivator.toBindError(codes[i]).getError_code());
        }
        ActiveFailed failed = new com.google.gson.Gson().fromJson("{\"error_code\":\"2043\",\"error_msg\":\"m\","
                + "\"feed_id\":\"9\",\"product_name\":\"Lamp\"}", ActiveFailed.class);
        // createBindError copies all four fields of the Gson-built ActiveFailed unchanged.
        GatewayBindError error = GatewayActivator.createBindError(failed);
        assertEquals("2043 m 9 Lamp", error.getError_code() + " " + error.getError_info() + " "
                + error.getFeed_id() + " " + error.getProduct_name());
        // The cast picks the ActiveFailed overload for null, which yields 202.
        assertEquals("202", GatewayActivator.createBindError((ActiveFailed) null).getError_code());
    }

    /** c_idt keeps its cloud_sig however often it is read, and the entry serializes. */
    @Test
    public void activeSucceedKeepsItsSignature() throws Exception {
        ActiveSucceed succeed = new ActiveSucceed();
        succeed.setC_idt(new JSONObject().put("device_random_sig", "sig"));
        // The first read must not change the value: a second read must still turn
        // device_random_sig into cloud_sig.
        succeed.getC_idt();
        assertEquals("{\"cloud_sig\":\"sig\"}", succeed.getC_idt().toString());
        // writeObject throws if the object or anything it holds cannot be serialized, which would
        // fail the test.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(succeed);
    }

    private GatewayDevice newGateway(String feedId) {
        GatewayDevice device = new GatewayDevice();
        device.setFeed_id(feedId);
        device.setDevice_id(gatewayMac);
        device.setDevice_name("Gateway");
        device.setProduct_uuid("GW0001");
        // The sub-device's product uuid is what scans compare LAN devices against.
        GatewaySubDevice subDevice = new GatewaySubDevice();
        subDevice.setProduct_uuid(SUB);
        device.setSubDevice(subDevice);
        return device;
    }

    /**
     * Registers a cloud device of product SUB whose device_id is the MAC without colons, for
     * example AABBCC000005 for AA:BB:CC:00:00:05, and returns its feed id.
     */
    private String activatedInCloud(String mac) throws Exception {
        String feedId = cloud.newId();
        cloud.devices.put(feedId, new JSONObject().put("feed_id", feedId).put("product_uuid", SUB)
                .put("device_id", mac.replace(":", "")));
        return feedId;
    }

    private String mac() {
        // Each cloud.newId gives a new address; for example, id 5 gives AA:BB:CC:00:00:05, since
        // only the low 24 bits of the number are used.
        int n = Integer.parseInt(cloud.newId());
        return String.format("AA:BB:CC:%02X:%02X:%02X", (n >> 16) & 0xff, (n >> 8) & 0xff, n & 0xff);
    }

    private List<GatewayScanDevice> scan() throws Exception {
        Scan scan = new Scan();
        GatewayManager.getInstance().startScan(gateway, scan);
        Reply.waitUntil(() -> scan.found != null);
        // Stops right after the first result, so no poll or countdown carries over into the add
        // that follows.
        GatewayManager.getInstance().stopScan();
        return scan.found;
    }

    private GatewayScanDevice scanOne() throws Exception {
        List<GatewayScanDevice> found = scan();
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Returns once the first callback has been recorded.
     */
    private Bind add(GatewayScanDevice subDevice) throws Exception {
        Bind bind = new Bind();
        GatewayManager.getInstance().addSubDevice(gateway, subDevice, bind);
        Reply.waitUntil(() -> !bind.events.isEmpty());
        return bind;
    }

    /**
     * A Gson round trip gives an independent copy with the same fields, so changing its MAC leaves
     * the scanned device unchanged.
     */
    private static GatewayScanDevice copy(GatewayScanDevice device, String mac) {
        GatewayScanDevice copy = new com.google.gson.Gson().fromJson(new com.google.gson.Gson().toJson(device),
                GatewayScanDevice.class);
        copy.setMac(mac);
        return copy;
    }

    private static void assertStopped() {
        // Reads the finder singleton through its holder: both timers must be cleared and the
        // scanner marked cancelled.
        GatewaySubDeviceFinder finder = GatewaySubDeviceFinder.GatewaySubDeviceFinderHolder.instance;
        assertNull(finder.timeoutTimer);
        assertNull(finder.scanner.timer);
        assertTrue(finder.scanner.cancelled);
    }

    private static String macs(List<GatewayScanDevice> devices) {
        List<String> macs = new ArrayList<>();
        for (GatewayScanDevice device : devices) {
            macs.add(device.getMac());
        }
        return macs.toString();
    }

    static class Scan extends GatewayScanCallback {
        /**
         * volatile so a list set by the callback is seen by the waiting test thread.
         */
        volatile List<GatewayScanDevice> found;
        final List<Long> ticks = new ArrayList<>();

        @Override
        protected void onScanResult(List<GatewayScanDevice> list) {
            found = list;
        }

        @Override
        protected void onTimerTick(long timeoutMillis, long millisLeft) {
            ticks.add(millisLeft);
        }
    }

    static class Bind implements GatewayBindCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(GatewayScanDevice subDevice) {
            events.add("success " + subDevice.getMac());
        }

        @Override
        public void onError(GatewayScanDevice subDevice, GatewayBindError error) {
            // A null sub-device prints as "null", which is what the 201 cases expect.
            events.add("error " + (subDevice == null ? null : subDevice.getMac()) + " " + error.getError_code());
        }

        @Override
        public void onFailure(String error) {
            events.add("failure " + error);
        }
    }
}
