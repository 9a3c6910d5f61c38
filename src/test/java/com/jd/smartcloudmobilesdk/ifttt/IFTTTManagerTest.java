/*
 * Walks one IFTTT script through its whole lifecycle against a CloudStub: create, list devices and
 * scripts, start, check status, set the active flag, stop, read logs and remove. Reply.call runs
 * each manager method with a reply and returns its JSON. A single params map is shared by every
 * step: script_id is added after creation and active before scenarioActive. The status goes from 1
 * after start to 0 after stop, and after removal checkStatus answers with error 404.
 */
package com.jd.smartcloudmobilesdk.ifttt;

import static com.jd.smartcloudmobilesdk.net.Reply.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IFTTTManagerTest {

    @Test
    public void scriptLifecycleReachesTheCloud() throws Exception {
        CloudStub cloud = Reply.startValidated();
        // This cloud device is expected to appear in the IFTTT device list below.
        cloud.devices.put("f-j6", new JSONObject().put("feed_id", "f-j6"));
        Map<String, Object> params = new HashMap<>();
        params.put("name", "night light");
        String id = call(r -> IFTTTManager.createScript(params, r)).getJSONObject("result").getString("script_id");
        params.put("script_id", id);

        assertTrue(call(r -> IFTTTManager.getIFTTTDeviceList(params, r)).getJSONArray("result").toString().contains("f-j6"));
        assertTrue(call(r -> IFTTTManager.getIFTTTList(params, r)).getJSONArray("result").toString().contains("night light"));
        call(r -> IFTTTManager.startScript(params, r));
        assertEquals(1, call(r -> IFTTTManager.checkStatus(params, r)).getJSONObject("result").getInt("status"));
        params.put("active", 0);
        call(r -> IFTTTManager.scenarioActive(params, r));
        call(r -> IFTTTManager.stopScript(params, r));
        assertEquals(0, call(r -> IFTTTManager.checkStatus(params, r)).getJSONObject("result").getInt("status"));
        JSONArray log = call(r -> IFTTTManager.getLog(params, r)).getJSONArray("result");
        // The script's log is expected to hold exactly three entries after these steps, while the
        // user's logs hold at least three.
        assertEquals(3, log.length());
        assertTrue(call(r -> IFTTTManager.getUserLogs(params, r)).getJSONArray("result").length() >= 3);
        assertEquals(0, call(r -> IFTTTManager.removeScript(params, r)).getInt("status"));
        assertEquals(404, call(r -> IFTTTManager.checkStatus(params, r)).getJSONObject("error").getInt("errorCode"));
    }
}
