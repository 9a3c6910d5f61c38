/*
 * Robolectric tests of the live device-state path. DeviceService is driven by intents passed to
 * onStartCommand and talks to a LiveServerStub. A registered receiver routes its broadcasts into
 * DeviceControlManager.handlerReceiver, which updates the WebView page opened through the
 * DeviceControlJsBridgeTest helper. Assertions read the page's last loaded URL and last evaluated
 * script, and ask the page's bridge for isOnline. Two more tests check how readMsg moves the
 * service's seq and how DeviceCacheUtil merges stream values with a cache entry. Work that
 * finishes in the background is awaited with Reply.waitUntil before anything is asserted.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import static com.jd.smartcloudmobilesdk.devicecontrol.DeviceControlManagerTest.addDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jd.smartcloudmobilesdk.authorize.AuthorizeManager;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;
import com.jd.smartcloudmobilesdk.stub.LiveServerStub;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own page and
     * WebView; openPage, ask and webView all come from this helper.
     */
    private final DeviceControlJsBridgeTest page = new DeviceControlJsBridgeTest();

    /**
     * Calls to onReceive reach the page as loaded javascript: URLs, so this is where they show up;
     * the result is null until something is loaded, which is why callers wrap it in
     * String.valueOf.
     */
    private String lastUrl() {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    private String lastScript() {
        // String.valueOf turns a missing script into the text "null", so contains() checks inside
        // waitUntil never meet a null.
        return String.valueOf(shadowOf(page.webView).getLastEvaluatedJavascript());
    }

    /**
     * Builds a MESSAGE_ACTION intent whose "snapshot" extra holds header.code "snapshot",
     * body.feed_id and body.data.result, with a status and a single "power" stream; for example,
     * snapshot("other", "0", "1") reports feed "other" with status 0 and power 1.
     */
    private static Intent snapshot(String feedId, String status, String value) throws Exception {
        JSONObject result = new JSONObject().put("status", status).put("streams",
                new JSONArray().put(new JSONObject().put("stream_id", "power").put("current_value", value)));
        JSONObject body = new JSONObject().put("feed_id", feedId).put("data", new JSONObject().put("result", result));
        return new Intent(DeviceService.MESSAGE_ACTION).putExtra("snapshot", new JSONObject()
                .put("header", new JSONObject().put("code", "snapshot")).put("body", body).toString());
    }

    @Test
    public void liveStateReachesThePageUntilDestroyed() throws Exception {
        CloudStub cloud = Reply.startValidated();
        LiveServerStub live = LiveServerStub.start();
        AuthorizeManager.getInstance().authorize("user", "pin1", "tgt1");
        String id = addDevice(cloud, "Lamp", null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceControlManager manager = page.openPage(activity, id);
        // the app hands the service's broadcasts to the manager
        IntentFilter filter = new IntentFilter(DeviceService.MESSAGE_ACTION);
        filter.addAction(DeviceService.INIT_MSG);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                manager.handlerReceiver(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // create() runs only onCreate, so the test itself calls onStartCommand for each step, in
        // the order the scenario needs.
        ServiceController<DeviceService> controller = Robolectric.buildService(DeviceService.class).create();
        DeviceService service = controller.get();
        service.onStartCommand(new Intent(DeviceService.OPEN_SERVICE), 0, 1);
        // opened again, as a second screen may: the first connection is closed
        service.onStartCommand(new Intent(DeviceService.OPEN_SERVICE), 0, 1);
        // Two "auth" messages show that both opens reached the server, and one open session shows
        // that the earlier connection was closed.
        Reply.waitUntil(() -> Collections.frequency(live.received, "auth") == 2 && live.openSessions() == 1);
        assertEquals(1, live.openSessions());
        // GET_SUB_SNAPSHOT carries the device's feed_id; the page sees the sub_snapshot_resp
        // through an onReceive javascript: URL, which is checked next.
        service.onStartCommand(new Intent(DeviceService.GET_SUB_SNAPSHOT).putExtra("feed_id", id), 0, 2);
        Reply.waitUntil(() -> String.valueOf(lastUrl()).contains("sub_snapshot_resp"));
        // containsAll ignores order and repeats; it only requires that each of the three messages
        // arrived at least once.
        assertTrue(live.received.containsAll(Arrays.asList("auth", "heartbeat", "sub_snapshot")));
        assertTrue(lastUrl().startsWith("javascript:onReceive("));

        // the device goes offline: the push updates the status the page is answered
        cloud.devices.get(id).put("status", "0");
        // The cloud record is changed before the push, and the page's isOnline answer is then
        // expected to report status 0.
        live.push(id);
        Reply.waitUntil(() -> lastScript().contains("onDeviceStateChange"));
        assertEquals("0", page.ask("isOnline", "").getJSONObject("result").getString("status"));

        // destroy asks the activity to start an UNSUB_SNAPSHOT service intent; Robolectric only
        // records it, so the test hands it to the service itself.
        manager.destroy();
        Intent unsubscribe = shadowOf(activity).getNextStartedService();
        assertEquals(DeviceService.UNSUB_SNAPSHOT, unsubscribe.getAction());
        service.onStartCommand(unsubscribe, 0, 3);
        Reply.waitUntil(() -> live.received.contains("unsub_snapshot"));
        assertFalse(service.D_DETAIL);

        // the network is back: the service connects and authenticates again
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports Wi-Fi as connected, so the NETWORK_STATUS intent below finds a
        // network and a third "auth" marks the reconnect.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        service.onStartCommand(new Intent(DeviceService.NETWORK_STATUS), 0, 4);
        Reply.waitUntil(() -> Collections.frequency(live.received, "auth") == 3);
        assertEquals(3, Collections.frequency(live.received, "auth"));
        // Runs onDestroy so the service does not outlive the test.
        controller.destroy();
    }

    @Test
    public void handlerReceiverTakesOnlyItsDeviceAndEscapesTheUrl() throws Exception {
        // No live server is started here; handlerReceiver is called directly with built intents.
        CloudStub cloud = Reply.startValidated();
        String id = addDevice(cloud, "Lamp", null);
        DeviceControlManager manager = page.openPage(Robolectric.buildActivity(Activity.class).setup().get(), id);
        // The URL right after opening is kept so the test can show that messages for another feed
        // load nothing.
        String pageUrl = lastUrl();

        // One snapshot and one INIT_MSG, both for feed "other": the URL stays the same and the
        // device still reads online ("1").
        manager.handlerReceiver(snapshot("other", "0", "1"));
        manager.handlerReceiver(new Intent(DeviceService.INIT_MSG).putExtra("sub_snapshot",
                "{\"body\":{\"feed_id\":\"other\"}}"));
        assertEquals(pageUrl, lastUrl());
        assertEquals("1", page.ask("isOnline", "").getJSONObject("result").getString("status"));

        // "%" would be decoded by the javascript: URL, U+2028 ends a line in older JavaScript
        manager.handlerReceiver(snapshot(id, "0", "50%\u2028"));
        assertTrue(lastUrl().contains("50%25\\u2028"));
        assertTrue(lastScript().contains("onDeviceStateChange"));
        assertEquals("0", page.ask("isOnline", "").getJSONObject("result").getString("status"));

        // not a JSON object: no onReceive, but the page's handler still gets it
        manager.handlerReceiver(new Intent(DeviceService.MESSAGE_ACTION).putExtra("snapshot", "[1]"));
        // The URL still holds the earlier 50%25 call, so no new onReceive URL was loaded.
        assertTrue(lastUrl().contains("50%25"));
        // The raw text reaches the handler as the string field data.
        assertTrue(lastScript().contains("\"data\":\"[1]\""));
    }

    /**
     * Builds a minimal service message; reply("heartbeat_resp", 100) gives
     * {"header":{"code":"heartbeat_resp","seq":100},"body":{}}.
     */
    private static String reply(String code, int seq) {
        return "{\"header\":{\"code\":\"" + code + "\",\"seq\":" + seq + "},\"body\":{}}";
    }

    @Test
    public void readMsgAdvancesTheSeqOnlyOnItsOwnReply() {
        // The service is created but never started, so readMsg is exercised without any socket.
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        // Trace of the expected values: a heartbeat_resp with seq 100 gives 101, an
        // unsub_snapshot_resp with seq 7 gives 100, a message with no header keeps 100, and from
        // 1000 a heartbeat_resp gives 1001 and the next one gives 100 again.
        service.readMsg(reply("heartbeat_resp", 100));
        assertEquals(101, service.seq);
        service.readMsg(reply("unsub_snapshot_resp", 7));
        assertEquals(100, service.seq);
        // a reply without a header is dropped
        service.readMsg("{\"body\":{}}");
        assertEquals(100, service.seq);
        service.seq = 1000;
        service.readMsg(reply("heartbeat_resp", 1000));
        assertEquals(1001, service.seq);
        service.readMsg(reply("heartbeat_resp", 1001));
        assertEquals(100, service.seq);
    }

    @Test
    public void mergeStreamValuesTakesTheNewValuesByStreamId() throws Exception {
        Reply.startValidated();
        // Cache entry "merge" holds stream a with value "0" and stream b with no value.
        DeviceCacheUtil.saveToCache("{\"streams\":[{\"stream_id\":\"a\",\"current_value\":\"0\"},{\"stream_id\":\"b\"}]}", "merge");
        JSONArray fresh = new JSONArray("[{\"stream_id\":\"a\",\"current_value\":\"5\"},{\"stream_id\":\"c\",\"current_value\":\"9\"}]");
        // into the cache: only the cached streams, and only those with a value come back
        JSONArray simple = DeviceCacheUtil.mergeStreamValues(fresh, null, true, "merge");
        // Trace: fresh has a=5 and c=9; c is dropped because it is not cached, and b is dropped
        // because it has no value, so only a=5 comes back.
        assertEquals("[{\"stream_id\":\"a\",\"current_value\":\"5\"}]", simple.toString());
        // The cache file itself keeps b and takes a's new value.
        assertEquals("[{\"stream_id\":\"a\",\"current_value\":\"5\"},{\"stream_id\":\"b\"}]",
                new JSONObject(DeviceCacheUtil.loadFromCache("merge")).getJSONArray("streams").toString());
        // into the values held: the same rule, without the cache
        JSONArray held = DeviceCacheUtil.mergeStreamValues(new JSONArray("[{\"stream_id\":\"a\",\"current_value\":\"6\"}]"),
                simple, false, null);
        // With the cache flag false and no cache name, the held a=5 is replaced by the incoming
        // a=6.
        assertEquals("[{\"stream_id\":\"a\",\"current_value\":\"6\"}]", held.toString());
        // no cache file yet: nothing is merged
        assertNull(DeviceCacheUtil.mergeStreamValues(fresh, null, true, "absent"));
    }
}
