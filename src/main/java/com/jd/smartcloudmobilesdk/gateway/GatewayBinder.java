/*
 * Turns a scanned QR string into a map of binding parameters, and builds the JSON command that
 * starts a bind. Both are static helpers. The class itself is a singleton behind
 * GatewayBinderHolder with a private constructor and a mutable bindCallback. parseBindLink accepts
 * two shapes: a bare "b=token--feed_id" string, or a download link whose query text after the
 * first '?' starts with a one-letter key. Unrecognised or malformed input gives an empty or partly
 * filled map rather than an exception, because every parsing failure is caught and logged.
 */
package com.jd.smartcloudmobilesdk.gateway;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 子设备绑定器
 */
final class GatewayBinder extends GatewayBase {

    GatewayBindCallback bindCallback;

    /**
     * Returns a new map on each call, and null or empty input returns it empty. Example:
     * "b=abc--42" gives token=abc and feed_id=42, while "b=abc" gives an empty map because the
     * split yields only one part.
     */
    static Map<String, String> parseBindLink(String qrcode) {
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(qrcode)) {
            return params;
        }
        try {
            String bindSoftAp = "b=";
            if (qrcode.startsWith(bindSoftAp)) {
                String result = qrcode.substring(bindSoftAp.length());
                // Extra parts after the second are ignored, so "b=t--f--x" still gives token=t and
                // feed_id=f.
                String[] parts = result.split("--");
                if (parts.length >= 2) {
                    params.put("token", parts[0]);
                    params.put("feed_id", parts[1]);
                }
                // formatParams = { token=xxx, feed_id=xxx };
                return params;
            }
            String sdkLink = "smart.jd.com/download?";
            // Only text containing the download-link marker goes on to the prefix checks; anything
            // else returns the empty map.
            if (!qrcode.contains(sdkLink)) {
                return params;
            }
            // Splits on a literal '?'; links[1] is the query text up to any second '?', and
            // anything after that is dropped.
            String[] links = qrcode.split("[?]");
            if (links.length < 2) {
                return params;
            }
            String suffix = links[1];
            if (suffix == null) {
                return params;
            }
            // Each prefix carries a URL-encoded payload in Base64. The bytes become
            // text in the platform default charset. The first 6 characters are always
            // product_uuid; the rest depends on the prefix.
            if (suffix.startsWith("a=")) {
                String result = suffix.substring("a=".length());
                // Percent-decoding comes first so that escaped Base64 characters such as %2B and
                // %2F turn back into '+' and '/' before the Base64 decode.
                String originResult = URLDecoder.decode(result, "UTF-8");
                byte[] bytes = Base64.decode(originResult, Base64.DEFAULT);
                String payload = new String(bytes);
                // If the decoded payload is shorter than 6 characters, substring throws and the
                // catch below returns whatever the map already holds.
                params.put("product_uuid", payload.substring(0, 6));
                params.put("device_type", payload.substring(6));
                // formatParams = { product_uuid=xxx, device_type=xxx };
            } else if (suffix.startsWith("b=")) {
                String result = suffix.substring("b=".length());
                String originResult = URLDecoder.decode(result, "UTF-8");
                byte[] bytes = Base64.decode(originResult, Base64.DEFAULT);
                String payload = new String(bytes);
                params.put("product_uuid", payload.substring(0, 6));
                // formatParams = { product_uuid=xxx };
            } else if (suffix.startsWith("c=")) {
                String result = suffix.substring("c=".length());
                String originResult = URLDecoder.decode(result, "UTF-8");
                byte[] bytes = Base64.decode(originResult, Base64.DEFAULT);
                String payload = new String(bytes);
                params.put("product_uuid", payload.substring(0, 6));
                params.put("device_type", payload.substring(6));
                // formatParams = { product_uuid=xxx, device_type=xxx };
            } else if (suffix.startsWith("d=")) {
                String result = suffix.substring("d=".length());
                String originResult = URLDecoder.decode(result, "UTF-8");
                byte[] bytes = Base64.decode(originResult, Base64.DEFAULT);
                String payload = new String(bytes);
                params.put("product_uuid", payload.substring(0, 6));
                // formatParams = { product_uuid=xxx };
            } else if (suffix.startsWith("f=")) {
                String result = suffix.substring("f=".length());
                String originResult = URLDecoder.decode(result, "UTF-8");
                byte[] bytes = Base64.decode(originResult, Base64.DEFAULT);
                String payload = new String(bytes);
                // Everything from the first "$$$" onward is dropped before the fixed-width fields
                // are cut.
                if (payload.contains("$$$")) {
                    payload = payload.split("\\$\\$\\$")[0];
                }
                params.put("product_uuid", payload.substring(0, 6));
                // Fixed layout: characters 0-5 are product_uuid, 6-37 are a 32-character token,
                // and 38 onward is device_id, so a 50-character payload gives a 12-character
                // device_id. A payload shorter than 38 throws here after product_uuid is already
                // stored.
                params.put("token", payload.substring(6, 38));
                params.put("device_id", payload.substring(38));
                // formatParams = { product_uuid=xxx, token=xxx, device_id=xxx };
            } else if (suffix.startsWith("g=")) {
                String result = suffix.substring("g=".length());
                String originResult = URLDecoder.decode(result, "UTF-8");
                byte[] bytes = Base64.decode(originResult, Base64.DEFAULT);
                String payload = new String(bytes);
                params.put("product_uuid", payload.substring(0, 6));
                params.put("device_mac", payload.substring(6));
                // formatParams = { product_uuid=xxx, device_mac=xxx };
            } else if (suffix.startsWith("y=")) {
                String result = suffix.substring("y=".length());
                String originResult = URLDecoder.decode(result, "UTF-8");
                byte[] bytes = Base64.decode(originResult, Base64.DEFAULT);
                String payload = new String(bytes);
                params.put("product_uuid", payload.substring(0, 6));
                params.put("device_id", payload.substring(6));
                // formatParams = { product_uuid=xxx, device_id=xxx };
            }
        } catch (Exception e) {
            // Decoding and substring failures end parsing; the partly filled map is still returned
            // below.
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Produces cmd 2, status 1, the product uuid, and an idt object carrying the random app value.
     * This is the same layout as GatewayScanner.buildScanCommand with status fixed at 1, and key
     * order in the output string is not guaranteed because a HashMap feeds it.
     */
    static String buildBindRequest(String productUuid, String rand) {
        JSONObject idt = new JSONObject();
        try {
            idt.put("app_rand", rand);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<>();// 公有参数
        params.put("cmd", 2);
        params.put("status", 1);
        params.put("productuuid", productUuid);
        params.put("idt", idt);
        return new JSONObject(params).toString();
    }

    /**
     * Initialization-on-demand holder: the single instance is created the first time this class is
     * touched, under the JVM's class-initialization locking.
     */
    static final class GatewayBinderHolder {
        static final GatewayBinder instance = new GatewayBinder();
    }

    private GatewayBinder() {
    }

}
