/*
 * Serializable bean for an activation response: three strings, three string lists and a nested
 * CloudIdt, each with a getter and setter and all included in toString. Values are stored as
 * given, with no validation.
 */
package com.jd.smartcloudmobilesdk.activate;

import java.io.Serializable;
import java.util.List;

/**
 * 描 述：返回对象
 */

public class ActiveResult implements Serializable {

    private String feed_id;
    private String access_key;
    private String server_time;
    /**
     * The list setters keep the caller's reference, so later changes to that list are visible
     * through these getters.
     */
    private List<String> server_ip;
    private List<String> aes_server_ip;
    private List<String> joylink_server;
    /**
     * CloudIdt implements Serializable too, so this nested object is written along with the rest
     * of the result.
     */
    private CloudIdt c_idt;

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

    public CloudIdt getC_idt() {
        return c_idt;
    }

    public void setC_idt(CloudIdt c_idt) {
        this.c_idt = c_idt;
    }

    @Override
    public String toString() {
        // The nested object prints through CloudIdt.toString, giving for example
        // c_idt=CloudIdt{device_random_sig='x'}, or c_idt=null when unset. Unset strings and lists
        // also print as null.
        return "ActiveResult{" +
                "feed_id='" + feed_id + '\'' +
                ", access_key='" + access_key + '\'' +
                ", server_time='" + server_time + '\'' +
                ", server_ip=" + server_ip +
                ", aes_server_ip=" + aes_server_ip +
                ", joylink_server=" + joylink_server +
                ", c_idt=" + c_idt +
                '}';
    }
}
