/*
 * Runs one scene through SceneManager against the stub cloud: create, rename, read back, list,
 * execute, stop, read its records, delete. Each step goes through Reply.call, which waits for the
 * reply's JSON. A single parameter map is reused, so the scene id and then the record id added
 * along the way go with every later request.
 */
package com.jd.smartcloudmobilesdk.scene;

import static com.jd.smartcloudmobilesdk.net.Reply.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jd.smartcloudmobilesdk.net.Reply;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {

    @Test
    public void sceneLifecycleReachesTheCloud() throws Exception {
        Reply.startValidated();
        Map<String, Object> params = new HashMap<>();
        params.put("name", "home");
        // Reply.call makes the request and blocks until onFinish, returning the parsed body.
        String id = call(r -> SceneManager.createScene(params, r)).getJSONObject("result").getString("scene_id");
        params.put("scene_id", id);
        // Reusing the map with scene_id set turns it into an update of the same scene, now named
        // "away".
        params.put("name", "away");
        call(r -> SceneManager.updateScene(params, r));

        assertEquals("away", call(r -> SceneManager.getSceneDetail(params, r)).getJSONObject("result").getString("name"));
        assertTrue(call(r -> SceneManager.getSceneList(params, r)).getJSONArray("result").toString().contains(id));
        call(r -> SceneManager.executeScene(params, r));
        call(r -> SceneManager.stopScene(params, r));
        // The record list is read after execute and stop; its first entry supplies the record id
        // for the detail request.
        JSONObject first = call(r -> SceneManager.getSceneRecord(params, r)).getJSONArray("result").getJSONObject(0);
        assertEquals(1, first.getInt("status"));
        params.put("record_id", first.getString("record_id"));
        assertEquals(id, call(r -> SceneManager.getSceneRecordDetail(params, r)).getJSONObject("result").getString("scene_id"));

        // deleteScene takes the id directly rather than the map; the list afterwards no longer
        // contains it.
        assertEquals(0, call(r -> SceneManager.deleteScene(id, r)).getInt("status"));
        assertFalse(call(r -> SceneManager.getSceneList(params, r)).getJSONArray("result").toString().contains(id));
    }
}
