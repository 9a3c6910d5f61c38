/*
 * Stand-in for the cloud: the device endpoints (see CloudStub). A device is the JSONObject in CloudStub.devices:
 * feed_id, device_name, status, product_uuid, main_sub_type (2 = sub-device), parent_feed_id, bind_status
 * (0 = unbound), state (stream_id → current value) and the lists the H5 page reads (history, keys, lock_records,
 * time_tasks, wifi_history). A changed device is pushed to the live server's subscribers (LiveServerStub).
 */
package com.jd.smartcloudmobilesdk.stub;

import com.jd.smartcloudmobilesdk.net.ApiPaths;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * install keeps the CloudStub in a static field, so every route, and the static snapshot that
 * LiveServerStub also calls, reads the devices and products of the stub installed last. Handlers
 * look a device up by feed_id and answer 404 through missing when it is absent. Lists such as
 * history or keys are created empty on first use, and removeWhere rebuilds a list, dropping every
 * entry when ids is null, and returns how many entries it removed. The device list leaves out
 * sub-devices and devices whose bind_status is 0, while detail nests sub-devices recursively.
 * Control writes each command into the device's state and appends it to history with a timestamp.
 * It then notifies the live server and answers with a snapshot whose digest is the hex hash code
 * of the streams JSON.
 */
final class DeviceCloudRoutes {

    private static CloudStub cloud;

    static void install(CloudStub stub) {
        cloud = stub;
        stub.route(ApiPaths.DEVICE_LIST, p -> {
            JSONArray list = new JSONArray();
            for (JSONObject device : cloud.devices.values()) {
                if (!device.has("parent_feed_id") && device.optInt("bind_status", 1) != 0) {
                    list.put(device);
                }
            }
            return CloudStub.ok(list);
        });
        stub.route(ApiPaths.SUB_DEVICES, p -> CloudStub.ok(subDevices(p.optString("feed_id"))));
        stub.route(ApiPaths.GET_DEVICE_DETAIL, p -> device(p) == null ? missing(p) : CloudStub.ok(detail(device(p))));
        stub.route(ApiPaths.GET_SNAPSHOT, p -> device(p) == null ? missing(p) : snapshot(p.optString("feed_id")).toString());
        stub.route(ApiPaths.SNAPSHOT, p -> device(p) == null ? missing(p) : snapshot(p.optString("feed_id")).toString());
        stub.route(ApiPaths.CONTROL_DEVICE, p -> {
            JSONObject device = device(p);
            if (device == null) {
                return missing(p);
            }
            JSONArray commands = p.getJSONArray("command");
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.getJSONObject(i);
                state(device).put(command.getString("stream_id"), command.get("current_value"));
                list(device, "history").put(new JSONObject(command.toString()).put("time", System.currentTimeMillis()));
            }
            LiveServerStub.deviceChanged(device.getString("feed_id"));
            return snapshot(device.getString("feed_id")).toString();
        });
        stub.route(ApiPaths.EDIT_DEVICE_NAME, p -> {
            JSONObject device = device(p);
            return device == null ? missing(p) : CloudStub.ok(device.put("device_name", p.getString("device_name")));
        });
        // the same answer as ConfigCloudRoutes gives (ConfigNetManager.unbindDevice calls it too)
        stub.route(ApiPaths.DEVICE_TIME_TASK, p -> device(p) == null ? missing(p) : CloudStub.ok(list(device(p), "time_tasks")));
        stub.route(ApiPaths.GET_DEVICE_HISTORY_DATA, p -> device(p) == null ? missing(p) : CloudStub.ok(list(device(p), "history")));
        stub.route(ApiPaths.CLEAN_DEVICE_HISTORY_DATA, p -> device(p) == null ? missing(p) : CloudStub.ok(removeWhere(device(p), "history", null, null)));
        stub.route(ApiPaths.GET_WIFI_HISTORY, p -> device(p) == null ? missing(p) : CloudStub.ok(list(device(p), "wifi_history")));
        stub.route(ApiPaths.GET_KEY_USERS, p -> device(p) == null ? missing(p) : CloudStub.ok(list(device(p), "keys")));
        stub.route(ApiPaths.WRITE_ALIAS_OF_KEY, p -> {
            JSONObject device = device(p);
            if (device == null) {
                return missing(p);
            }
            JSONArray keys = list(device, "keys");
            for (int i = 0; i < keys.length(); i++) {
                if (keys.getJSONObject(i).optString("key_id").equals(p.optString("key_id"))) {
                    return CloudStub.ok(keys.getJSONObject(i).put("alias", p.getString("alias")));
                }
            }
            return CloudStub.error(404, "no key " + p.optString("key_id"));
        });
        stub.route(ApiPaths.UNBIND_KEYS, p -> device(p) == null ? missing(p)
                : CloudStub.ok(removeWhere(device(p), "keys", "key_id", p.optJSONArray("key_ids"))));
        stub.route(ApiPaths.GET_SMART_LOCK_RECORDS, p -> device(p) == null ? missing(p) : CloudStub.ok(list(device(p), "lock_records")));
        stub.route(ApiPaths.DELETE_SMART_LOCK_RECORDS, p -> device(p) == null ? missing(p)
                : CloudStub.ok(removeWhere(device(p), "lock_records", "record_id", p.optJSONArray("record_ids"))));
        stub.route(ApiPaths.CLEAR_KEYS_HISTORY, p -> device(p) == null ? missing(p) : CloudStub.ok(removeWhere(device(p),
                "lock_records", "key_id", p.has("key_id") ? new JSONArray().put(p.get("key_id")) : null)));
        // the signed-in user, from the pin header the SDK sends
        stub.route(ApiPaths.GET_USER_ID, p -> CloudStub.ok(new JSONObject().put("user_id",
                String.valueOf(cloud.lastHeaders.get(pathOf(ApiPaths.GET_USER_ID)).get("pin")))));
    }

    /** The device's snapshot as GET_SNAPSHOT answers it; the live server pushes the same. */
    static JSONObject snapshot(String feedId) throws Exception {
        JSONObject device = cloud.devices.get(feedId);
        JSONObject result = new JSONObject().put("feed_id", feedId);
        if (device != null) {
            JSONArray streams = streams(device);
            result.put("status", device.optString("status")).put("streams", streams)
                    .put("digest", Integer.toHexString(streams.toString().hashCode()));
        }
        return new JSONObject().put("status", device == null ? -1 : 0).put("result", result);
    }

    private static JSONObject detail(JSONObject device) throws Exception {
        JSONObject product = cloud.products.get(device.optString("product_uuid"));
        if (product == null) {
            product = new JSONObject().put("product_uuid", device.optString("product_uuid"));
        }
        JSONArray subs = subDevices(device.getString("feed_id"));
        JSONArray subDetails = new JSONArray();
        for (int i = 0; i < subs.length(); i++) {
            subDetails.put(detail(subs.getJSONObject(i)));
        }
        JSONObject info = new JSONObject().put("feed_id", device.getString("feed_id"))
                .put("device_name", device.optString("device_name")).put("status", device.optString("status"))
                .put("main_sub_type", device.optInt("main_sub_type", 1)).put("sub_devices", subDetails);
        return new JSONObject().put("device", info).put("product", product).put("streams", streams(device))
                .put("h5", new JSONObject().put("url", cloud.baseUrl + "/h5/" + device.optString("product_uuid") + "/index.html"));
    }

    private static JSONArray streams(JSONObject device) throws Exception {
        JSONArray streams = new JSONArray();
        JSONObject state = state(device);
        for (Iterator<String> it = state.keys(); it.hasNext(); ) {
            String id = it.next();
            streams.put(new JSONObject().put("stream_id", id).put("current_value", state.get(id)));
        }
        return streams;
    }

    private static JSONArray subDevices(String feedId) {
        JSONArray subs = new JSONArray();
        for (JSONObject device : cloud.devices.values()) {
            if (feedId.equals(device.optString("parent_feed_id"))) {
                subs.put(device);
            }
        }
        return subs;
    }

    /** The device named by the request's feed_id (sent as a number or a string). */
    private static JSONObject device(JSONObject params) {
        return cloud.devices.get(params.optString("feed_id"));
    }

    private static String missing(JSONObject params) {
        return CloudStub.error(404, "no device " + params.optString("feed_id"));
    }

    private static JSONObject state(JSONObject device) throws Exception {
        if (device.optJSONObject("state") == null) {
            device.put("state", new JSONObject());
        }
        return device.getJSONObject("state");
    }

    private static JSONArray list(JSONObject device, String name) throws Exception {
        if (device.optJSONArray(name) == null) {
            device.put(name, new JSONArray());
        }
        return device.getJSONArray(name);
    }

    /** Removes the entries whose idField is one of ids (all of them when ids is null); answers how many went. */
    private static int removeWhere(JSONObject device, String name, String idField, JSONArray ids) throws Exception {
        JSONArray entries = list(device, name);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            boolean listed = false;
            for (int j = 0; ids != null && j < ids.length(); j++) {
                listed |= ids.getString(j).equals(entries.getJSONObject(i).optString(idField));
            }
            if (ids != null && !listed) {
                kept.put(entries.get(i));
            }
        }
        device.put(name, kept);
        return entries.length() - kept.length();
    }

    private static String pathOf(String url) {
        return java.net.URI.create(url).getRawPath();
    }

    private DeviceCloudRoutes() {
    }
}
