/*
 * Holds the two static steps that both authorize pages share: building the signed authorize URL
 * and setting up the WebView that shows it. AuthorizeActivity and AuthorizeFragment call
 * configureWebView before loading, then load the string returned by buildAuthUrl. Device and app
 * values come from AppManager, and the base address comes from ApiPaths.authorizeUrl.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.utils.DateUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class AuthorizeHelper {

    /**
     * 拼装授权登录的url地址
     *
     * @param appKey      应用的key
     * @param redirectUri 回调的地址
     * @param state       状态
     * @param loginType   登录的类型，0：账号密码 1：短信登录
     * @param phoneNumber 手机号码
     * @return 返回完整地址
     */
    static String buildAuthUrl(String appKey, String redirectUri, String state, String loginType, String phoneNumber, String screenMatch) {
        // Query parameters come out in HashMap iteration order, which is not insertion order, so
        // their order in the URL is not fixed.
        Map<String, String> params = new HashMap<>();
        params.put("plat", "Android");
        params.put("hard_platform", Build.MODEL);
        params.put("plat_version", Build.VERSION.RELEASE);
        params.put("app_version", AppManager.getInstance().getVersionName());
        params.put("device_id", AppManager.getInstance().getDeviceUUID());
        params.put("channel", AppManager.getInstance().getChannel());

        // These fixed values request an authorization-code response with read scope and the wap
        // view.
        params.put("response_type", "code");
        params.put("scope", "read");
        params.put("view", "wap");

        params.put("state", TextUtils.isEmpty(state) ? "" : state);
        params.put("client_id", TextUtils.isEmpty(appKey) ? "" : appKey);
        params.put("redirect_uri", TextUtils.isEmpty(redirectUri) ? "" : redirectUri);

        // Null or empty inputs become empty strings, except login type, which defaults to "0"
        // (account and password).
        params.put("login_type", TextUtils.isEmpty(loginType) ? "0" : loginType);
        params.put("phone_number", TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber.trim());
        params.put("screen_match", TextUtils.isEmpty(screenMatch) ? "" : screenMatch.trim());

        // One timestamp feeds the timestamp, identity and signature parameters, so all three are
        // derived from the same instant.
        final String timestamp = DateUtil.currentTimestamp();
        params.put("timestamp", timestamp);
        params.put("identity", AppManager.getInstance().getAuthIdentity(timestamp));
        params.put("signature", AppManager.getInstance().getAuthSignature(timestamp));

        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            sb.append(entry.getKey()).append("=");
            // Values are URL-encoded and keys are not; each pair ends with '&'.
            sb.append(URLEncoder.encode(entry.getValue())).append("&");
        }
        // Drops the trailing '&'. The map always has entries at this point, so the builder is
        // never empty.
        String query = sb.substring(0, sb.length() - 1);

        String url = ApiPaths.authorizeUrl;
        if (!TextUtils.isEmpty(query)) {
            // A base address with no '?' gets '?' before the query; a base that already holds a
            // query gets '&'.
            url += url.contains("?") ? "&" : "?";
            url += query;
        }

        return url;
    }


    /**
     * 配置WebView的相关属性
     *
     * @param webView WebView对象
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public static void configureWebView(WebView webView) {
        if (webView != null) {
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.getSettings().setBuiltInZoomControls(false);

            // The user agent is "jdsmart;android;" followed by the OS release, app version name
            // and device UUID, separated by semicolons.
            webView.getSettings().setUserAgentString("jdsmart;android;" + Build.VERSION.RELEASE + ";" + AppManager.getInstance().getVersionName() + ";" + AppManager.getInstance().getDeviceUUID());

            // The file-URL access settings are set only on API 16 and up, where those setters
            // exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // This static switch turns off remote debugging for every WebView in the process,
                // not just this one.
                WebView.setWebContentsDebuggingEnabled(false);
            }
        }
    }
}
