/*
 * Wraps a network response for a page callback: success text and failure text are both put under
 * the "data" member of a new JSON object, and that object's string form goes to the callback if
 * one is present.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import com.jd.smartcloudmobilesdk.net.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class DataResponseCallback extends ResponseCallback {

	final NetworkRequester requester;
	final WVJBResponseCallback callback;
	
	DataResponseCallback(final NetworkRequester requester, 
			final WVJBResponseCallback callback) {
		this.requester = requester;
		this.callback = callback;
	}

	@Override
	public void onSuccess(String content) {
        // A content of "ok", for example, reaches the callback as {"data":"ok"}; if callback is
        // null, the response is dropped.
        JSONObject object = new JSONObject();
        try {
            object.put("data", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

		if (!(callback == null)) {
			callback.callback(object.toString());
		}
	}
	
	@Override
	public void onFailure(String errorMsg) {
        JSONObject object = new JSONObject();
        try {
            object.put("data", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!(callback == null)) {
			callback.callback(object.toString());
		}
	}

}
