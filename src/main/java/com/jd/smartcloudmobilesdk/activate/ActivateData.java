/*
 * Serializable bean holding one device's activation fields: an int, six strings and three string
 * lists, each with a getter and setter. No method checks or converts its input; values are stored
 * and returned as given.
 */
package com.jd.smartcloudmobilesdk.activate;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing an instance succeeds only if the actual objects held in the three List fields are
 * serializable themselves, since the fields are typed by the List interface.
 */
public class ActivateData implements Serializable {

    private int lancon;
    private String mac;
    private String opt;
    private String feedid;
    private String accesskey;
    private String localkey;
    private String productuuid;
    /**
     * The list setters store the caller's reference, not a copy, so later changes to that list
     * show through the matching getter.
     */
    private List<String> server;
    private List<String> tcpaes;
    private List<String> joylink_server;

    public int getLancon() {
        return lancon;
    }

    public void setLancon(int lancon) {
        this.lancon = lancon;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }

    public String getFeedid() {
        return feedid;
    }

    public void setFeedid(String feedid) {
        this.feedid = feedid;
    }

    public String getAccesskey() {
        return accesskey;
    }

    public void setAccesskey(String accesskey) {
        this.accesskey = accesskey;
    }

    public String getLocalkey() {
        return localkey;
    }

    public void setLocalkey(String localkey) {
        this.localkey = localkey;
    }

    public String getProductuuid() {
        return productuuid;
    }

    public void setProductuuid(String productuuid) {
        this.productuuid = productuuid;
    }

    public List<String> getServer() {
        return server;
    }

    public void setServer(List<String> server) {
        this.server = server;
    }

    public List<String> getTcpaes() {
        return tcpaes;
    }

    public void setTcpaes(List<String> tcpaes) {
        this.tcpaes = tcpaes;
    }

    public List<String> getJoylink_server() {
        return joylink_server;
    }

    public void setJoylink_server(List<String> joylink_server) {
        this.joylink_server = joylink_server;
    }

    @Override
    public String toString() {
        // Built by string concatenation, so an unset string or list prints as null. String fields
        // are wrapped in single quotes and lists use their own toString, for example server=[a,
        // b]. accesskey and localkey appear in full in the output.
        return "ActivateData{" +
                "lancon=" + lancon +
                ", mac='" + mac + '\'' +
                ", opt='" + opt + '\'' +
                ", feedid='" + feedid + '\'' +
                ", accesskey='" + accesskey + '\'' +
                ", localkey='" + localkey + '\'' +
                ", productuuid='" + productuuid + '\'' +
                ", server=" + server +
                ", tcpaes=" + tcpaes +
                ", joylink_server=" + joylink_server +
                '}';
    }
}
