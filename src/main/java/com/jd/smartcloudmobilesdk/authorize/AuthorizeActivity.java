/*
 * Shows a full-screen login page built in code: a white title bar with a centered title and a
 * cancel button, a one-pixel divider, and a WebView filling the rest. onCreate reads the app key,
 * redirect URI, state, login type, phone number and screen-match values from the launching Intent.
 * It then configures the WebView through AuthorizeHelper and loads the authorize URL built from
 * those values. Every page navigation passes through shouldOverrideUrlLoading. When a URL begins
 * with the redirect URI and carries a non-empty code query parameter, the code and state go to
 * AuthorizeManager.callbackAuthorize and the activity finishes.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AuthorizeActivity extends Activity {

    private final String tag = "AuthorizeActivity";

    /**
     * Filled from the Intent extras in onCreate. They stay null when the Intent is missing or
     * lacks an extra; AuthorizeHelper turns null or empty values into empty strings, and login
     * type falls back to "0".
     */
    private String appKey, redirectUri, state, loginType, phoneNumber, screenMatch;

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout rootView = new LinearLayout(this);
        rootView.setBackgroundColor(0xFFEDF0F2);
        rootView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(linearLp);

        RelativeLayout titleLayout = new RelativeLayout(this);
        titleLayout.setBackgroundColor(0xFFFFFFFF);
        // The title bar height is 56 dp converted to pixels; at density 2.75, dpToPx gives 56 *
        // 2.75 + 0.5 = 154.5, truncated to 154.
        RelativeLayout.LayoutParams relativeLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(this, 56));
        titleLayout.setLayoutParams(relativeLp);

        //title
        TextView title = createTitleView(this, "授权登录", 18);
        RelativeLayout.LayoutParams centerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleLayout.addView(title, centerLp);

        //close
        TextView closeText = createTitleView(this, "取消", 16);
        int space = dpToPx(this, 16);
        closeText.setPadding(space, space, space, space);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        titleLayout.addView(closeText, closeLp);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the page and sends no callback, so AuthorizeManager's caller
                // hears nothing about a cancelled login.
                finish();
            }
        });

        //centerLine
        View centerLine = new View(this);
        centerLine.setBackgroundColor(0xFFD5D5D5);
        // The height is 1 raw pixel, not dp, so the divider stays one pixel thin at any density.
        LinearLayout.LayoutParams centerLineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        centerLine.setLayoutParams(centerLineLp);

        //WebView
        webView = new WebView(this);
        LinearLayout.LayoutParams webLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webLp);

        // The order of addView calls sets the vertical stacking: title bar, then divider, then the
        // WebView taking the remaining height.
        rootView.addView(titleLayout);
        rootView.addView(centerLine);
        rootView.addView(webView);
        setContentView(rootView);

        Intent intent = getIntent();
        if(intent != null){
            appKey = intent.getStringExtra("appKey");
            redirectUri = intent.getStringExtra("redirectUri");
            state = intent.getStringExtra("state");

            loginType = intent.getStringExtra("loginType");
            phoneNumber = intent.getStringExtra("phoneNumber");
            screenMatch = intent.getStringExtra("screenMatch");
        }

        if(webView != null){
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
                    // Returning true for an empty URL swallows that navigation without loading
                    // anything.
                    if(TextUtils.isEmpty(url)){
                        return true;
                    }

                    // Matching is a plain prefix test on the redirect URI. A redirect that arrives
                    // without a code is not treated as a result and falls through to be loaded
                    // like any other page.
                    if(url.startsWith(redirectUri)){
                        Uri uri = Uri.parse(url);
                        final String code = uri.getQueryParameter("code");
                        // This local state shadows the field and holds the value read from the
                        // redirect URL; that value is what the callback receives.
                        final String state = uri.getQueryParameter("state");
                        if(!TextUtils.isEmpty(code)){
                            AuthorizeManager.getInstance().callbackAuthorize(code, state);
                            finish();
                            return true;
                        }
                    }

                    // Loading through loadUrl and then returning true keeps every navigation
                    // inside this WebView instead of handing it to another app.
                    loadUrl(url);

                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
        }

        // This runs even when the Intent was null; the URL then carries empty client and redirect
        // values.
        loadUrl(AuthorizeHelper.buildAuthUrl(appKey, redirectUri, state, loginType, phoneNumber, screenMatch));
    }

    @Override
    protected void onDestroy() {

        if (webView != null) {
            // The WebView is detached from its parent before destroy, and both steps happen before
            // super.onDestroy.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. Only on the first page does it close the activity,
        // again without any callback.
        if(webView != null && webView.canGoBack()){
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Null or empty URLs are ignored, so an empty result from URL building never reaches the
     * WebView.
     */
    final void loadUrl(String url){
        if(webView != null && !TextUtils.isEmpty(url)){
            webView.loadUrl(url);
        }
    }



    private static TextView createTitleView(Context context, String title, int textSize){
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextSize(textSize);
        textView.setTextColor(0xFF4A4A4A);
        return textView;
    }

    private static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        return (int) (dp * scale + 0.5f);
    }
}
