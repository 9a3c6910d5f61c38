/*
 * Sends a signed GET request to the validate address and hands the response to the given callback;
 * passing an AuthorizeValidateCallback stores the outcome in AppManager.
 */
package com.jd.smartcloudmobilesdk.authorize;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.HttpApi;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.DateUtil;

import java.util.HashMap;
import java.util.Map;

public final class AuthorizeValidator {

    /**
     * 发送授权验证请求
     *
     * @param callback 验证结果回调
     */
    public static void validate(ResponseCallback callback) {
        Map<String, String> params = new HashMap<>();
        // One timestamp is sent and also used to derive identity and signature, which ties the
        // three values together.
        String timestamp = DateUtil.currentTimestamp();
        params.put("timestamp", timestamp);
        // client_id comes from AppManager's stored app key rather than from a parameter, so that
        // key must be set before validate is called.
        params.put("client_id", AppManager.getInstance().getAppKey());
        params.put("identity", AppManager.getInstance().getAuthIdentity(timestamp));
        params.put("signature", AppManager.getInstance().getAuthSignature(timestamp));
        HttpApi.getWithObjectParams(false, ApiPaths.validateUrl, null, params, callback);
    }
}
