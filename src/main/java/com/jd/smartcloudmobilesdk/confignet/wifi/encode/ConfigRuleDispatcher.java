/*
 * Turns a JSON string with Wi-Fi credentials into the UTF-8 bytes of a text rule for network
 * configuration. buildConfigBytes parses the JSON and reads ssid, pass and config_type. It then
 * passes them to buildRuleBytes, which picks an encoder by matching config_type against fixed
 * codes. One code is encoded inline, and the others go to encoder classes, some of which parse the
 * raw JSON again. The rule is CRLF-terminated lines: a header, then records made of a hex group
 * address, a port and two more fields. Callers see any parse or encoding failure as a null result.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ConfigRuleDispatcher {
    /**
     * Returns null when jsonStr is not a valid JSON object. Missing fields become empty strings
     * through optString, so an absent config_type matches no branch and also ends in null.
     */
    public static byte[] buildConfigBytes(String jsonStr) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (Exception e) {
            return null;
        }
        jsonObject.optString("pro_uuid");
        String ssid = jsonObject.optString("ssid");
        String pass = jsonObject.optString("pass");
        jsonObject.optString("bssid");
        String configType = jsonObject.optString("config_type");
        // any failure while building the rule yields null
        try {
            // IllegalArgumentException from buildRuleBytes is dropped here, including the
            // unknown-type case, so a null result does not tell callers which failure happened.
            return buildRuleBytes(configType, ssid, pass, jsonStr);
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        }
        return null;
    }

    private static byte[] buildRuleBytes(String configType, String ssid, String pass, String jsonStr) {
        try {
            String rule = null;
            if ("1002".equals(configType)) {
                String passStr = pass;
                String ssidStr = ssid;
                String ret = "T1=1,T2=20,T3=50,LocalPort=10000,Count=3\r\n";
                String strIp = Long.toHexString(MulticastCryptoUtil.ipToLong("239.118.0.0"));
                int strPort = 10000;
                rule = ret + strIp + ":" + strPort + ",a,20\r\n" + strIp + ":" + strPort + ",a,20\r\n" + strIp + ":" + strPort + ",a,20\r\n" + strIp + ":" + strPort + ",a,20\r\n" + strIp + ":" + strPort + ",a,20\r\n";
                new StringBuilder().append((byte) ssidStr.getBytes().length).append((byte) passStr.getBytes().length).append(ssidStr).append(passStr);
                ArrayList packetList = new ArrayList();
                // Packet layout is SSID length, password length, SSID bytes, password bytes, all
                // in the default charset. The lengths are cast to byte and read back as 0–255 by
                // the & 0xff below, so a length over 255 keeps only its low 8 bits.
                packetList.add(Byte.valueOf((byte) ssidStr.getBytes().length));
                packetList.add(Byte.valueOf((byte) passStr.getBytes().length));
                byte[] bytes = ssidStr.getBytes();
                for (int i = 0; i < bytes.length; i++) {packetList.add(Byte.valueOf(bytes[i]));}
                bytes = passStr.getBytes();
                for (int i = 0; i < passStr.getBytes().length; i++) {packetList.add(Byte.valueOf(bytes[i]));}
                // Padding makes the total even so the pair loop uses every byte: an even count
                // gets 1,0,0,0 and an odd count gets 0,1,0,0,0. Example: ssid "ab" and pass "123"
                // give 2+2+3=7 bytes, which is odd, so 12 bytes and six pair records.
                if (((Byte[]) packetList.toArray(new Byte[packetList.size()])).length % 2 == 0) {
                    packetList.add(Byte.valueOf(Byte.parseByte("1")));
                    packetList.add(Byte.valueOf(Byte.parseByte("0")));
                    packetList.add(Byte.valueOf(Byte.parseByte("0")));
                    packetList.add(Byte.valueOf(Byte.parseByte("0")));
                } else {
                    packetList.add(Byte.valueOf(Byte.parseByte("0")));
                    packetList.add(Byte.valueOf(Byte.parseByte("1")));
                    packetList.add(Byte.valueOf(Byte.parseByte("0")));
                    packetList.add(Byte.valueOf(Byte.parseByte("0")));
                    packetList.add(Byte.valueOf(Byte.parseByte("0")));
                }
                Byte[] packetBytes = (Byte[]) packetList.toArray(new Byte[packetList.size()]);
                for (int i = 0; i < packetBytes.length / 2; i++) {
                    int pairIndex = i * 2;
                    rule = rule + Long.toHexString(MulticastCryptoUtil.ipToLong("239.126." + (packetBytes[pairIndex + 0] & 0xff) + "." + (packetBytes[pairIndex + 1] & 0xff)))
                            + ":" + 10000 + ",0," + (i + 20) + "\r\n";
                }
            }

            // The codes are distinct, so at most one of these independent checks assigns rule.
            if ("1101".equals(configType)) {
                rule = ListFrameEncoder.buildListFrames(ssid, pass);
            }
            if ("1112".equals(configType)) {
                new FrameBuilder(ssid, pass);
                rule = FrameBuilder.buildCommands(ssid, pass);
            }
            if ("1102".equals(configType)) {
                rule = MulticastFrameEncoder.encodeFrames(ssid, pass);
            }
            if ("1103".equals(configType)) {
                rule = MulticastConfigBuilder.buildMulticastConfig(ssid, pass);
            }
            if ("1104".equals(configType)) {
                rule = PlainConfigEncoder.buildPlainFrames(ssid, pass);
            }
            if ("1106".equals(configType)) {
                rule = WifiAltConfigEncoder.buildFromJson(jsonStr);
            }
            if ("1107".equals(configType)) {
                rule = WifiAltConfigEncoder.buildFromJson(jsonStr);
            }
            if ("1110".equals(configType)) {
                rule = WifiJsonParser.parseWifiJson(jsonStr);
            }
            if ("1109".equals(configType)) {
                rule = WifiConfigEncoder.buildFromJson(jsonStr);
            }
            if ("1105".equals(configType)) {
                rule = JsonV1Encoder.buildFromJson(jsonStr);
            }

            // A config_type that matched nothing leaves rule null and is reported as an
            // IllegalArgumentException with a user-facing message.
            if (rule == null) {
                throw new IllegalArgumentException("请更新App后添加此设备");
            }

            return rule.getBytes("utf-8");
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (Exception e) {
            throw new IllegalArgumentException("处理wifi规则失败");
        }
    }
}
