/*
 * Builds a multicast rule from JSON that has a non-empty version and a nested wifi object.
 * parseWifiJson validates the document and takes wifi.ssid and wifi.pass. buildSsidPassConfig then
 * emits 239.x.y.z records on port 28100: five fixed markers, both byte lengths, the SSID bytes,
 * the password bytes and a one-byte checksum. Malformed JSON or a missing wifi object gives an
 * empty string, not an error.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiJsonParser {
    public static String parseWifiJson(String jsonStr) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String version = jsonObject.optString("version");
            // A missing or empty version throws IllegalArgumentException, which propagates to the
            // caller, unlike the JSONException caught below.
            if (version == null || "".equals(version)) {
                jsonObject.optString("ssid");
                jsonObject.optString("pass");
                throw new IllegalArgumentException("该版本软件不支持,请升级到最新版软件!");
            }

            JSONObject wifiObject = jsonObject.optJSONObject("wifi");
            if (wifiObject == null) {
                return result;
            }
            if ("".equals(wifiObject)) {
                return result;
            }

            wifiObject.optString("gateway");
            wifiObject.optString("senderip");
            wifiObject.optString("mask");
            String ssid = wifiObject.optString("ssid");
            wifiObject.optString("bssid");
            String pass = wifiObject.optString("pass");
            wifiObject.optString("encryption");

            return buildSsidPassConfig(ssid, pass);
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    private static String buildSsidPassConfig(String ssid, String pass) {
        String head = "T1=1,T2=1,T3=1,LocalPort=25000,Count=3\r\n";

        // 目标ssid pass
        String dst_ssid = "";
        String dst_pass = "";
        // The checksum starts at both byte lengths plus 10 and then adds each signed SSID and
        // password byte; only its low 8 bits are sent. Example: ssid "a" (97) and pass "b" (98)
        // give 1+1+10+97+98=207.
        int ssid_crc = ssid.getBytes().length + pass.getBytes().length + 10;
        String record = "";
        record += head;

        int packet_num = 0;
        packet_num += 1;
        // The seven header records use indices 1–7. Each data record then puts its running index
        // in the third octet, so SSID bytes start at index 8.
        record += MulticastCryptoUtil.ipToHex(118, 1, 0) + ":28100,0,1\r\n";
        packet_num += 1;
        record += MulticastCryptoUtil.ipToHex(118, 2, 0) + ":28100,0,1\r\n";
        packet_num += 1;
        record += MulticastCryptoUtil.ipToHex(118, 3, 0) + ":28100,0,1\r\n";
        packet_num += 1;
        record += MulticastCryptoUtil.ipToHex(118, 4, 0) + ":28100,0,1\r\n";
        packet_num += 1;
        record += MulticastCryptoUtil.ipToHex(118, 5, 0) + ":28100,0,1\r\n";
        packet_num += 1;
        record += MulticastCryptoUtil.ipToHex(119, 6, ssid.getBytes().length) + ":28100,0,1\r\n";
        packet_num += 1;
        record += MulticastCryptoUtil.ipToHex(119, 7, pass.getBytes().length) + ":28100,0,1\r\n";
        dst_ssid = ssid;
        dst_pass = pass;
        int hex_index = packet_num;
        // ipToHex lifts negative bytes into 0–255, but the checksum adds their signed values. An
        // index above 255 would spill into the second octet.
        for (int i = 0; i < dst_ssid.getBytes().length; i++) {
            packet_num += 1;
            record += MulticastCryptoUtil.ipToHex(120, packet_num, dst_ssid.getBytes()[i]) + ":28100,0,1\r\n";
            ssid_crc += dst_ssid.getBytes()[i];
        }

        // packet_num already equals this value after the SSID loop, and the password records
        // continue the numbering from it.
        packet_num = hex_index + dst_ssid.getBytes().length;
        for (int i = 0; i < dst_pass.getBytes().length; i++) {
            packet_num += 1;
            record += MulticastCryptoUtil.ipToHex(121, packet_num, dst_pass.getBytes()[i]) + ":28100,0,1\r\n";
            ssid_crc += dst_pass.getBytes()[i];
        }

        record += MulticastCryptoUtil.ipToHex(122, packet_num+1, (int) (ssid_crc & 0xff)) + ":28100,0,1\r\n";

        return record;
    }
}
