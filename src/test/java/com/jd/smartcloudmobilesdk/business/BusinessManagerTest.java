/*
 * Checks the BusinessManager cloud calls against a CloudStub seeded with one lamp device and one
 * product. A card control is made first and then read back through the card list. The product
 * searches reuse one query map that grows step by step. The call helper turns each callback-style
 * request into a blocking one and returns its result as text.
 */
package com.jd.smartcloudmobilesdk.business;

import static org.junit.Assert.assertEquals;

import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessManagerTest {

    @Test
    public void cardsAndProductsReachTheCloud() throws Exception {
        CloudStub cloud = Reply.startValidated();
        // The stub keys devices by feed_id, and device_name is what the card list reports as name.
        cloud.devices.put("f-j5", new JSONObject().put("feed_id", "f-j5").put("device_name", "Lamp"));
        cloud.products.put("P1", new JSONObject().put("product_uuid", "P1").put("name", "Air purifier")
                .put("brand", "Acme").put("category", "air"));

        Map<String, Object> control = new HashMap<>();
        control.put("feed_id", "f-j5");
        control.put("stream_id", "power");
        control.put("value", 1);
        // The control reply carries the new state keyed by stream_id, here power = 1.
        assertEquals(1, new JSONObject(call(r -> BusinessManager.controlCard(control, r))).getInt("power"));
        JSONArray cards = new JSONArray(call(BusinessManager::getListCards));
        JSONObject card = null;
        // Keeps the last card whose feed_id matches. If none does, card stays null and the next
        // line fails.
        for (int i = 0; i < cards.length(); i++) {
            card = "f-j5".equals(cards.getJSONObject(i).getString("feed_id")) ? cards.getJSONObject(i) : card;
        }
        assertEquals("Lamp", card.getString("name"));
        // The card's state shows the earlier control call, so the stub kept it.
        assertEquals(1, card.getJSONObject("state").getInt("power"));

        Map<String, Object> query = new HashMap<>();
        query.put("keyword", "purifier");
        assertEquals("P1", new JSONArray(call(r -> BusinessManager.getProductOrBrand(query, r))).getJSONObject(0)
                .getString("product_uuid"));
        // query keeps keyword and gains brand here and category below, so each later search sends
        // every field set so far.
        query.put("brand", "Acme");
        assertEquals(1, new JSONArray(call(r -> BusinessManager.getProductInfos(query, r))).length());
        query.put("category", "air");
        assertEquals(1, new JSONArray(call(r -> BusinessManager.getPopularCategoryList(query, r))).length());
    }

    /** Makes the call and returns the "result" of the cloud's reply, as text. */
    static String call(java.util.function.Consumer<Reply> request) throws Exception {
        Reply reply = new Reply();
        request.accept(reply);
        reply.await();
        // Each call must fire start, success and finish in that order; a failure shows up as a
        // different event list.
        assertEquals("[start, success, finish]", reply.events.toString());
        // String.valueOf turns a missing result into the text "null".
        return String.valueOf(reply.result());
    }
}
