/*
 * Exercises NetManager's request overloads against the stub cloud. These are GET and POST with a
 * parameter map, POST with a raw JSON string, no-body GET and POST, and a file download. It also
 * shows that clearing validation turns each call into a failure, and it checks HttpDns's cache
 * rules and CommonUtil.isSuccess. Each call hands a Reply to the method, then Reply.await runs the
 * main looper until onFinish fires.
 */
package com.jd.smartcloudmobilesdk.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.stub.CloudStub;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.PrefsHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {

    @Test
    public void getPostAndDownloadReachTheCloud() throws Exception {
        // Starts the stub and the SDK with "test-app-key" and validation passed.
        CloudStub cloud = Reply.startValidated();
        Map<String, Object> params = new HashMap<>();
        params.put("name", "j9");
        Reply created = new Reply();
        NetManager.post(ApiPaths.CREATE_SCENE, params, created);
        // The new scene's id is reused by the following detail requests.
        String id = created.await().json().getJSONObject("result").getString("scene_id");

        params.put("scene_id", id);
        Reply detail = new Reply();
        NetManager.get(ApiPaths.GET_SCENE_DETAIL, params, detail);
        assertEquals("j9", detail.await().json().getJSONObject("result").getString("name"));
        Reply raw = new Reply();
        // The body here is a ready-made JSON string rather than a parameter map.
        NetManager.post(ApiPaths.GET_SCENE_DETAIL, "{\"scene_id\":\"" + id + "\"}", raw);
        assertEquals(id, raw.await().json().getJSONObject("result").getString("scene_id"));
        Reply list = new Reply();
        NetManager.get(ApiPaths.GET_SCENE_LIST, list);
        assertTrue(list.await().body.contains(id));
        Reply plain = new Reply();
        NetManager.post(ApiPaths.GET_SCENE_LIST, plain);
        assertTrue(plain.await().body.contains(id));
        // The stub records headers per path, which shows the app key travels in the "appkey"
        // header.
        assertEquals("test-app-key", cloud.lastHeaders.get("/c/service/getSceneList").get("appkey"));

        byte[] manual = "manual v1".getBytes("UTF-8");
        cloud.files.put("manual.txt", manual);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Reply download = new Reply();
        // Takes the full URL, a target directory and a file name; the file lands at dir/m.txt.
        NetManager.downLoad(cloud.baseUrl + "/files/manual.txt", dir.getPath(), "m.txt", download);
        assertEquals("[start, success, finish]", download.await().events.toString());
        assertArrayEquals(manual, Files.readAllBytes(new File(dir, "m.txt").toPath()));
    }

    @Test
    public void withoutValidationTheRefusalReachesTheCaller() throws Exception {
        CloudStub cloud = Reply.startValidated();
        // Validation is cleared after start, so later calls meet the refusal.
        AppManager.getInstance().setValidated(false);
        Reply post = new Reply();
        NetManager.post(ApiPaths.GET_SCENE_LIST, post);
        assertEquals("[start, failure, finish]", post.await().events.toString());
        // The failure body is JSON with status -1.
        assertEquals(-1, post.json().getInt("status"));

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        cloud.files.put("late.txt", new byte[]{1});
        Reply download = new Reply();
        NetManager.downLoad(cloud.baseUrl + "/files/late.txt", dir.getPath(), "late.txt", download);
        assertEquals("[start, failure, finish]", download.await().events.toString());
        // A refused download writes no file.
        assertFalse(new File(dir, "late.txt").exists());
        // The failed calls do not set validation again.
        assertFalse(AppManager.getInstance().isValidated());
    }

    @Test
    public void resolveUrlUsesAFreshAnswerAndRefreshesAnExpiredOne() throws Exception {
        Reply.startValidated();
        Application app = RuntimeEnvironment.getApplication();
        // An entry holds the IP, a ttl and the time it was stored; here it was stored now with ttl
        // 300, so it is still fresh.
        PrefsHelper.putString(app, "http_dns", "gateway.example", new JSONObject().put("ip", "127.0.0.2")
                .put("ttl", 300).put("time", System.currentTimeMillis()).toString());
        // Only the host is swapped, so the path and the query "?q=1" stay.
        assertEquals("http://127.0.0.2/p?q=1", HttpDns.getInstance().resolveUrl("http://gateway.example/p?q=1"));
        // A host with no cached entry comes back unchanged.
        assertEquals("http://other.example/p", HttpDns.getInstance().resolveUrl("http://other.example/p"));
        // A null URL yields an empty string, not null.
        assertEquals("", HttpDns.getInstance().resolveUrl(null));

        // Stored a minute ago with ttl 10, so this entry counts as expired.
        PrefsHelper.putString(app, "http_dns", "gateway.example", new JSONObject().put("ip", "127.0.0.2")
                .put("ttl", 10).put("time", System.currentTimeMillis() - 60000).toString());
        // The expired IP is still used for this call, while a fresh lookup starts in the
        // background.
        assertEquals("http://127.0.0.2/p", HttpDns.getInstance().resolveUrl("http://gateway.example/p"));
        // Waits for the refresh to replace the entry with the stub's answer, 127.0.0.1.
        Reply.waitUntil(() -> PrefsHelper.getString(app, "http_dns", "gateway.example", "").contains("127.0.0.1"));
        assertTrue(PrefsHelper.getString(app, "http_dns", "gateway.example", "").contains("127.0.0.1"));
    }

    @Test
    public void isSuccessNeedsStatusZero() {
        // Only a JSON body with status 0 counts as success; a missing status, non-JSON text and
        // null all count as failure.
        assertTrue(CommonUtil.isSuccess("{\"status\":0,\"result\":{}}"));
        assertFalse(CommonUtil.isSuccess("{\"status\":-1}"));
        assertFalse(CommonUtil.isSuccess("{\"result\":{}}"));
        assertFalse(CommonUtil.isSuccess("not json"));
        assertFalse(CommonUtil.isSuccess(null));
    }
}
