/*
 * Wraps a ResponseCallback and forwards each event to it, skipping the call when the wrapped
 * callback is null. A successful response is rewritten so the secret_key field of its result
 * object never reaches the wrapped callback; any other response is passed through unchanged.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigCallbackWrapper extends ResponseCallback {

    final ResponseCallback callback;

    public ConfigCallbackWrapper(ResponseCallback callback) {
        this.callback = callback;
    }

    public final void onStart() {
        if (callback != null) {
            callback.onStart();
        }
    }

    public final void onSuccess(String result) {
        // Only responses that CommonUtil.isSuccess accepts are rewritten; if parsing or rebuilding
        // throws JSONException, the wrapped callback gets no onSuccess at all.
        if (CommonUtil.isSuccess(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject objResult =
                        jsonObject.optJSONObject("result");
                // 去除secret_key
                if (objResult != null) {
                    objResult.remove("secret_key");
                }
                // Writes the stripped object back under the same key before serialising.
                jsonObject.put("result", objResult);
                if (callback != null) {
                    callback.onSuccess(jsonObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    public final void onFailure(String message) {
        if (callback != null) {
            callback.onFailure(message);
        }
    }

    public final void onFinish() {
        if (callback != null) {
            callback.onFinish();
        }
    }

}
