package com.jd.smartcloudmobilesdk.gateway;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过网关绑定设备成功的返回数据
 */

public class ActiveSucceed implements Serializable {
    private String feed_id;
    private String access_key;
    private String server_time;
    private List<String> server_ip;
    private List<String> aes_server_ip;
    private List<String> joylink_server;
    // JSONObject is not Serializable, so c_idt is left out of Java serialization; it is set from
    // the cloud's reply just before use.
    private transient JSONObject c_idt;

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public String getAccess_key() {
        return access_key;
    }

    public void setAccess_key(String access_key) {
        this.access_key = access_key;
    }

    public String getServer_time() {
        return server_time;
    }

    public void setServer_time(String server_time) {
        this.server_time = server_time;
    }

    public List<String> getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(List<String> server_ip) {
        this.server_ip = server_ip;
    }

    public List<String> getAes_server_ip() {
        return aes_server_ip;
    }

    public void setAes_server_ip(List<String> aes_server_ip) {
        this.aes_server_ip = aes_server_ip;
    }

    public List<String> getJoylink_server() {
        return joylink_server;
    }

    public void setJoylink_server(List<String> joylink_server) {
        this.joylink_server = joylink_server;
    }

    /**
     * The first call edits the held object in place: the value under device_random_sig is copied to
     * cloud_sig and that key is removed, so later calls and readers of c_idt find cloud_sig instead.
     */
    public JSONObject getC_idt() {
        if (c_idt != null && c_idt.has("device_random_sig")) {
            try {
                String cloud_sig = c_idt.optString("device_random_sig");
                c_idt.put("cloud_sig", cloud_sig);
                c_idt.remove("device_random_sig");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null when no c_idt was set.
        return c_idt;
    }

    public void setC_idt(JSONObject c_idt) {
        this.c_idt = c_idt;
    }
}
