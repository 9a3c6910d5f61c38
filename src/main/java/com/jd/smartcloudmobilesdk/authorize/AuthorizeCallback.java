/*
 * Callback interface that delivers an authorization result as a code string and a state string.
 */
package com.jd.smartcloudmobilesdk.authorize;

/**
 * 授权结果回调
 */
public interface AuthorizeCallback {
    void onResponse(String code, String state);
}
