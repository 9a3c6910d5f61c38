/*
 * Drives AuthorizeManager through the AuthorizeActivity it starts. The manager launches an intent,
 * openedPage builds the activity from that intent, and webView picks the WebView out of the page's
 * layout. Redirects are tested by handing URLs straight to the installed WebViewClient through
 * navigate, with committed marking a page as loaded into the history. AuthorizeManager is one
 * shared instance, so tearDown clears its callback, user fields and token. One test checks that
 * those user fields and the token reach the cloud as request headers.
 */
package com.jd.smartcloudmobilesdk.authorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeManagerTest {
    /**
     * Also used by AuthorizeFragmentTest; test redirects are built by appending a query to it.
     */
    static final String REDIRECT = "https://app.example/cb";

    private final List<String> responses = new ArrayList<>();
    private CloudStub cloud;

    @Before
    public void setUp() {
        cloud = Reply.startValidated();
    }

    @After
    public void tearDown() {
        // The three-string overload sets the user, pin and tgt fields; passing nulls resets what
        // userFieldsAndTokenTravelWithCloudCalls stored.
        AuthorizeManager.getInstance().authorize(null, null, null);
        AuthorizeManager.getInstance().registerAccessToken(null);
    }

    @Test
    public void authorizeOpensThePageAndTheRedirectReportsCodeAndState() {
        AuthorizeManager.getInstance().authorize("key-j3", REDIRECT, "st-3", (code, state) -> responses.add(code + "/" + state));
        AuthorizeActivity page = openedPage();
        WebView web = webView(page);

        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(ApiPaths.authorizeUrl + "?"));
        Uri url = Uri.parse(loaded);
        assertEquals("key-j3", url.getQueryParameter("client_id"));
        assertEquals(REDIRECT, url.getQueryParameter("redirect_uri"));
        assertEquals("st-3", url.getQueryParameter("state"));
        assertEquals("0", url.getQueryParameter("login_type"));
        String timestamp = url.getQueryParameter("timestamp");
        // identity and signature must equal what AppManager computes for the same timestamp read
        // back from the URL.
        assertEquals(AppManager.getInstance().getAuthIdentity(timestamp), url.getQueryParameter("identity"));
        assertEquals(AppManager.getInstance().getAuthSignature(timestamp), url.getQueryParameter("signature"));

        assertTrue(navigate(web, REDIRECT + "?code=C-3&state=st-3"));
        assertEquals("[C-3/st-3]", responses.toString());
        // A redirect carrying a code reports it and ends the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void redirectWithoutCodeLoadsLikeAPageAndBackWalksTheHistoryFirst() {
        // The phone number is passed with surrounding spaces, and the URL carries it trimmed; the
        // fifth argument here is "1".
        AuthorizeManager.getInstance().smsAuthorize("key-j3", REDIRECT, "st", " 13800000000 ", "1",
                (code, state) -> responses.add(code));
        AuthorizeActivity page = openedPage();
        WebView web = webView(page);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("1", url.getQueryParameter("login_type"));
        assertEquals("13800000000", url.getQueryParameter("phone_number"));
        // Marks the login page as loaded, so the denied page becomes a second history entry.
        committed(web);

        String denied = REDIRECT + "?error=access_denied&state=st";
        // A redirect with no code is loaded as an ordinary page and gives no callback.
        assertTrue(navigate(web, denied));
        assertEquals(denied, shadowOf(web).getLastLoadedUrl());
        committed(web);
        // An empty URL is swallowed: nothing loads.
        assertTrue(navigate(web, ""));
        assertEquals(denied, shadowOf(web).getLastLoadedUrl());
        assertTrue(responses.isEmpty());

        // With two entries, the first back press steps the WebView back and keeps the page open.
        // The second press, with nothing left to go back to, finishes the page.
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void cancelClosesThePageWithoutACallback() {
        AuthorizeManager.getInstance().authorize("key-j3", REDIRECT, "st", (code, state) -> responses.add(code));
        AuthorizeActivity page = openedPage();
        // The title bar is the root's first child, and its second child acts as cancel.
        ViewGroup titleBar = (ViewGroup) rootOf(page).getChildAt(0);

        titleBar.getChildAt(1).performClick();
        assertTrue(page.isFinishing());
        assertTrue(responses.isEmpty());
    }

    @Test
    public void userFieldsAndTokenTravelWithCloudCalls() throws Exception {
        AuthorizeManager.getInstance().authorize("user-1", "pin-1", "tgt-1");
        AuthorizeManager.getInstance().registerAccessToken("token-1");

        Reply reply = new Reply();
        NetManager.get(ApiPaths.LIST_CARDS, reply);
        reply.await();
        // lastHeaders is keyed by request path, so the full endpoint URL is cut down to its path.
        Map<String, String> headers = cloud.lastHeaders.get(URI.create(ApiPaths.LIST_CARDS).getPath());
        // The token and the pin and tgt user fields all travel as headers of an ordinary cloud
        // call.
        assertEquals("token-1", headers.get("accesstoken"));
        assertEquals("pin-1", headers.get("pin"));
        assertEquals("tgt-1", headers.get("tgt"));
    }

    /** Takes the intent the SDK context started and creates the activity from it. */
    private static AuthorizeActivity openedPage() {
        // The manager starts the page from the application context. The shadow keeps that intent,
        // which must name AuthorizeActivity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthorizeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthorizeActivity.class, intent).setup().get();
    }

    private static ViewGroup rootOf(AuthorizeActivity page) {
        // The content view holds one root layout, whose children are the title bar first and the
        // WebView at index 2.
        return (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(AuthorizeActivity page) {
        return (WebView) rootOf(page).getChildAt(2);
    }

    /** The page last asked for has loaded: it enters the WebView's history. */
    static void committed(WebView web) {
        // Without this the shadow's history stays empty, and back steps cannot be tested.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
    }

    /** A main-frame navigation to url, as the WebView hands it to the client the code installed. */
    static boolean navigate(WebView web, String url) {
        // Uses the WebResourceRequest overload, reporting a main-frame GET redirect with no
        // gesture. The client's boolean is returned, and true means the client handled the URL
        // itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
