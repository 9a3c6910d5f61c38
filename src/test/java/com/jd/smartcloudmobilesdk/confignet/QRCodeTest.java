/*
 * Runs one table of QR-code cases through two parsers, ConfigNetManager's and GatewayManager's,
 * each given its own host. Codes are either the short b=token--feed form or download links. In a
 * link, the query key picks a layout, and the value is a Base64 payload that starts with a
 * 6-character product UUID. Bad input must give a partial or empty map rather than throw.
 */
package com.jd.smartcloudmobilesdk.confignet;

import static org.junit.Assert.assertEquals;

import com.jd.smartcloudmobilesdk.gateway.GatewayManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    /**
     * Base64 may contain +, / and =, so the value is URL-encoded. The appended ?tail must not
     * change the result.
     */
    private static String link(String host, String key, String payload) throws Exception {
        String encoded = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return "https://" + host + "/download?" + key + "=" + URLEncoder.encode(encoded, "UTF-8") + "?tail";
    }

    private static void check(String host, java.util.function.Function<String, Map<String, String>> parse) throws Exception {
        // A 32-character token for layout f, which sits between the UUID and the device id.
        String token = "0123456789abcdef0123456789abcdef";
        // TreeMap sorts the keys so toString is stable; single-entry maps are compared as they
        // come.
        assertEquals("{feed_id=F1, token=T1}", new java.util.TreeMap<>(parse.apply("b=T1--F1--x")).toString());
        assertEquals("{device_type=lamp, product_uuid=ABC123}",
                new java.util.TreeMap<>(parse.apply(link(host, "a", "ABC123lamp"))).toString());
        assertEquals("{product_uuid=ABC123}", parse.apply(link(host, "b", "ABC123")).toString());
        assertEquals("{device_type=2, product_uuid=ABC123}",
                new java.util.TreeMap<>(parse.apply(link(host, "c", "ABC1232"))).toString());
        assertEquals("{product_uuid=ABC123}", parse.apply(link(host, "d", "ABC123")).toString());
        // Layout f holds the UUID, then the token, then the device id up to the $$$ marker; the
        // rest is dropped.
        assertEquals("{device_id=DEV9, product_uuid=ABC123, token=" + token + "}",
                new java.util.TreeMap<>(parse.apply(link(host, "f", "ABC123" + token + "DEV9$$$rest"))).toString());
        assertEquals("{device_mac=AABBCC, product_uuid=ABC123}",
                new java.util.TreeMap<>(parse.apply(link(host, "g", "ABC123AABBCC"))).toString());
        assertEquals("{device_id=D7, product_uuid=ABC123}",
                new java.util.TreeMap<>(parse.apply(link(host, "y", "ABC123D7"))).toString());
        // Bad input gives what was read before it failed.
        assertEquals("{}", parse.apply("b=only").toString());
        assertEquals("{}", parse.apply("https://elsewhere.example/x?a=QUJD").toString());
        // Too short for the token, so only the UUID read before it survives.
        assertEquals("{product_uuid=ABC123}", parse.apply(link(host, "f", "ABC123short")).toString());
        // Three characters cannot hold a UUID, so nothing is read.
        assertEquals("{}", parse.apply(link(host, "a", "ABC")).toString());
        assertEquals("{}", parse.apply(null).toString());
    }

    @Test
    public void configQrCodesGiveTheirMaps() throws Exception {
        check("devices.example", ConfigNetManager::parseQRCode);
    }

    @Test
    public void gatewayQrCodesGiveTheirMaps() throws Exception {
        check("smart.jd.com", GatewayManager::parseQRCode);
    }
}
