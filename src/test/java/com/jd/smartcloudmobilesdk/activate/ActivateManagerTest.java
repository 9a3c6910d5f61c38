/*
 * Robolectric tests of ActivateManager.activateBindDevice against the stubbed cloud and a
 * simulated LAN. Each test adds devices to SimulatedLan, scans them through WiFiScanManager, and
 * starts activation. It then waits until the shared callback has recorded one outcome per MAC, and
 * checks the cloud records and what was written to each board.
 */
package com.jd.smartcloudmobilesdk.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jd.smart.jdlink.ShadowJDLink;
import com.jd.smart.jdlink.SimulatedLan;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanManager;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;
import com.jd.smartcloudmobilesdk.utils.HashUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivateManagerTest {

    /** mac → "success", "error" or "failure", with what came with it. */
    private final Map<String, String> outcome = new HashMap<>();
    /**
     * Keyed by MAC, like outcome: a BindResult for success, or the reply or message text for error
     * and failure.
     */
    private final Map<String, Object> detail = new HashMap<>();
    /**
     * Each callback records its kind and payload under the device's MAC. A second callback for the
     * same device overwrites rather than adding to the count.
     */
    private final BindCallback callback = new BindCallback() {
        @Override
        public void onSuccess(WiFiScanDevice device, BindResult result) {
            outcome.put(device.getMac(), "success");
            detail.put(device.getMac(), result);
        }

        @Override
        public void onError(WiFiScanDevice device, String error) {
            outcome.put(device.getMac(), "error");
            detail.put(device.getMac(), error);
        }

        @Override
        public void onFailure(WiFiScanDevice device, String errorMsg) {
            outcome.put(device.getMac(), "failure");
            detail.put(device.getMac(), errorMsg);
        }
    };
    private CloudStub cloud;

    @Before
    public void setUp() throws Exception {
        // Before each test, the cloud stub comes from Reply.startValidated, ShadowJDLink is reset,
        // and product PU0001 is registered with name Lamp, which the tests expect as the bound
        // device name.
        cloud = Reply.startValidated();
        ShadowJDLink.reset();
        cloud.products.put("PU0001", new JSONObject().put("product_uuid", "PU0001").put("name", "Lamp"));
    }

    private static List<WiFiScanDevice> scan() {
        // Scans with a null argument and returns every device currently in SimulatedLan, in the
        // order the tests index them.
        return WiFiScanManager.getInstance().scanDevice(null);
    }

    private void awaitOutcomes(int count) throws InterruptedException {
        // Waits until count distinct MACs have reported. The assert then fails the test if fewer
        // arrived.
        Reply.waitUntil(() -> outcome.size() == count);
        assertEquals(count, outcome.size());
    }

    @Test
    public void newDeviceIsActivatedWrittenAndBound() throws Exception {
        // A new device with no feed id, carrying a d_idt block with t=1 and a signature.
        SimulatedLan.addDevice("AA:00:00:00:04:01", "PU0001")
                .put("d_idt", new JSONObject().put("t", 1).put("d_s", "sig-4"));

        ActivateManager.getInstance().activateBindDevice(scan().get(0), callback);
        awaitOutcomes(1);

        assertEquals("success", outcome.get("AA:00:00:00:04:01"));
        BindResult result = (BindResult) detail.get("AA:00:00:00:04:01");
        JSONObject inCloud = cloud.devices.get(result.getFeedId());
        assertEquals(1, inCloud.getInt("bind_status"));
        // The cloud's device_id is the MAC with its colons removed: "AA:00:00:00:04:01" becomes
        // "AA0000000401".
        assertEquals("AA0000000401", inCloud.getString("device_id"));
        assertEquals("Lamp", result.getDeviceName());
        JSONObject written = SimulatedLan.written("AA:00:00:00:04:01");
        assertEquals(result.getFeedId(), written.getString("feedid"));
        assertEquals(inCloud.getString("access_key"), written.getString("accesskey"));
        // The written localkey must be the lowercase MD5 of the written accesskey, which in turn
        // equals the cloud's access_key.
        assertEquals(HashUtil.hash(written.getString("accesskey")), written.getString("localkey"));
        assertTrue(written.getJSONObject("c_idt").has("cloud_sig"));
        // The board's own feedid is updated, not just the record of the write.
        assertEquals(result.getFeedId(), SimulatedLan.device("AA:00:00:00:04:01").getString("feedid"));
    }

    @Test
    public void knownFeedIdsAreCheckedForBindStatusFirst() throws Exception {
        // 7001 is already bound with a name; 7002 exists in the cloud but is unbound.
        cloud.devices.put("7001", new JSONObject().put("feed_id", "7001").put("bind_status", 1)
                .put("device_name", "Hall lamp").put("access_key", "k1"));
        cloud.devices.put("7002", new JSONObject().put("feed_id", "7002").put("bind_status", 0)
                .put("access_key", "k2"));
        SimulatedLan.addDevice("AA:00:00:00:05:01", "PU0001").put("feedid", "7001");
        SimulatedLan.addDevice("AA:00:00:00:05:02", "PU0001").put("feedid", "7002");

        ActivateManager.getInstance().activateBindDevice(scan(), callback);
        awaitOutcomes(2);

        BindResult bound = (BindResult) detail.get("AA:00:00:00:05:01");
        assertEquals("Hall lamp", bound.getDeviceName());
        assertEquals(1, bound.getBindStatus());
        // A device the cloud already reports as bound gets its name and status from the cloud and
        // has nothing written to it.
        assertNull(SimulatedLan.written("AA:00:00:00:05:01"));
        // unbound: activated again under its feed id, written, bound
        assertEquals("7002", ((BindResult) detail.get("AA:00:00:00:05:02")).getFeedId());
        assertEquals("7002", SimulatedLan.written("AA:00:00:00:05:02").getString("feedid"));
        assertEquals(1, cloud.devices.get("7002").getInt("bind_status"));
    }

    @Test
    public void boardWritesAreRetriedFiveTimesThenItsCodeIsReported() throws Exception {
        SimulatedLan.addDevice("AA:00:00:00:06:01", "PU0001");
        SimulatedLan.addDevice("AA:00:00:00:06:02", "PU0001");
        // Board 06:01 refuses four writes, so the fifth attempt succeeds. Board 06:02 refuses
        // five, so every attempt fails.
        SimulatedLan.refuseWrites("AA:00:00:00:06:01", 4);
        SimulatedLan.refuseWrites("AA:00:00:00:06:02", 5);

        // both boards are written at the same time, each with its own five attempts
        ActivateManager.getInstance().activateBindDevice(scan(), callback);
        awaitOutcomes(2);

        assertEquals("success", outcome.get("AA:00:00:00:06:01"));
        assertEquals("error", outcome.get("AA:00:00:00:06:02"));
        JSONObject error = new JSONObject((String) detail.get("AA:00:00:00:06:02"));
        // The failed board's code, 4, is reported both as status and as errorCode, along with its
        // text "device busy".
        assertEquals(4, error.getInt("status"));
        assertEquals(4, error.getJSONObject("error").getInt("errorCode"));
        assertEquals("device busy", error.getJSONObject("error").getString("errorInfo"));
    }

    @Test
    public void cloudErrorsReachOnErrorAndFailedRequestsOnFailure() throws Exception {
        // PU0404 is not registered in the stub, and the test expects errorCode 404 on onError for
        // it.
        SimulatedLan.addDevice("AA:00:00:00:07:01", "PU0404");
        // a device that names no product: the cloud cannot serve the request
        SimulatedLan.addDevice("AA:00:00:00:07:02", "x").remove("productuuid");

        ActivateManager.getInstance().activateBindDevice(scan(), callback);
        awaitOutcomes(2);

        assertEquals("error", outcome.get("AA:00:00:00:07:01"));
        assertEquals(404, new JSONObject((String) detail.get("AA:00:00:00:07:01")).getJSONObject("error")
                .getInt("errorCode"));
        assertEquals("failure", outcome.get("AA:00:00:00:07:02"));
        // After a cloud error, nothing is written to the board.
        assertNull(SimulatedLan.written("AA:00:00:00:07:01"));
    }

    /** Activation replies with no result or not JSON reach onError; a bind reply with no result is a success. */
    @Test
    public void repliesWithoutAResult() throws Exception {
        SimulatedLan.addDevice("AA:00:00:00:08:01", "PU0001");
        SimulatedLan.addDevice("AA:00:00:00:08:02", "PU0001");
        SimulatedLan.addDevice("AA:00:00:00:08:03", "PU0001");
        List<WiFiScanDevice> devices = scan();

        // answerNext overrides only the next reply to that URL. Each device is started only after
        // the previous outcome, so each override reaches the intended call.
        cloud.answerNext(ApiPaths.ACTIVATE_DEVICE, "{\"status\":0}");
        ActivateManager.getInstance().activateBindDevice(devices.get(0), callback);
        awaitOutcomes(1);
        cloud.answerNext(ApiPaths.ACTIVATE_DEVICE, "Bad Gateway");
        ActivateManager.getInstance().activateBindDevice(devices.get(1), callback);
        awaitOutcomes(2);
        cloud.answerNext(ApiPaths.BIND_DEVICE, "{\"status\":0,\"error\":null}");
        ActivateManager.getInstance().activateBindDevice(devices.get(2), callback);
        awaitOutcomes(3);

        // The raw activation reply is what reaches onError, both for a JSON reply with no result
        // and for a non-JSON body.
        assertEquals("{\"status\":0}", detail.get("AA:00:00:00:08:01"));
        assertEquals("Bad Gateway", detail.get("AA:00:00:00:08:02"));
        assertEquals("success", outcome.get("AA:00:00:00:08:03"));
        assertEquals(SimulatedLan.written("AA:00:00:00:08:03").getString("feedid"),
                ((BindResult) detail.get("AA:00:00:00:08:03")).getFeedId());
        // Once every device has reported, no MAC should remain in DeviceActivator's activatingMacs
        // set.
        assertTrue(DeviceActivator.getInstance().activatingMacs.isEmpty());
    }
}
