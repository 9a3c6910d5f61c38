/*
 * Holds a private and a public key as byte arrays behind plain getters and setters. The arrays are
 * stored and returned as given, with no copy.
 */
package com.jd.smart.jdlink.model;

/**
 * 椭圆曲线密钥对，由 JDLinkSoftAp.uEccMakeKey 填充
 */
public class EccKeyInfo {

    /** 私钥 */
    private byte[] prikey;

    /** 公钥 */
    private byte[] pubkey;

    public byte[] getPrikey() {
        return prikey;
    }

    public void setPrikey(byte[] prikey) {
        this.prikey = prikey;
    }

    public byte[] getPubkey() {
        return pubkey;
    }

    public void setPubkey(byte[] pubkey) {
        this.pubkey = pubkey;
    }
}
