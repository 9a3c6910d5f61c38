/*
 * Tests the H5 bridge of DeviceControlManager. openPage loads a device's detail and binds a
 * Robolectric WebView, and page() fetches the JavaScript interface the bridge registered on it.
 * ask() sends a message as the page script would and parses the script the bridge evaluates in
 * reply. Page requests are served by the CloudStub that Reply.startValidated returns, so the
 * answers are compared with that stub's device map. Messages sent with an empty callback id are
 * used for commands that only reach the listener.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import static com.jd.smartcloudmobilesdk.devicecontrol.DeviceControlManagerTest.addDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.jd.smartcloudmobilesdk.devicecontrol.model.Result;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlJsBridgeTest {

    /** What the page's listener was told, as "method:argument". */
    final List<String> told = new CopyOnWriteArrayList<>();
    WebView webView;
    /**
     * Counter that gives each ask its own callback id.
     */
    private int calls;

    DeviceControlManager.OnDeviceControlListener listener() {
        // A dynamic proxy implements every listener method the same way: it records the method
        // name and first argument, or an empty string when there are none, then returns null.
        return (DeviceControlManager.OnDeviceControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceControlManager.OnDeviceControlListener.class}, (proxy, method, args) -> {
                    told.add(method.getName() + ":" + (args == null ? "" : args[0]));
                    return null;
                });
    }

    /** Loads the device's detail and opens its H5 page, as the control page of an app does. */
    DeviceControlManager openPage(Activity activity, String feedId) throws Exception {
        DeviceControlManager manager = new DeviceControlManager(activity, feedId);
        DeviceControlManagerTest.Loads loads = new DeviceControlManagerTest.Loads();
        // The detail is loaded and awaited before initH5Data. The page URL asserted later contains
        // the product UUID "P" + feed id taken from that detail.
        manager.getDeviceInfo(feedId, loads);
        loads.await();
        // A fresh WebView for each page; page() and the asks read this field.
        webView = new WebView(activity);
        manager.initH5Data(webView, listener());
        return manager;
    }

    /** Sends a message as the page's script does and returns the answer the page gets. */
    JSONObject ask(String type, Object data) throws Exception {
        return ask(new JSONObject().put("type", type).put("data", data));
    }

    JSONObject ask(JSONObject message) throws Exception {
        // Ids cb_1, cb_2, and so on keep each answer distinct from the previous one in the last
        // evaluated script.
        String id = "cb_" + (++calls);
        page().send(message.toString(), id);
        // The bridge answers by evaluating JavaScript. Polling for the quoted id waits for this
        // message's answer and not an earlier one.
        Reply.waitUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"" + id + "\""));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The text between the first '(' and the last ')' is a JSON object whose responseData is
        // itself a JSON string, so it is parsed twice.
        return new JSONObject(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getString("responseData"));
    }

    WebViewJavascriptBridge.JavascriptInterfaceImpl page() {
        // Cast to the bridge's interface type so the test can call send and showToast directly.
        return (WebViewJavascriptBridge.JavascriptInterfaceImpl) shadowOf(webView).getJavascriptInterface("WVJBInterface");
    }

    @Test
    public void pageMessagesReachTheCloudAndTheListener() throws Exception {
        CloudStub cloud = Reply.startValidated();
        String hub = addDevice(cloud, "Hub", null);
        // The sensor is a sub-device of the hub, and the hub gets a key k1 for the alias calls
        // later on.
        String sensor = addDevice(cloud, "Sensor", hub);
        cloud.devices.get(hub).put("keys", new JSONArray().put(new JSONObject().put("key_id", "k1")));
        openPage(Robolectric.buildActivity(Activity.class).setup().get(), hub);
        assertEquals(cloud.baseUrl + "/h5/P" + hub + "/index.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the page tells the listener only configActionBar, with a null argument.
        assertEquals("[configActionBar:null]", told.toString());

        JSONArray command = new JSONArray().put(new JSONObject().put("stream_id", "power").put("current_value", "1"));
        // controlDevice writes the stream value into the cloud's state, and the next snapshot
        // reads it back.
        assertEquals(0, ask("controlDevice", command).getInt("status"));
        assertEquals("1", cloud.devices.get(hub).getJSONObject("state").getString("power"));
        assertEquals("1", ask("getSnapshot", "").getJSONObject("result").getJSONArray("streams")
                .getJSONObject(0).getString("current_value"));
        // a pull mode in the data keeps the page's own device
        assertEquals(hub, ask("getSnapshot", new JSONObject().put("pullMode", 1)).getJSONObject("result").getString("feed_id"));
        // the snapshot's values went into the cached detail the page starts from
        assertEquals("1", ask("initDeviceData", "").getJSONArray("streams").getJSONObject(0).getString("current_value"));

        // Without data, getDeviceProperty answers for the page's own device. A feed_id in the data
        // selects another device, here the sub-device, which is not a master.
        assertEquals("Hub", ask("getDeviceProperty", "").getJSONObject("result").getString("device_name"));
        JSONObject other = ask("getDeviceProperty", new JSONObject().put("feed_id", sensor)).getJSONObject("result");
        assertEquals(0, other.getInt("is_master"));
        assertEquals(sensor, other.getString("feed_id"));
        // a detail without a product still answers with the device
        Result bare = new Gson().fromJson("{\"device\":{\"feed_id\":\"7\",\"device_name\":\"Plug\"}}", Result.class);
        assertEquals("Plug", new JSONObject(new DeviceControlJsBridge().buildDeviceResult(bare))
                .getJSONObject("result").getString("device_name"));
        assertEquals(sensor, ask("getSubDevicesProperty", "").getJSONArray("result").getJSONObject(0).getString("feed_id"));
        assertEquals("1", ask("isOnline", "").getJSONObject("result").getString("status"));
        // A post with a url is routed to that cloud service; the history answer lists streams,
        // here power.
        assertEquals("power", ask(new JSONObject().put("type", "post")
                .put("data", new JSONObject()).put("url", "/c/service/getDeviceHistoryData")).getJSONArray("result")
                .getJSONObject(0).getString("stream_id"));
        // A get with a full URL returns the response body as a string in data, which is parsed
        // once more below.
        String wifiHistory = ask(new JSONObject().put("type", "get")
                .put("url", cloud.baseUrl + "/c/service/getWifiHistory?feed_id=" + hub)).getString("data");
        assertEquals(0, new JSONObject(wifiHistory).getInt("status"));
        // The alias is stored in the cloud and read back through getKeyUsers.
        ask("writeAliasOfKey", new JSONObject().put("key_id", "k1").put("alias", "Mom"));
        assertEquals("Mom", ask("getKeyUsers", null).getJSONArray("result").getJSONObject(0).getString("alias"));

        told.clear();
        // With empty callback ids these messages only drive the listener, and told keeps the order
        // in which they were sent.
        page().send("{\"type\":\"setNavigationBarTitle\",\"data\":\"Hub\"}", "");
        page().send("{\"type\":\"config\",\"data\":{\"showOnline\":true}}", "");
        page().send("{\"type\":\"open\",\"url\":\"https://example.org/help\"}", "");
        page().send("{\"type\":\"closeWindow\"}", "");
        // showToast is called on the interface directly, not through send.
        page().showToast("saved");
        assertEquals("[setNavigationBarTitle:Hub, config:{\"showOnline\":true}, openUrl:https://example.org/help,"
                + " finish:, toast:saved]", told.toString());
        // the page's config sets the status it is answered ("0" when the page shows online)
        assertEquals("0", ask("isOnline", "").getJSONObject("result").getString("status"));
    }

    @Test
    public void aFailedCloudCallAnswersThePageWithTheNetworkError() throws Exception {
        CloudStub cloud = Reply.startValidated();
        String lamp = addDevice(cloud, "Lamp", null);
        openPage(Robolectric.buildActivity(Activity.class).setup().get(), lamp);
        // Removing the device after the page has opened makes the next control call fail in the
        // cloud.
        cloud.devices.remove(lamp);
        // the stand-in answers an error status: the page gets it as is
        assertEquals(404, ask("controlDevice", new JSONArray()).getJSONObject("error").getInt("errorCode"));
        // no route: the request fails and the page gets the fixed network error
        assertEquals(-100, ask(new JSONObject().put("type", "post")
                .put("data", new JSONObject()).put("url", "/c/service/noSuchService")).getInt("status"));
    }
}
