/*
 * Describes one sub-device found by a gateway scan: its address and port, identifiers, transport
 * and protocol fields, parent MAC, a GatewayDeviceIdt and an original string. Instances are handed
 * to GatewayScanCallback in lists and to GatewayBindCallback and GatewayManager.addSubDevice.
 * Equality depends on the MAC alone, so the MAC is what identifies a device when lists of scan
 * results are searched or compared.
 */
package com.jd.smartcloudmobilesdk.gateway;

import java.io.Serializable;

/**
 * 扫描到的网关子设备信息
 */
public class GatewayScanDevice implements Serializable {
    private int version;// 协议版本
    /**
     * Lists of scan results use equals for contains, indexOf and remove, so those calls find an
     * entry by this value alone. Two results with the same MAC but a different IP or port count as
     * one device.
     */
    private String mac;// 子设备mac地址
    private String ip;// 子设备IP地址
    private int port;// 子设备端口
    private String feedid;// 子设备feedid
    private String productuuid;// 子设备产品ID
    private String devkey;
    private int lancon;
    private int trantype;// 通信方式
    private String CID;
    private String firmwareVersion;// 固件版本
    private String modelCode;// 子设备型号码
    private int state;
    private int devtype;// 子设备类型
    private int protocol;// 子设备协议类型
    private String parentmac;// 父设备mac
    /**
     * GatewayDeviceIdt is itself Serializable, so Java serialization of a scan device carries
     * these values along, and toString embeds its toString.
     */
    private GatewayDeviceIdt d_idt;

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

    public GatewayDeviceIdt getD_idt() {
        return d_idt;
    }

    public void setD_idt(GatewayDeviceIdt d_idt) {
        this.d_idt = d_idt;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    /**
     * Another GatewayScanDevice is equal when its mac string equals this one's, whatever the other
     * fields hold; for example, two scans that both report mac AABB, one with an ip ending .5 and
     * one ending .9, are equal. A null mac on this object makes the call throw
     * NullPointerException, and a null mac on the other object gives false. A null argument or any
     * other type falls back to Object identity, which gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof GatewayScanDevice) {
            GatewayScanDevice subDevice = (GatewayScanDevice) obj;
            return this.mac.equals(subDevice.mac);
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        // Prints every field in declaration order with strings quoted, so an unset string shows as
        // 'null' inside the quotes.
        return "GatewayScanDevice{" +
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
