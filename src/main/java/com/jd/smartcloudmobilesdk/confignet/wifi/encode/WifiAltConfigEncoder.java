/*
 * Reads ssid and pass from a JSON string, from the top level when version is empty and from the
 * wifi object otherwise, and renders them as multicast command lines on port 28100. buildAltFrames
 * numbers packets with a running seq: five start packets, two length packets, one packet per SSID
 * and password byte, then a checksum packet. A JSONException, or a version without a wifi object,
 * yields an empty string.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 明码配置替代编码。
 *
 * <p>从 JSON 字符串中解析 ssid 与密码，使用端口 28100 以及 118（起始）、119（长度）、
 * 120（ssid）、121（密码）、122（校验和）命名帧头构建组播帧文本。</p>
 */
public final class WifiAltConfigEncoder {

    public static String buildFromJson(String jsonStr) {
        String ret = "";
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
            String version = json.optString("version");
            String ssid = json.optString("ssid");
            String password = json.optString("pass");
            if (version == null || "".equals(version)) {
                ret = buildAltFrames(ssid, password);
            } else {
                JSONObject wifiJson = json.optJSONObject("wifi");
                if (wifiJson == null || "".equals(wifiJson)) {
                    return ret;
                }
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
                password = wifiJson.optString("pass");
                encryption = wifiJson.optString("encryption");
                ret = buildAltFrames(ssid, password);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static String buildAltFrames(String ssid, String password) {
        String ret = "";
        // The header line names port 25000, while every frame line targets port 28100.
        int seq = 1;
        //发送参数
        ret += "T1=1,T2=1,T3=1,LocalPort=25000,Count=3\r\n";

        //起始帧118，序列号1~5
        ret += MulticastCryptoUtil.ipToHex(118, seq++, 0) + ":28100,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(118, seq++, 0) + ":28100,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(118, seq++, 0) + ":28100,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(118, seq++, 0) + ":28100,0,1\r\n";

        ret += MulticastCryptoUtil.ipToHex(118, seq++, 0) + ":28100,0,1\r\n";

        // Both length packets use header 119 and differ only by seq (6 for the SSID length, 7 for
        // the password length), so their order matters.
        int len = 0;

        //命名帧头，ssid长度
        ret += MulticastCryptoUtil.ipToHex(119, seq++, ssid.getBytes().length) + ":28100,0,1\r\n";

        //命名帧头，密码长度
        ret += MulticastCryptoUtil.ipToHex(119, seq++, password.getBytes().length) + ":28100,0,1\r\n";
        // Unlike the encoders that use headers 101–126, the total starts at zero and adds no frame
        // count or data-type value. For "ab" and "12" it is 2 + 2 + 10 + 195 + 99 = 308, sent as
        // 308 & 0xff = 52.
        len += ssid.getBytes().length + password.getBytes().length + 10;

        //命名数据，循环发包 ssid 0x78
        for (int i = 0; i < ssid.getBytes().length; i++) {
            ret += (MulticastCryptoUtil.ipToHex(120, seq++, ssid.getBytes()[i])) + ":28100,0,1\r\n";
            len += ssid.getBytes()[i];
        }

        //命名数据，循环发包 pswd 0x79
        for (int i = 0; i < password.getBytes().length; i++) {
            ret += (MulticastCryptoUtil.ipToHex(121, seq++, password.getBytes()[i])) + ":28100,0,1\r\n";
            len += password.getBytes()[i];
        }

        //命名数据，最后一包-命名帧头122，校验和
        ret += MulticastCryptoUtil.ipToHex(122, seq, len & 0xff) + ":28100,0,1\r\n";
        return ret;
    }
}
