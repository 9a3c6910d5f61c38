/*
 * Serializable holder for one signature string, which toJSONObject exports under a key different
 * from the field name.
 */
package com.jd.smartcloudmobilesdk.activate;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudIdt implements Serializable {

    private String device_random_sig;

    public String getDevice_random_sig() {
        return device_random_sig;
    }

    public void setDevice_random_sig(String device_random_sig) {
        this.device_random_sig = device_random_sig;
    }

    /**
     * Puts device_random_sig under the key cloud_sig. A JSONException is caught and printed, so
     * the object is still returned. A null field leaves the key absent, because org.json's put
     * with a null value removes the mapping.
     */
    public JSONObject toJSONObject(){
        JSONObject object = new JSONObject();
        try {
            object.put("cloud_sig",device_random_sig);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return "CloudIdt{" +
                "device_random_sig='" + device_random_sig + '\'' +
                '}';
    }
}
