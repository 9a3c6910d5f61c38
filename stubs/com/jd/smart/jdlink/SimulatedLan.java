/*
 * Stand-in for the devices on the local network that the vendor's native JDLink library (libJDLinklib.so) reaches
 * through joylink2_cmd_exec: one small simulated LAN, filled by a test, that answers the JSON commands as the code
 * sends them. Not the real library. Behind ShadowJDLink.
 *
 * The LAN lives as long as the test JVM's sandbox; a test empties it first. How a test fills it (the add methods
 * return the device record, a JSONObject the test may change further):
 *   SimulatedLan.reset();                                            // or ShadowJDLink.reset(), which clears its records too
 *   SimulatedLan.addDevice("AA:BB:CC:00:00:01", "PU0001");          // a Wi-Fi device waiting for activation (feedid "")
 *   SimulatedLan.addDevice(mac, uuid).put("feedid", "2001");         // a device that already has a feed id
 *   SimulatedLan.addDevice(mac, uuid).put("d_idt", new JSONObject().put("t", 1).put("d_s", "..")); // with an identity
 *   SimulatedLan.addGateway("AA:BB:CC:00:00:10", "GW0001", "3001");  // a gateway (devtype 1) with its feed id
 *   SimulatedLan.addSubDevice("AA:BB:CC:00:00:10", "AA:BB:CC:00:00:11", "SU0001"); // a sub-device (devtype 2) under it
 *   SimulatedLan.refuseWrites(mac, 2);                               // the device answers the next 2 writes (cmd 3) with code 4
 *   SimulatedLan.written(mac);                                       // the activation data the last cmd 3 wrote, or null
 *   SimulatedLan.device(mac);                                        // the device record as the LAN holds it now
 *   SimulatedLan.answerNext(3, null);                                // the next cmd 3 gets this reply (null: none) instead
 *
 * Commands (the reply's "code" is 0 on success; 1 already added, 2 no activation data, 3 gateway full, 4 no answer or
 * busy, the codes GatewayActivator maps):
 *   cmd 2  {"cmd":2,"productuuid":..,"idt":{"app_rand":..}[,"status":..]} -> {"code":0,"device":[every device on the LAN]};
 *          the SDK filters by product itself. A device's d_idt, when it has one, carries the request's app_rand.
 *   cmd 3  {"cmd":3,"device":{"mac":..,..},"data":{"feedid":..,"accesskey":..,..}[,"c_idt":..]} -> writes the data into
 *          that device (its feedid, lancon, state 1) and answers {"code":0,"mac":..,"productuuid":..}.
 *   cmd 6  {"cmd":6,"localkey":..,"device":{gateway, "mac":..},"data":{"mac":..,"protocol":..,"productuuid":..}} -> adds the
 *          sub-device under that gateway and answers {"code":0,"mac":..}; a gateway record's optional "capacity" limits it.
 *          The gateway is the device of that mac, or else the gateway of the record's "feedid"; a sub-device already
 *          under it is taken in while it has no feed id, and is "already added" (code 1) once it has one.
 */
package com.jd.smart.jdlink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.LinkedHashMap;
import java.util.Map;

@DoNotInstrument
public final class SimulatedLan {

    /** mac → device record, in the order added. */
    private static final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** mac → the activation data the last cmd 3 wrote. */
    private static final Map<String, JSONObject> writtenData = new LinkedHashMap<>();
    /** mac → writes still to be refused. */
    private static final Map<String, Integer> refusals = new LinkedHashMap<>();
    /** cmd → the reply its next command gets instead of the LAN's answer. */
    private static final Map<Integer, String> nextAnswers = new LinkedHashMap<>();

    private SimulatedLan() {
    }

    public static synchronized void reset() {
        devices.clear();
        writtenData.clear();
        refusals.clear();
        nextAnswers.clear();
    }

    public static synchronized JSONObject addDevice(String mac, String productUuid) {
        return put(mac, productUuid, 0, "");
    }

    public static synchronized JSONObject addGateway(String mac, String productUuid, String feedId) {
        JSONObject gateway = put(mac, productUuid, 1, "");
        return set(gateway, "feedid", feedId);
    }

    public static synchronized JSONObject addSubDevice(String gatewayMac, String mac, String productUuid) {
        return put(mac, productUuid, 2, gatewayMac);
    }

    public static synchronized void refuseWrites(String mac, int count) {
        refusals.put(mac, count);
    }

    public static synchronized void answerNext(int cmd, String reply) {
        nextAnswers.put(cmd, reply);
    }

    public static synchronized JSONObject device(String mac) {
        return devices.get(mac);
    }

    public static synchronized JSONObject written(String mac) {
        return writtenData.get(mac);
    }

    private static JSONObject put(String mac, String productUuid, int devtype, String parentMac) {
        JSONObject device = new JSONObject();
        set(device, "version", 1);
        set(device, "mac", mac);
        set(device, "ip", "127.0.0.1");
        set(device, "port", 4320);
        set(device, "feedid", "");
        set(device, "productuuid", productUuid);
        set(device, "devkey", "");
        set(device, "lancon", 0);
        set(device, "trantype", 1);
        set(device, "state", 0);
        set(device, "devtype", devtype);
        set(device, "protocol", 0);
        set(device, "parentmac", parentMac);
        devices.put(mac, device);
        return device;
    }

    private static JSONObject set(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Answers one joylink2_cmd_exec command; a command that is not JSON gets code -1. */
    static synchronized String exec(String command) {
        try {
            JSONObject cmd = new JSONObject(command);
            if (nextAnswers.containsKey(cmd.optInt("cmd"))) {
                return nextAnswers.remove(cmd.optInt("cmd"));
            }
            switch (cmd.optInt("cmd")) {
                case 2:
                    return list(cmd);
                case 3:
                    return write(cmd);
                case 6:
                    return addUnderGateway(cmd);
                default:
                    return reply(-1, "unknown cmd");
            }
        } catch (JSONException e) {
            return reply(-1, String.valueOf(e.getMessage()));
        }
    }

    private static String list(JSONObject cmd) throws JSONException {
        String appRand = cmd.optJSONObject("idt") == null ? "" : cmd.optJSONObject("idt").optString("app_rand");
        JSONArray list = new JSONArray();
        for (JSONObject device : devices.values()) {
            JSONObject copy = new JSONObject(device.toString());
            if (copy.optJSONObject("d_idt") != null) {
                copy.getJSONObject("d_idt").put("app_rand", appRand);
            }
            list.put(copy);
        }
        return new JSONObject(reply(0, "success")).put("device", list).toString();
    }

    private static String write(JSONObject cmd) throws JSONException {
        String mac = cmd.optJSONObject("device") == null ? "" : cmd.getJSONObject("device").optString("mac");
        JSONObject device = devices.get(mac);
        JSONObject data = cmd.optJSONObject("data");
        if (device == null) {
            return reply(4, "no answer from " + mac);
        }
        int refuse = refusals.containsKey(mac) ? refusals.get(mac) : 0;
        if (refuse > 0) {
            refusals.put(mac, refuse - 1);
            return reply(4, "device busy");
        }
        if (data == null || data.optString("feedid").isEmpty() || data.optString("accesskey").isEmpty()) {
            return reply(2, "no activation data");
        }
        JSONObject stored = new JSONObject(data.toString());
        if (cmd.has("c_idt")) {
            stored.put("c_idt", cmd.get("c_idt"));
        }
        writtenData.put(mac, stored);
        device.put("feedid", data.getString("feedid"));
        device.put("lancon", data.optInt("lancon", device.optInt("lancon")));
        device.put("state", 1);
        return new JSONObject(reply(0, "success")).put("mac", mac)
                .put("productuuid", device.optString("productuuid")).toString();
    }

    private static String addUnderGateway(JSONObject cmd) throws JSONException {
        String gatewayMac = cmd.optJSONObject("device") == null ? "" : cmd.getJSONObject("device").optString("mac");
        JSONObject gateway = devices.get(gatewayMac);
        JSONObject data = cmd.optJSONObject("data");
        if ((gateway == null || gateway.optInt("devtype") != 1) && cmd.optJSONObject("device") != null) {
            // The gateway answers on its own address: when the record names another mac, its feed id finds it.
            gateway = gatewayByFeedId(cmd.getJSONObject("device").optString("feedid"));
            gatewayMac = gateway == null ? gatewayMac : gateway.optString("mac");
        }
        if (gateway == null || data == null) {
            return reply(4, "no answer from gateway " + gatewayMac);
        }
        String mac = data.optString("mac");
        int children = 0;
        for (JSONObject device : devices.values()) {
            if (gatewayMac.equals(device.optString("parentmac"))) {
                if (mac.equals(device.optString("mac"))) {
                    // A sub-device that has joined the gateway but has no feed id yet is taken in; an activated one
                    // is already added.
                    if (!device.optString("feedid").isEmpty()) {
                        return reply(1, "already added");
                    }
                    continue;
                }
                children++;
            }
        }
        if (gateway.has("capacity") && children >= gateway.optInt("capacity")) {
            return reply(3, "gateway full");
        }
        set(put(mac, data.optString("productuuid"), 2, gatewayMac), "protocol", data.optInt("protocol"));
        return new JSONObject(reply(0, "success")).put("mac", mac).toString();
    }

    private static JSONObject gatewayByFeedId(String feedId) {
        for (JSONObject device : devices.values()) {
            if (device.optInt("devtype") == 1 && !feedId.isEmpty() && feedId.equals(device.optString("feedid"))) {
                return device;
            }
        }
        return null;
    }

    private static String reply(int code, String msg) {
        return set(set(new JSONObject(), "code", code), "msg", msg).toString();
    }
}
