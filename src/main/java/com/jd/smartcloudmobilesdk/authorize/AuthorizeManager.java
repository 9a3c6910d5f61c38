/*
 * Starts the authorize flow from anywhere using the SDK's stored context, and relays the result to
 * a single callback. authorize and smsAuthorize save the callback and launch AuthorizeActivity
 * with the request values as Intent extras; the activity later calls callbackAuthorize. The
 * remaining methods store user details or an access token in AppManager without showing any UI.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.content.Context;
import android.content.Intent;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.init.JDSmartSDK;

public class AuthorizeManager {


    /**
     * Only the latest callback is kept. A second authorize call before the first finishes replaces
     * it, and the earlier caller gets no result.
     */
    private AuthorizeCallback callback;

    private AuthorizeManager() {
    }

    public static AuthorizeManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * This overload only records the user name, pin and tgt in AppManager; it starts no page and
     * takes no callback.
     */
    public void authorize(String userName, String userPin, String userTgt) {
        AppManager.getInstance().setUserName(userName);
        AppManager.getInstance().setUserPin(userPin);
        AppManager.getInstance().setUserTgt(userTgt);
    }

    public void authorize(String appKey, String redirectUri, String state, AuthorizeCallback callback) {

        this.callback = callback;

        final String loginType = "0";
        final String phoneNumber = "";
        final String screenMatch = "";

        startAuthorizeActivity(appKey, redirectUri, state, loginType, phoneNumber, screenMatch);

    }

    public void smsAuthorize(String appKey, String redirectUri, String state, String phoneNumber, String screenMatch, AuthorizeCallback callback) {

        this.callback = callback;

        final String loginType = "1";

        startAuthorizeActivity(appKey, redirectUri, state, loginType, phoneNumber, screenMatch);
    }


    private static void startAuthorizeActivity(String appKey, String redirectUri, String state, String loginType, String phoneNumber, String screenMatch) {

        final Context context = JDSmartSDK.getInstance().getContext();
        // Without an SDK context the request is silently dropped, even though the callback has
        // already been stored.
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, AuthorizeActivity.class);
        intent.putExtra("appKey", appKey);
        intent.putExtra("redirectUri", redirectUri);
        intent.putExtra("state", state);
        intent.putExtra("loginType", loginType);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("screenMatch", screenMatch);

        // The context may not be an Activity, and Android requires the new-task flag to start an
        // activity from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * AuthorizeActivity passes the redirect's code and state here. The callback is not cleared
     * afterwards.
     */
    public void callbackAuthorize(String code, String state) {

        if (callback != null) {
            callback.onResponse(code, state);
        }

    }


    public void registerAccessToken(String token) {
        AppManager.getInstance().setAccessToken(token);
    }


    private static final class InstanceHolder {
        private static final AuthorizeManager INSTANCE = new AuthorizeManager();
    }
}
