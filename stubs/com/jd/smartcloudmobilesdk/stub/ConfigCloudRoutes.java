/*
 * Stand-in for the cloud: the config endpoints (see CloudStub). Products come from CloudStub.products (a test puts
 * {"product_uuid","name","secret_key",..}); activation gives a device a feed id and an access key in
 * CloudStub.devices (feed_id → {"feed_id","device_id","product_uuid","device_name","access_key","bind_status"}),
 * binding needs that access key, unbinding clears the binding. A request without a parameter the service needs
 * fails (HTTP 500), as a malformed request does. Not the real service.
 */
package com.jd.smartcloudmobilesdk.stub;

import com.jd.smartcloudmobilesdk.net.ApiPaths;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigCloudRoutes {

    private final CloudStub cloud;

    static void install(CloudStub cloud) {
        new ConfigCloudRoutes(cloud).register();
    }

    private ConfigCloudRoutes(CloudStub cloud) {
        this.cloud = cloud;
    }

    private void register() {
        cloud.route(ApiPaths.PRODUCT_BY_UUID, p -> {
            JSONObject product = cloud.products.get(p.getString("product_uuid"));
            return product == null ? noProduct(p.getString("product_uuid")) : CloudStub.ok(product);
        });
        cloud.route(ApiPaths.PRODUCT_DESC, p -> {
            JSONObject product = cloud.products.get(p.getString("proUuid"));
            return product == null ? noProduct(p.getString("proUuid")) : CloudStub.ok(new JSONObject()
                    .put("product_uuid", p.getString("proUuid")).put("name", product.optString("name"))
                    .put("desc", product.optString("desc")));
        });
        cloud.route(ApiPaths.SECRET_KEY_PATH, p -> {
            JSONObject product = cloud.products.get(p.getString("product_uuid"));
            if (product == null) {
                return noProduct(p.getString("product_uuid"));
            }
            JSONObject result = new JSONObject().put("product_uuid", p.getString("product_uuid"));
            if (product.has("secret_key")) {
                result.put("secret_key", product.getString("secret_key"));
            }
            return CloudStub.ok(result);
        });
        cloud.route(ApiPaths.ACTIVATE_DEVICE, this::activate);
        cloud.route(ApiPaths.BIND_DEVICE, this::bind);
        cloud.route(ApiPaths.QUERY_BIND_STATUS, this::bindStatus);
        cloud.route(ApiPaths.BIND_STATUS, this::bindStatus);
        cloud.route(ApiPaths.UNBIND_DEVICE, p -> {
            JSONObject device = cloud.devices.get(p.getString("feed_id"));
            if (device == null) {
                return CloudStub.error(404, "no device " + p.getString("feed_id"));
            }
            device.put("bind_status", 0);
            return CloudStub.ok(new JSONObject().put("feed_id", device.getString("feed_id")));
        });
    }

    /** A new device ("0" feed id) gets a feed id; a known one keeps it. Either gets a fresh access key. */
    private String activate(JSONObject p) throws Exception {
        String uuid = p.getString("product_uuid");
        String deviceId = p.getString("device_id");
        JSONObject product = cloud.products.get(uuid);
        if (product == null) {
            return noProduct(uuid);
        }
        String feedId = p.optString("feed_id", "0");
        JSONObject device;
        if ("0".equals(feedId) || feedId.isEmpty()) {
            feedId = cloud.newId();
            device = new JSONObject().put("feed_id", feedId).put("bind_status", 0);
        } else {
            device = cloud.devices.get(feedId);
            if (device == null) {
                return CloudStub.error(404, "no device " + feedId);
            }
        }
        long now = System.currentTimeMillis();
        String accessKey = md5(feedId + deviceId + now);
        device.put("device_id", deviceId).put("product_uuid", uuid).put("device_name", product.optString("name"))
                .put("access_key", accessKey);
        cloud.devices.put(feedId, device);
        JSONObject result = new JSONObject().put("feed_id", feedId).put("access_key", accessKey)
                .put("server_time", String.valueOf(now))
                .put("server_ip", new JSONArray().put("127.0.0.1:2001"))
                .put("aes_server_ip", new JSONArray().put("127.0.0.1:2002"))
                .put("joylink_server", new JSONArray().put("127.0.0.1:2003"));
        JSONObject idt = p.optJSONObject("d_idt");
        if (idt != null) {
            // The cloud answers the device's signature over the app's random with its own.
            result.put("c_idt", new JSONObject().put("device_random_sig",
                    md5(idt.optString("d_s") + idt.optString("app_rand"))));
        }
        return CloudStub.ok(result);
    }

    /** Binds an activated device to the user; a device already bound answers 2005 with its binding. */
    private String bind(JSONObject p) throws Exception {
        String feedId = p.getString("feed_id");
        JSONObject device = cloud.devices.get(feedId);
        if (device == null) {
            return CloudStub.error(404, "no device " + feedId);
        }
        if (!device.optString("access_key").equals(p.getString("access_key"))) {
            return CloudStub.error(2004, "access key does not match");
        }
        if (!p.optString("device_name").isEmpty()) {
            device.put("device_name", p.getString("device_name"));
        }
        JSONObject result = new JSONObject().put("feed_id", feedId).put("device_name", device.optString("device_name"));
        if (device.optInt("bind_status") == 1) {
            return new JSONObject(CloudStub.error(2005, "device already bound")).put("result", result).toString();
        }
        device.put("bind_status", 1);
        // This service names the error on every reply, null when there is none.
        return new JSONObject(CloudStub.ok(result)).put("error", JSONObject.NULL).toString();
    }

    private String bindStatus(JSONObject p) throws Exception {
        Object ids = p.get("feed_id");
        JSONArray feedIds = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray(String.valueOf(ids));
        JSONArray result = new JSONArray();
        for (int i = 0; i < feedIds.length(); i++) {
            JSONObject device = cloud.devices.get(feedIds.getString(i));
            if (device != null) {
                result.put(new JSONObject().put("feed_id", device.getString("feed_id"))
                        .put("bind_status", device.optInt("bind_status"))
                        .put("device_name", device.optString("device_name")));
            }
        }
        return CloudStub.ok(result);
    }

    private static String noProduct(String uuid) {
        return CloudStub.error(404, "no product " + uuid);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
