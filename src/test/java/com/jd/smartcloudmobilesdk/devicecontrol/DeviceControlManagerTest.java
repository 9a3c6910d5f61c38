/*
 * Tests DeviceControlManager against the CloudStub that Reply.startValidated returns. It covers
 * the static calls that list, read, rename and unbind devices, and getDeviceInfo, which reports a
 * cached detail before the cloud's and keeps the cache when the cloud load fails. Loads records
 * each load's events, addDevice seeds the stub's device map, and call turns a callback-style
 * request into its parsed JSON answer.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jd.smartcloudmobilesdk.devicecontrol.model.Result;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlManagerTest {

    private CloudStub cloud;
    Activity activity;

    /** Records what a detail load gives its listener: start, each device name, finish. */
    static class Loads implements DeviceControlManager.OnDeviceDataLoadListener {
        final List<String> events = new ArrayList<>();
        /**
         * The last detail delivered, kept for the checks on its product.
         */
        Result result;

        public void onStart() {
            events.add("start");
        }

        public void onDetailLoad(Result r) {
            result = r;
            // Only the device name is recorded, so a cached detail and a cloud detail can be told
            // apart when their names differ.
            events.add(r.getDevice().getDevice_name());
        }

        public void onFinish() {
            events.add("finish");
        }

        Loads await() throws InterruptedException {
            // Returns once onFinish has been called; onStart alone does not end the wait.
            Reply.waitUntil(() -> events.contains("finish"));
            return this;
        }
    }

    /** A bound device in the cloud stand-in, with one stream value. */
    static String addDevice(CloudStub cloud, String name, String parent) throws Exception {
        // A new id from the stub serves as the feed id and, prefixed with "P", as the product UUID
        // that the page URL and the product check expect.
        String id = cloud.newId();
        JSONObject device = new JSONObject().put("feed_id", id).put("device_name", name).put("status", "1")
                .put("product_uuid", "P" + id).put("state", new JSONObject().put("power", "0"));
        // A parent makes the device a sub-device with main_sub_type 2, which keeps it out of the
        // top-level device list.
        if (parent != null) {
            device.put("parent_feed_id", parent).put("main_sub_type", 2);
        }
        cloud.devices.put(id, device);
        return id;
    }

    /**
     * Hands a new Reply to the request as its callback, waits for the answer and parses the body
     * as JSON.
     */
    private static JSONObject call(Consumer<Reply> request) throws Exception {
        Reply reply = new Reply();
        request.accept(reply);
        return reply.await().json();
    }

    @Before
    public void setUp() {
        cloud = Reply.startValidated();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void staticsManageDevicesInTheCloud() throws Exception {
        String gateway = addDevice(cloud, "Hub", null);
        String sub = addDevice(cloud, "Sensor", gateway);
        // Adds a time task so that the time task query has something to return.
        cloud.devices.get(gateway).put("time_tasks", new org.json.JSONArray().put("07:00 on"));

        String list = call(r -> DeviceControlManager.getDeviceList(r)).getJSONArray("result").toString();
        // Only top-level devices are listed, so the sub-device's id must be absent.
        assertTrue(list.contains(gateway) && !list.contains(sub));
        assertEquals(sub, call(r -> DeviceControlManager.getSubDevices(gateway, r))
                .getJSONArray("result").getJSONObject(0).getString("feed_id"));
        // The snapshot returns the initial power value "0" that addDevice stored.
        assertEquals("0", call(r -> DeviceControlManager.getSnapshotWithFeedId(gateway, r))
                .getJSONObject("result").getJSONArray("streams").getJSONObject(0).getString("current_value"));
        assertEquals("07:00 on", call(r -> DeviceControlManager.getDeviceTimeTaskWithFeedId(gateway, r))
                .getJSONArray("result").getString(0));
        call(r -> DeviceControlManager.editDeviceName("Gateway", gateway, r));
        assertEquals("Gateway", cloud.devices.get(gateway).getString("device_name"));

        call(r -> DeviceControlManager.unbindDevice(gateway, "1", r));
        // After unbindDevice the gateway no longer appears in the list.
        assertFalse(call(r -> DeviceControlManager.getDeviceList(r)).getJSONArray("result").toString().contains(gateway));
    }

    @Test
    public void detailIsLoadedCachedAndRenamed() throws Exception {
        String id = addDevice(cloud, "Lamp", null);
        DeviceControlManager manager = new DeviceControlManager(activity, id);
        Loads first = new Loads();
        manager.getDeviceInfo(id, first);
        assertEquals("[start, Lamp, finish]", first.await().events.toString());
        // The first manager for this feed finds no cache to apply.
        assertFalse(manager.isHasApplyCache());
        // The new name goes only into the cached detail; the cloud still says "Lamp", as the
        // second load shows.
        manager.changeDeviceName("Desk lamp");

        // a new page reads the cache first, then the cloud's detail
        DeviceControlManager again = new DeviceControlManager(activity, id);
        Loads second = new Loads();
        again.getDeviceInfo(id, second);
        assertTrue(again.isHasApplyCache());
        // The cached name is reported first, then the cloud's detail, both between start and
        // finish.
        assertEquals("[start, Desk lamp, Lamp, finish]", second.await().events.toString());
        assertEquals("P" + id, second.result.getProduct().getProduct_uuid());
    }

    @Test
    public void offlineLoadUsesOnlyTheCacheAndAFailedLoadKeepsIt() throws Exception {
        String id = addDevice(cloud, "Fan", null);
        Loads none = new Loads();
        // With false and nothing cached yet, the listener is told start and finish with no detail
        // and no wait, so no await is needed.
        new DeviceControlManager(activity, id).getDeviceInfo(id, false, none);
        assertEquals("[start, finish]", none.events.toString());

        Loads loaded = new Loads();
        new DeviceControlManager(activity, id).getDeviceInfo(id, loaded);
        loaded.await();
        // With the device gone the cloud load fails, yet the detail cached by the load above is
        // still delivered.
        cloud.devices.remove(id);
        Loads cached = new Loads();
        new DeviceControlManager(activity, id).getDeviceInfo(id, cached);
        assertEquals("[start, Fan, finish]", cached.await().events.toString());
    }
}
