/*
 * Stand-in for the cloud: the gateway endpoints (see CloudStub). Sub-devices added through a gateway become devices
 * of the shared map (feed_id → device) with "parent_feed_id" set to the gateway's feed id, an access key and, once
 * bound, "bound": true. Not the real service.
 */
package com.jd.smartcloudmobilesdk.stub;

import com.jd.smartcloudmobilesdk.net.ApiPaths;

import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

final class GatewayCloudRoutes {

    /** Cloud error codes of the gateway service: 2042 = the device is already added or bound. */
    static final String ALREADY_ADDED = "2042";
    static final String NOT_ACTIVATED = "2043";
    static final String NO_SUCH_DEVICE = "2044";

    private final CloudStub cloud;
    private final SecureRandom random = new SecureRandom();

    static void install(CloudStub cloud) {
        new GatewayCloudRoutes(cloud).register();
    }

    private GatewayCloudRoutes(CloudStub cloud) {
        this.cloud = cloud;
    }

    private void register() {
        cloud.route(ApiPaths.GATEWAY_SUB_DEVICES, p -> {
            String gatewayFeed = p.optString("feed_id");
            if (!cloud.devices.containsKey(gatewayFeed)) {
                return CloudStub.error(404, "no gateway " + gatewayFeed);
            }
            JSONArray subDevices = new JSONArray();
            for (JSONObject device : cloud.devices.values()) {
                if (gatewayFeed.equals(device.optString("parent_feed_id")) && device.optBoolean("bound")) {
                    subDevices.put(new JSONObject().put("feed_id", device.optString("feed_id"))
                            .put("device_id", device.optString("device_id"))
                            .put("device_name", device.optString("device_name"))
                            .put("product_uuid", device.optString("product_uuid")));
                }
            }
            return CloudStub.ok(subDevices);
        });
        cloud.route(ApiPaths.PRODUCT_MANUAL, p -> {
            String productId = p.optString("product_id");
            for (JSONObject product : cloud.products.values()) {
                if (productId.equals(product.optString("product_id"))) {
                    // The manual is a page served under /files, named after the product.
                    String name = product.optString("name", product.optString("product_name"));
                    String page = "manual-" + productId + ".html";
                    // The page holds only a heading with the product's name, built on request,
                    // where a real product manual carries its content.
                    cloud.files.put(page, ("<html><body><h1>" + name + "</h1></body></html>").getBytes("UTF-8"));
                    return CloudStub.ok(new JSONObject().put("product_id", productId).put("product_name", name)
                            .put("manual_url", cloud.baseUrl + "/files/" + page));
                }
            }
            return CloudStub.error(404, "no product " + productId);
        });
        // Which of the scanned devices carry a feed id the cloud knows (activated sub-devices).
        cloud.route(ApiPaths.ACTIVE_SUB_DEVICES, p -> {
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray devices = array(p, "devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject scanned = devices.getJSONObject(i);
                JSONObject device = cloud.devices.get(scanned.optString("feed_id"));
                if (device != null) {
                    success.put(new JSONObject().put("feed_id", device.optString("feed_id"))
                            .put("product_uuid", device.optString("product_uuid")));
                } else {
                    fail.put(failure(NOT_ACTIVATED, "设备未激活", scanned.optString("feed_id"),
                            scanned.optString("product_uuid")));
                }
            }
            return CloudStub.ok(new JSONObject().put("success_list", success).put("fail_list", fail));
        });
        // Gives each new sub-device a feed id and an access key; one already known is a 2042 failure.
        cloud.route(ApiPaths.ADD_SUB_DEVICES, p -> {
            JSONObject main = object(p, "main_device");
            String gatewayFeed = main.optString("feed_id");
            if (!cloud.devices.containsKey(gatewayFeed)) {
                return CloudStub.error(404, "no gateway " + gatewayFeed);
            }
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray devices = array(p, "devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject added = devices.getJSONObject(i);
                JSONObject known = findDevice(added.optString("device_id"), added.optString("product_uuid"));
                if (known != null) {
                    fail.put(failure(ALREADY_ADDED, "设备已添加", known.optString("feed_id"),
                            known.optString("product_uuid")));
                    continue;
                }
                String feedId = cloud.newId();
                byte[] key = new byte[16];
                random.nextBytes(key);
                String accessKey = hex(key);
                cloud.devices.put(feedId, new JSONObject().put("feed_id", feedId)
                        .put("device_id", added.optString("device_id"))
                        .put("product_uuid", added.optString("product_uuid"))
                        .put("device_name", productName(added.optString("product_uuid")))
                        .put("parent_feed_id", gatewayFeed).put("access_key", accessKey).put("bound", false));
                // Each new sub-device is pointed at this stub's own host on the fixed ports 2002,
                // 2014 and 2001, where the real cloud names its own servers.
                String host = URI.create(cloud.baseUrl).getHost();
                success.put(new JSONObject().put("feed_id", feedId).put("access_key", accessKey)
                        .put("server_time", String.valueOf(System.currentTimeMillis() / 1000))
                        .put("server_ip", new JSONArray().put(host + ":2002"))
                        .put("aes_server_ip", new JSONArray().put(host + ":2014"))
                        .put("joylink_server", new JSONArray().put(host + ":2001")));
            }
            JSONObject result = new JSONObject().put("success_list", success).put("fail_list", fail);
            JSONObject dIdt = main.optJSONObject("d_idt");
            if (dIdt != null) {
                // The cloud signs the gateway's random together with the app's.
                result.put("c_idt", new JSONObject().put("device_random_sig",
                        hex(MessageDigest.getInstance("SHA-256").digest((dIdt.optString("d_r")
                                + dIdt.optString("app_rand")).getBytes("UTF-8")))));
            }
            return CloudStub.ok(result);
        });
        // Binds added sub-devices under their gateway; one bound before is a 2042 failure.
        cloud.route(ApiPaths.BIND_SUB_DEVICES, p -> {
            String gatewayFeed = object(p, "main_device").optString("feed_id");
            if (!cloud.devices.containsKey(gatewayFeed)) {
                return CloudStub.error(404, "no gateway " + gatewayFeed);
            }
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray subDevices = array(p, "sub_devices");
            for (int i = 0; i < subDevices.length(); i++) {
                String feedId = subDevices.getJSONObject(i).optString("feed_id");
                JSONObject device = cloud.devices.get(feedId);
                if (device == null) {
                    fail.put(failure(NO_SUCH_DEVICE, "设备不存在", feedId, ""));
                } else if (device.optBoolean("bound")) {
                    fail.put(failure(ALREADY_ADDED, "设备已绑定", feedId, device.optString("product_uuid")));
                } else {
                    device.put("bound", true).put("parent_feed_id", gatewayFeed);
                    success.put(new JSONObject().put("feed_id", feedId));
                }
            }
            return CloudStub.ok(new JSONObject().put("success_list", success).put("fail_list", fail));
        });
    }

    private JSONObject findDevice(String deviceId, String productUuid) {
        for (JSONObject device : cloud.devices.values()) {
            if (deviceId.equals(device.optString("device_id")) && productUuid.equals(device.optString("product_uuid"))) {
                return device;
            }
        }
        return null;
    }

    private JSONObject failure(String code, String msg, String feedId, String productUuid) throws Exception {
        return new JSONObject().put("error_code", code).put("error_msg", msg).put("feed_id", feedId)
                .put("product_name", productName(productUuid));
    }

    private String productName(String productUuid) {
        JSONObject product = cloud.products.get(productUuid);
        return product == null ? "" : product.optString("name", product.optString("product_name"));
    }

    /** A parameter sent as JSON, or as its text in a form. */
    private static JSONArray array(JSONObject p, String key) throws Exception {
        Object value = p.opt(key);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray(value == null ? "[]" : value.toString());
    }

    private static JSONObject object(JSONObject p, String key) throws Exception {
        Object value = p.opt(key);
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject(value == null ? "{}" : value.toString());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
