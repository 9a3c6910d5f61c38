/*
 * Embeds the same login page as a Fragment whose whole view is one WebView, so a host can place
 * the page inside its own layout. The host calls authorize or smsAuthorize to store the request
 * values and callback. The URL is loaded at once if the view exists, and again in onCreateView, so
 * calling before or after view creation both end with the page loaded. A redirect carrying a code
 * goes to the stored callback while the fragment stays open. goBack lets the host route the back
 * key into the WebView history.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AuthorizeFragment extends Fragment {

    private final String tag = "AuthorizeFragment";

    private WebView webView;
    private WebChromeClient chromeClient;
    private AuthorizeCallback callback;

    private String appKey, redirectUri, state, loginType, phoneNumber, screenMatch;


    public static AuthorizeFragment newInstance(){
        return new AuthorizeFragment();
    }

    public void authorize(String appKey, String redirectUri, String state, AuthorizeCallback callback){
        // Null arguments become empty strings, so buildAuthUrl's null check passes once either
        // authorize method has run.
        this.appKey = appKey == null ? "" : appKey;
        this.redirectUri = redirectUri == null ? "" : redirectUri;
        this.state = state == null ? "" : state;

        loginType = "0";
        phoneNumber = "";
        screenMatch = "";

        this.callback = callback;

        loadUrl(buildAuthUrl());
    }

    public void smsAuthorize(String appKey, String redirectUri, String state, String phoneNumber, String screenMatch, AuthorizeCallback callback){
        this.appKey = appKey == null ? "" : appKey;
        this.redirectUri = redirectUri == null ? "" : redirectUri;
        this.state = state == null ? "" : state;

        loginType = "1";
        // Phone number and screen match are stored as given, even when null. AuthorizeHelper maps
        // null or empty values to an empty string and trims the rest.
        this.phoneNumber = phoneNumber;
        this.screenMatch = screenMatch;

        this.callback = callback;

        loadUrl(buildAuthUrl());
    }

    /**
     * Returns false when there is no history or no view, which tells the host to handle back
     * itself.
     */
    public boolean goBack(){
        if(webView != null && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return false;
    }


    /**
     * A null client is ignored. A client set before the view exists is kept and applied in
     * onCreateView.
     */
    public void setWebChromeClient(WebChromeClient chromeClient){
        if(chromeClient != null){
            this.chromeClient = chromeClient;
            if(webView != null){
                webView.setWebChromeClient(chromeClient);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Activity activity = getActivity();

        if(webView == null){
            webView = new WebView(activity);
        }

        View root = webView;

        if(webView != null){
            setWebChromeClient(chromeClient);
            AuthorizeHelper.configureWebView(webView);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    if(TextUtils.isEmpty(url)){
                        return true;
                    }

                    if(url.startsWith(redirectUri)){
                        Uri uri = Uri.parse(url);
                        final String code = uri.getQueryParameter("code");
                        final String state = uri.getQueryParameter("state");
                        // With no callback registered, a redirect carrying a code is not consumed;
                        // it is loaded as a normal page instead.
                        if(callback != null && !TextUtils.isEmpty(code)){
                            callback.onResponse(code, state);
                            return true;
                        }
                    }

                    loadUrl(url);

                    return true;
                }
            });

        }

        // Before any authorize call appKey is null, so buildAuthUrl returns an empty string,
        // loadUrl skips it, and the WebView stays blank.
        loadUrl(buildAuthUrl());

        return root;
    }

    @Override
    public void onDestroyView() {

        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            // a destroyed WebView must not be reused by the next onCreateView
            webView = null;
        }


        super.onDestroyView();
    }

    final void loadUrl(String url){
        if(webView != null && !TextUtils.isEmpty(url)){
            webView.loadUrl(url);
        }
    }

    /**
     * The null check covers only the key and the redirect URI; both are non-null after either
     * authorize method.
     */
    private String buildAuthUrl(){
        if(appKey != null && redirectUri != null){
            return AuthorizeHelper.buildAuthUrl(appKey, redirectUri, state, loginType, phoneNumber, screenMatch);
        }
        return "";
    }
}
