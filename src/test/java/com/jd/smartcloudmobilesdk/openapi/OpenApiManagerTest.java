/*
 * Checks that OpenApiManager posts a parameter map, a raw JSON string or no body under the
 * open-API base URL. The scene it creates can be read back by id.
 */
package com.jd.smartcloudmobilesdk.openapi;

import static org.junit.Assert.assertEquals;

import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenApiManagerTest {

    @Test
    public void bodiesArePostedUnderTheOpenApiUrl() throws Exception {
        CloudStub cloud = Reply.startValidated();
        String service = "/c/service/createScene";
        Map<String, Object> params = new HashMap<>();
        params.put("name", "open");

        Reply created = new Reply();
        // The service path is appended to OPEN_API_URL's path, which is the key the stub records
        // the parameters under (see the check below).
        OpenApiManager.post(service, params, created);
        String id = created.await().json().getJSONObject("result").getString("scene_id");
        Reply detail = new Reply();
        OpenApiManager.post("/c/service/getSceneDetail", "{\"scene_id\":\"" + id + "\"}", detail);
        assertEquals("open", detail.await().json().getJSONObject("result").getString("name"));
        assertEquals("open", cloud.lastParams.get(URI.create(ApiPaths.OPEN_API_URL).getPath() + service).getString("name"));

        Reply empty = new Reply();
        // The overload without a body still receives status 0 from the stub.
        OpenApiManager.post("/c/service/getSceneList", empty);
        assertEquals(0, empty.await().json().getInt("status"));
    }
}
