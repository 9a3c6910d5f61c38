/*
 * Runs AuthorizeFragment inside a bare Robolectric activity and checks the same login flow as
 * AuthorizeManagerTest, reusing its REDIRECT, navigate and committed helpers. The fragment's root
 * view is the WebView, so the tests read the loaded URL and drive redirects through its shadow.
 * Unlike the activity, the fragment reports a code without being removed. Its goBack tells the
 * host whether it used the back step.
 */
package com.jd.smartcloudmobilesdk.authorize;

import static com.jd.smartcloudmobilesdk.authorize.AuthorizeManagerTest.REDIRECT;
import static com.jd.smartcloudmobilesdk.authorize.AuthorizeManagerTest.committed;
import static com.jd.smartcloudmobilesdk.authorize.AuthorizeManagerTest.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.jd.smartcloudmobilesdk.net.Reply;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeFragmentTest {
    private final List<String> responses = new ArrayList<>();
    private Activity host;
    private AuthorizeFragment fragment;

    @Before
    public void setUp() {
        // Starts the validated cloud stub; the returned stub is not needed here.
        Reply.startValidated();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = AuthorizeFragment.newInstance();
        // commitNow attaches synchronously, so getView is ready as soon as each test begins.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @Test
    public void fragmentLoadsTheUrlAndTheRedirectReachesItsOwnCallback() {
        fragment.authorize("key-j4", REDIRECT, "st-4", (code, state) -> responses.add(code + "/" + state));
        WebView web = (WebView) fragment.getView();
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("key-j4", url.getQueryParameter("client_id"));
        assertEquals("0", url.getQueryParameter("login_type"));

        assertTrue(navigate(web, REDIRECT + "?code=C-4&state=st-4"));
        assertEquals("[C-4/st-4]", responses.toString());
        // The fragment stays added after a code arrives; removing it is left to the host.
        assertTrue(fragment.isAdded());
    }

    @Test
    public void goBackSaysWhetherItConsumedTheStepAndARecreatedViewGetsANewWebView() {
        fragment.smsAuthorize("key-j4", REDIRECT, "st", "13800000000", null, (code, state) -> responses.add(code));
        WebView web = (WebView) fragment.getView();
        committed(web);
        // Only one page is in the history, so goBack has nothing to consume and returns false.
        assertFalse(fragment.goBack());

        String denied = REDIRECT + "?error=access_denied";
        assertTrue(navigate(web, denied));
        assertEquals(denied, shadowOf(web).getLastLoadedUrl());
        committed(web);
        assertTrue(responses.isEmpty());
        assertTrue(fragment.goBack());

        // Detaching destroys the WebView. Reattaching builds a new one and loads the SMS login URL
        // again, with login_type 1.
        host.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        assertTrue(shadowOf(web).wasDestroyCalled());
        host.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        WebView recreated = (WebView) fragment.getView();
        assertNotSame(web, recreated);
        assertEquals("1", Uri.parse(shadowOf(recreated).getLastLoadedUrl()).getQueryParameter("login_type"));
    }
}
