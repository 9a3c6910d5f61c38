/*
 * Describes one device found by a configuration scan: network address, product and key fields,
 * firmware and model, state, type, protocol, parent MAC, a nested DeviceIdt and the raw data it
 * came from. It is Serializable, and its DeviceIdt field is Serializable too, so a whole record
 * can be serialized. Equality and hashing depend on the MAC alone, so two records for the same
 * device compare equal even when their IP, state or other fields differ, and a HashSet keeps one
 * entry per MAC.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import java.io.Serializable;

public class WiFiScanDevice implements Serializable {

    /**
     * 版本
     */
    private int version;

    /**
     * 待配网设备mac地址
     */
    private String mac;

    /**
     * 待配网设备ip
     */
    private String ip;

    /**
     * 待配网设备端口
     */
    private int port;

    /**
     * feedId
     */
    private String feedid;

    /**
     * 产品uuid
     */
    private String productuuid;

    /**
     * 设备密钥
     */
    private String devkey;

    private int lancon;

    private int trantype;

    private String CID;

    /**
     * 固件版本
     */
    private String firmwareVersion;

    /**
     * 型号
     */
    private String modelCode;

    /**
     * 设备状态
     */
    private int state;

    /**
     * 设备类型
     */
    private int devtype;

    /**
     * 通信协议
     */
    private int protocol;

    /**
     * 父设备mac地址
     */
    private String parentmac;

    /**
     * 设备身份标识
     */
    private DeviceIdt d_idt;

    /**
     * 原始数据
     */
    private String original;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFeedid() {
        return feedid;
    }

    public void setFeedid(String feedid) {
        this.feedid = feedid;
    }

    public String getProductuuid() {
        return productuuid;
    }

    public void setProductuuid(String productuuid) {
        this.productuuid = productuuid;
    }

    public String getDevkey() {
        return devkey;
    }

    public void setDevkey(String devkey) {
        this.devkey = devkey;
    }

    public int getLancon() {
        return lancon;
    }

    public void setLancon(int lancon) {
        this.lancon = lancon;
    }

    public int getTrantype() {
        return trantype;
    }

    public void setTrantype(int trantype) {
        this.trantype = trantype;
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(int devtype) {
        this.devtype = devtype;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getParentmac() {
        return parentmac;
    }

    public void setParentmac(String parentmac) {
        this.parentmac = parentmac;
    }

    public DeviceIdt getD_idt() {
        return d_idt;
    }

    public void setD_idt(DeviceIdt d_idt) {
        this.d_idt = d_idt;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    @Override
    public boolean equals(Object obj) {
        // Only mac is compared; null or an object of another type gives false, and ip, port and
        // every other field take no part.
        return obj != null &&
                (obj instanceof WiFiScanDevice) && this.mac.equals(((WiFiScanDevice)obj).mac);
    }

    @Override
    public int hashCode() {
        // Hashes mac alone to stay consistent with equals; a null mac hashes to 0.
        return mac != null ? mac.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Lists every field, with d_idt printed through DeviceIdt.toString and string fields in
        // quotes.
        return "WiFiScanDevice{" +
                "version=" + version +
                ", mac='" + mac + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", feedid='" + feedid + '\'' +
                ", productuuid='" + productuuid + '\'' +
                ", devkey='" + devkey + '\'' +
                ", lancon=" + lancon +
                ", trantype=" + trantype +
                ", CID='" + CID + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", modelCode='" + modelCode + '\'' +
                ", state=" + state +
                ", devtype=" + devtype +
                ", protocol=" + protocol +
                ", parentmac='" + parentmac + '\'' +
                ", d_idt=" + d_idt +
                ", original='" + original + '\'' +
                '}';
    }

}
