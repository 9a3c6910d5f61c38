/*
 * Stand-in for the cloud: the DNS service, the certificate sync, the app-key validation (always refused: a licence
 * check), and the business, IFTTT and scene endpoints (see CloudStub).
 */
package com.jd.smartcloudmobilesdk.stub;

import com.jd.smartcloudmobilesdk.net.ApiPaths;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * install builds one instance whose maps of scenes and scripts, keyed by ids from cloud.newId, and
 * whose list of status-change records are shared by the route lambdas it registers on the
 * CloudStub. create stores the request object itself with status 0, and setStatus changes an
 * item's status and appends a timestamped record. recordsOf filters those records by script_id,
 * scene_id or record_id, or returns them all for the user logs. Products and devices come from the
 * CloudStub's shared maps, and card control writes the new value straight into the device's state
 * object.
 */
final class CoreCloudRoutes {

    private final CloudStub cloud;
    private final Map<String, JSONObject> scenes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> scripts = new ConcurrentHashMap<>();
    private final List<JSONObject> records = new ArrayList<>();

    static void install(CloudStub cloud) {
        new CoreCloudRoutes(cloud).register();
    }

    private CoreCloudRoutes(CloudStub cloud) {
        this.cloud = cloud;
    }

    private void register() {
        cloud.route("/105/d", p -> {
            JSONArray answers = new JSONArray();
            for (String host : p.optString("dn").split(",")) {
                if (!host.isEmpty()) {
                    answers.put(new JSONObject().put("host", host).put("ip", "127.0.0.1").put("ttl", 300));
                }
            }
            return answers.toString();
        });
        // The client's message is sealed with an RSA key whose private half only the real service holds.
        cloud.route(ApiPaths.SYNC_CERTIFICATE, p -> CloudStub.error(403, "certificate sync needs the service's private key"));
        cloud.route(ApiPaths.validateUrl, p -> new JSONObject().put("code", 403)
                .put("msg", "app key " + p.optString("client_id") + " is not authorised").toString());

        cloud.route(ApiPaths.LIST_CARDS, p -> {
            JSONArray cards = new JSONArray();
            for (JSONObject device : cloud.devices.values()) {
                cards.put(new JSONObject().put("feed_id", device.optString("feed_id"))
                        .put("name", device.optString("device_name")).put("state", device.optJSONObject("state")));
            }
            return CloudStub.ok(cards);
        });
        cloud.route(ApiPaths.CONTROL_CARD, p -> {
            JSONObject device = cloud.devices.get(p.optString("feed_id"));
            if (device == null) {
                return CloudStub.error(404, "no card " + p.optString("feed_id"));
            }
            JSONObject state = device.optJSONObject("state") == null ? new JSONObject() : device.getJSONObject("state");
            state.put(p.getString("stream_id"), p.get("value"));
            device.put("state", state);
            return CloudStub.ok(state);
        });
        cloud.route(ApiPaths.POPULAR_CATEGORY_LIST, p -> CloudStub.ok(products("category", p.optString("category"))));
        cloud.route(ApiPaths.PRODUCT_OR_BRAND, p -> CloudStub.ok(search(p.optString("keyword"))));
        cloud.route(ApiPaths.PRODUCT_INFOS, p -> CloudStub.ok(p.has("brand")
                ? products("brand", p.optString("brand")) : products("category", p.optString("category"))));

        cloud.route(ApiPaths.GET_IFTTT_DEVICE_LIST, p -> CloudStub.ok(new JSONArray(cloud.devices.values())));
        cloud.route(ApiPaths.CREATE_SCRIPT, p -> create(scripts, "script_id", p));
        cloud.route(ApiPaths.GET_IFTTT_LIST, p -> CloudStub.ok(new JSONArray(scripts.values())));
        cloud.route(ApiPaths.REMOVE_SCRIPT, p -> remove(scripts, p.optString("script_id")));
        cloud.route(ApiPaths.START_SCRIPT, p -> setStatus(scripts, "script_id", p, 1));
        cloud.route(ApiPaths.STOP_SCRIPT, p -> setStatus(scripts, "script_id", p, 0));
        cloud.route(ApiPaths.CHECK_STATUS, p -> {
            JSONObject script = scripts.get(p.optString("script_id"));
            return script == null ? CloudStub.error(404, "no script " + p.optString("script_id"))
                    : CloudStub.ok(new JSONObject().put("status", script.optInt("status")));
        });
        cloud.route(ApiPaths.SCENARIO_ACTIVE, p -> setStatus(scripts, "script_id", p, p.optInt("active")));
        cloud.route(ApiPaths.GET_LOG, p -> CloudStub.ok(recordsOf("script_id", p.optString("script_id"))));
        cloud.route(ApiPaths.GET_USER_LOGS, p -> CloudStub.ok(recordsOf(null, null)));

        cloud.route(ApiPaths.CREATE_SCENE, p -> create(scenes, "scene_id", p));
        cloud.route(ApiPaths.GET_SCENE_LIST, p -> CloudStub.ok(new JSONArray(scenes.values())));
        cloud.route(ApiPaths.GET_SCENE_DETAIL, p -> {
            JSONObject scene = scenes.get(p.optString("scene_id"));
            return scene == null ? CloudStub.error(404, "no scene " + p.optString("scene_id")) : CloudStub.ok(scene);
        });
        cloud.route(ApiPaths.UPDATE_SCENE, p -> {
            JSONObject scene = scenes.get(p.optString("scene_id"));
            if (scene == null) {
                return CloudStub.error(404, "no scene " + p.optString("scene_id"));
            }
            for (String key : p.keySet()) {
                scene.put(key, p.get(key));
            }
            return CloudStub.ok(scene);
        });
        cloud.route(ApiPaths.DELETE_SCENE, p -> remove(scenes, p.optString("scene_id", p.optString("body"))));
        cloud.route(ApiPaths.EXECUTE_SCENE, p -> setStatus(scenes, "scene_id", p, 1));
        cloud.route(ApiPaths.STOP_SCENE, p -> setStatus(scenes, "scene_id", p, 0));
        cloud.route(ApiPaths.GET_SCENE_RECORD, p -> CloudStub.ok(recordsOf("scene_id", p.optString("scene_id"))));
        cloud.route(ApiPaths.GET_SCENE_RECORD_DETAIL, p -> {
            JSONArray found = recordsOf("record_id", p.optString("record_id"));
            return found.length() == 0 ? CloudStub.error(404, "no record " + p.optString("record_id"))
                    : CloudStub.ok(found.get(0));
        });
    }

    private String create(Map<String, JSONObject> store, String idKey, JSONObject p) throws Exception {
        String id = cloud.newId();
        p.put(idKey, id).put("status", 0);
        store.put(id, p);
        return CloudStub.ok(new JSONObject().put(idKey, id));
    }

    private static String remove(Map<String, JSONObject> store, String id) {
        return store.remove(id) == null ? CloudStub.error(404, "no such id " + id) : CloudStub.ok("");
    }

    /** Sets the status of a scene or script and logs the change as a record. */
    private String setStatus(Map<String, JSONObject> store, String idKey, JSONObject p, int status) throws Exception {
        JSONObject item = store.get(p.optString(idKey));
        if (item == null) {
            return CloudStub.error(404, "no such " + idKey + " " + p.optString(idKey));
        }
        item.put("status", status);
        JSONObject record = new JSONObject().put("record_id", cloud.newId()).put(idKey, p.optString(idKey))
                .put("status", status).put("time", System.currentTimeMillis());
        synchronized (records) {
            records.add(record);
        }
        return CloudStub.ok(record);
    }

    private JSONArray recordsOf(String key, String value) {
        JSONArray found = new JSONArray();
        synchronized (records) {
            for (JSONObject record : records) {
                if (key == null || value.equals(record.optString(key))) {
                    found.put(record);
                }
            }
        }
        return found;
    }

    private JSONArray products(String key, String value) {
        JSONArray found = new JSONArray();
        for (JSONObject product : cloud.products.values()) {
            if (value.equals(product.optString(key))) {
                found.put(product);
            }
        }
        return found;
    }

    private JSONArray search(String keyword) {
        JSONArray found = new JSONArray();
        for (JSONObject product : cloud.products.values()) {
            if (product.optString("name").contains(keyword) || product.optString("brand").contains(keyword)) {
                found.put(product);
            }
        }
        return found;
    }
}
