/*
 * Drives ConfigCallbackWrapper by hand and reads what it passes on to the Reply it wraps: the
 * events in order, the last body, and that body parsed as JSON. A reply with status 0 and a result
 * object reaches Reply with its secret_key removed. A refused reply, and a success without a
 * result, are passed on unchanged.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jd.smartcloudmobilesdk.net.Reply;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigCallbackWrapperTest {

    @Test
    public void onlySuccessfulRepliesLoseTheSecretKey() throws Exception {
        Reply reply = new Reply();
        ConfigCallbackWrapper wrapper = new ConfigCallbackWrapper(reply);
        wrapper.onStart();
        wrapper.onSuccess("{\"status\":0,\"result\":{\"name\":\"Lamp\",\"secret_key\":\"s\"}}");
        JSONObject result = reply.json().getJSONObject("result");
        assertEquals("Lamp", result.getString("name"));
        assertFalse(result.has("secret_key"));

        // With status -1 the body is forwarded verbatim, secret_key included.
        String refused = "{\"status\":-1,\"result\":{\"secret_key\":\"s\"}}";
        wrapper.onSuccess(refused);
        assertEquals(refused, reply.body);
        wrapper.onFailure("offline");
        wrapper.onFinish();
        // Every callback is forwarded in call order, and the body Reply holds is the last one
        // received.
        assertEquals("[start, success, success, failure, finish]", reply.events.toString());
        assertEquals("offline", reply.body);
    }

    @Test
    public void successWithoutAResultIsForwarded() throws Exception {
        Reply reply = new Reply();
        new ConfigCallbackWrapper(reply).onSuccess("{\"status\":0}");
        assertEquals(0, reply.json().getInt("status"));
    }
}
