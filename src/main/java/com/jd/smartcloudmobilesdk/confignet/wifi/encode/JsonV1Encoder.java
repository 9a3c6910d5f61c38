/*
 * Parses a JSON configuration, encrypts the top-level pass with AES under a key derived from
 * mac_id, and renders the SSID and ciphertext as multicast command lines. buildFromJson chooses
 * which SSID to send and delegates to buildFrames. buildFrames emits five start packets, then four
 * metadata packets, then one packet per SSID byte and per ciphertext byte, and finally a byte
 * checksum. It numbers every packet with a running sequence.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON格式V1版本(加密模式)编码器。
 *
 * <p>从 JSON 字符串中解析 {@code version}/{@code ssid}/{@code mac_id}/{@code pass} 字段，
 * 以 "0000" + mac_id 为密钥，使用 AES/CBC/PKCS5Padding 对 pass 加密后构建组播帧文本。</p>
 */
public final class JsonV1Encoder {

    public static String buildFromJson(String jsonStr) {
        String ret = "";
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
            String version = json.optString("version");
            String ssid = json.optString("ssid");
            String mac_id = json.optString("mac_id");
            String password = json.optString("pass");
            // A blank mac_id and any encryption failure are raised as IllegalArgumentException,
            // which the JSONException handler does not catch, so they reach the caller; malformed
            // JSON instead yields an empty string.
            if (null == mac_id || "".equals(mac_id.trim())) throw new IllegalArgumentException("mac_id不能为空");
            byte[] encData;
            try {
                // The key string is "0000" plus mac_id and only its first 16 bytes are used, so
                // only the first 12 mac_id characters affect the key. With PKCS5 padding an 8-byte
                // password encrypts to 16 bytes.
                encData = AesEncryptor.encrypt("0000" + mac_id, password);
            } catch (Exception e) {
                throw new IllegalArgumentException("mac_id加密错误");
            }
            // Without a version the top-level ssid is sent. With one, the ssid comes from the wifi
            // object, while the ciphertext is still built from the top-level pass.
            if (version == null || "".equals(version)) {
                ret = buildFrames(ssid, encData);
            } else {
                JSONObject wifiJson = json.optJSONObject("wifi");
                if (wifiJson == null || "".equals(wifiJson)) return ret;
                String gateway;
                String senderip;
                String mask;
                String bssid;
                String encryption;
                gateway = wifiJson.optString("gateway");
                senderip = wifiJson.optString("senderip");
                mask = wifiJson.optString("mask");
                ssid = wifiJson.optString("ssid");
                bssid = wifiJson.optString("bssid");
                encryption = wifiJson.optString("encryption");
                ret = buildFrames(ssid, encData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static String buildFrames(String ssid, byte[] encData) {
        String ret = "";
        int seq = 1;
        //发送参数
        ret += "T1=1,T2=1,T3=1,LocalPort=25000,Count=3\r\n";

        //第一封包-命令帧头101，序列号1~5
        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(101, seq++, 1) + ":38000,0,1\r\n";

        //第二封包-命令帧头，帧总数大小
        ret += MulticastCryptoUtil.ipToHex(102, seq++, 5 + ssid.getBytes().length + encData.length + 1) + ":38000,0,1\r\n";
        // The checksum total starts at 5 plus the frame count. It then adds 95, both lengths and
        // 10, then every SSID and ciphertext byte as a signed value, and the final packet sends
        // its low 8 bits.
        int len = 5 + (5 + ssid.getBytes().length + encData.length + 1);

        //第三封包-命名帧头，数据类型
        ret += MulticastCryptoUtil.ipToHex(103, seq++, 95) + ":38000,0,1\r\n";
        len += 95;

        //第四封包-命名帧头，ssid长度
        ret += MulticastCryptoUtil.ipToHex(111, seq++, ssid.getBytes().length) + ":38000,0,1\r\n";

        //第五封包-命名帧头，加密后数据长度
        ret += MulticastCryptoUtil.ipToHex(112, seq++, encData.length) + ":38000,0,1\r\n";

        //第六封包-命名帧头，命名数据校验和长度
        ret += MulticastCryptoUtil.ipToHex(113, seq++, 10) + ":38000,0,1\r\n";
        len += ssid.getBytes().length + encData.length + 10;

        //命名数据，循环发包 ssid
        for (int i = 0; i < ssid.getBytes().length; i++) {
            ret += (MulticastCryptoUtil.ipToHex(114, seq++, ssid.getBytes()[i])) + ":38000,0,1\r\n";
            len += ssid.getBytes()[i];
        }

        //命名数据，循环发包 加密后数据
        for (int i = 0; i < encData.length; i++) {
            ret += (MulticastCryptoUtil.ipToHex(115, seq++, encData[i])) + ":38000,0,1\r\n";
            len += encData[i];
        }

        //命名数据，最后一包-命名帧头126，校验和
        ret += MulticastCryptoUtil.ipToHex(126, seq, len & 0xff) + ":38000,0,1\r\n";
        return ret;
    }
}
