package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ConfigRuleDispatcher {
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
        String config_type = jsonObject.optString("config_type");
        // any failure while building the rule yields null
        try {
            return buildRuleBytes(config_type, ssid, pass, jsonStr);
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        }
        return null;
    }

    private static byte[] buildRuleBytes(String configType, String ssid, String pass, String jsonStr) {
        try {
            String localString = null;
            if ("1002".equals(configType)) {
                String passStr = pass;
                String ssidStr = ssid;
                String ret = "T1=1,T2=20,T3=50,LocalPort=10000,Count=3\r\n";
                String strIp = Long.toHexString(MulticastCryptoUtil.ipToLong("239.118.0.0"));
                int strPort = 10000;
                localString = ret + strIp + ":" + strPort + ",a,20\r\n" + strIp + ":" + strPort + ",a,20\r\n" + strIp + ":" + strPort + ",a,20\r\n" + strIp + ":" + strPort + ",a,20\r\n" + strIp + ":" + strPort + ",a,20\r\n";
                new StringBuilder().append((byte) ssidStr.getBytes().length).append((byte) passStr.getBytes().length).append(ssidStr).append(passStr);
                ArrayList arrayList = new ArrayList();
                arrayList.add(Byte.valueOf((byte) ssidStr.getBytes().length));
                arrayList.add(Byte.valueOf((byte) passStr.getBytes().length));
                byte[] bytes = ssidStr.getBytes();
                for (int i = 0; i < bytes.length; i++) {arrayList.add(Byte.valueOf(bytes[i]));}
                bytes = passStr.getBytes();
                for (int i = 0; i < passStr.getBytes().length; i++) {arrayList.add(Byte.valueOf(bytes[i]));}
                if (((Byte[]) arrayList.toArray(new Byte[arrayList.size()])).length % 2 == 0) {
                    arrayList.add(Byte.valueOf(Byte.parseByte("1")));
                    arrayList.add(Byte.valueOf(Byte.parseByte("0")));
                    arrayList.add(Byte.valueOf(Byte.parseByte("0")));
                    arrayList.add(Byte.valueOf(Byte.parseByte("0")));
                } else {
                    arrayList.add(Byte.valueOf(Byte.parseByte("0")));
                    arrayList.add(Byte.valueOf(Byte.parseByte("1")));
                    arrayList.add(Byte.valueOf(Byte.parseByte("0")));
                    arrayList.add(Byte.valueOf(Byte.parseByte("0")));
                    arrayList.add(Byte.valueOf(Byte.parseByte("0")));
                }
                Byte[] packetBytes = (Byte[]) arrayList.toArray(new Byte[arrayList.size()]);
                for (int i = 0; i < packetBytes.length / 2; i++) {
                    int pairIndex = i * 2;
                    localString = localString + Long.toHexString(MulticastCryptoUtil.ipToLong("239.126." + (packetBytes[pairIndex + 0] & 0xff) + "." + (packetBytes[pairIndex + 1] & 0xff)))
                            + ":" + 10000 + ",0," + (i + 20) + "\r\n";
                }
            }

            if ("1101".equals(configType)) {
                localString = ListFrameEncoder.buildListFrames(ssid, pass);
            }
            if ("1112".equals(configType)) {
                new FrameBuilder(ssid, pass);
                localString = FrameBuilder.buildCommands(ssid, pass);
            }
            if ("1102".equals(configType)) {
                localString = MulticastFrameEncoder.encodeFrames(ssid, pass);
            }
            if ("1103".equals(configType)) {
                localString = MulticastConfigBuilder.buildMulticastConfig(ssid, pass);
            }
            if ("1104".equals(configType)) {
                localString = PlainConfigEncoder.buildPlainFrames(ssid, pass);
            }
            if ("1106".equals(configType)) {
                localString = WifiAltConfigEncoder.buildFromJson(jsonStr);
            }
            if ("1107".equals(configType)) {
                localString = WifiAltConfigEncoder.buildFromJson(jsonStr);
            }
            if ("1110".equals(configType)) {
                localString = WifiJsonParser.parseWifiJson(jsonStr);
            }
            if ("1109".equals(configType)) {
                localString = WifiConfigEncoder.buildFromJson(jsonStr);
            }
            if ("1105".equals(configType)) {
                localString = JsonV1Encoder.buildFromJson(jsonStr);
            }

            if (localString == null) {
                throw new IllegalArgumentException("请更新App后添加此设备");
            }

            return localString.getBytes("utf-8");
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (Exception e) {
            throw new IllegalArgumentException("处理wifi规则失败");
        }
    }
}
