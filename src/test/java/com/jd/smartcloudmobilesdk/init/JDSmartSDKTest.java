/*
 * Checks that init stores the context and app key, then sends its background requests. Validation
 * goes out with the key as client_id and is refused, since the stub is told not to validate. A
 * certificate sync request carries a "json" field. An HTTP-DNS answer is cached per host and used
 * to rewrite URLs.
 */
package com.jd.smartcloudmobilesdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.HttpDns;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;
import com.jd.smartcloudmobilesdk.utils.HashUtil;
import com.jd.smartcloudmobilesdk.utils.PrefsHelper;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JDSmartSDKTest {

    @Test
    public void initSetsKeyLooksUpDnsSyncsCertAndIsRefusedValidation() throws Exception {
        CloudStub cloud = CloudStub.start();
        // Validation is switched off first, so the stub refuses init's validation request.
        AppManager.getInstance().setValidated(false);
        Application app = RuntimeEnvironment.getApplication();

        JDSmartSDK.getInstance().init(app, "key-j1");
        // The stub records request parameters keyed by URL path, so only the path part of each
        // endpoint is used for lookups.
        String validatePath = URI.create(ApiPaths.validateUrl).getPath();
        String certPath = URI.create(ApiPaths.SYNC_CERTIFICATE).getPath();
        // The refusal stores the flag in the new context's preferences.
        Reply.waitUntil(() -> app.getSharedPreferences(HashUtil.hash("key-j1validated"), 0).contains(HashUtil.hash("validated"))
                && cloud.lastParams.containsKey(certPath) && !PrefsHelper.getString(app, "http_dns", "open-api.example", "").isEmpty());

        // init's requests run in the background, so the assertions wait until all three effects
        // are visible.
        assertEquals(app, JDSmartSDK.getInstance().getContext());
        assertEquals("key-j1", AppManager.getInstance().getAppKey());
        // The validation request carries the app key as client_id.
        assertEquals("key-j1", cloud.lastParams.get(validatePath).getString("client_id"));
        assertTrue(cloud.lastParams.get(certPath).has("json"));
        JSONObject dns = new JSONObject(PrefsHelper.getString(app, "http_dns", "open-api.example", "{}"));
        assertEquals("127.0.0.1", dns.getString("ip"));
        // The cached IP replaces the host, while the scheme and path are kept.
        assertEquals("https://127.0.0.1/x", HttpDns.getInstance().resolveUrl("https://open-api.example/x"));
        // The refusal leaves the SDK unvalidated.
        assertFalse(AppManager.getInstance().isValidated());
        assertEquals("1.3.2", JDSmartSDK.getInstance().getVersion());
    }
}
