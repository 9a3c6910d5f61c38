/*
 * Turns the validate response into AppManager's validated flag. A JSON code of 200 sets it true;
 * any other code sets it false, including a missing code, which optInt reads as 0.
 */
package com.jd.smartcloudmobilesdk.authorize;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizeValidateCallback extends ResponseCallback {


    @Override
    public void onSuccess(String jsonBody) {
        try {
            JSONObject json = new JSONObject(jsonBody);
            final int code = json.optInt("code");
            if(code == 200){
                AppManager.getInstance().setValidated(true);
            } else {
                AppManager.getInstance().setValidated(false);
            }

        } catch (JSONException e) {
            // A body that is not valid JSON only prints the trace and leaves the flag unchanged,
            // as does a network failure reaching the empty onFailure.
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String errMsg) {

    }
}
