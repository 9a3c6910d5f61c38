package com.jd.smartcloudmobilesdk.net;

/**
 * 以 baseUrl + url 发送请求体，要求 appKey 已通过验证
 */
public final class ValidatedPoster {

    private ValidatedPoster() {
    }

    public static void post(String baseUrl, String url, String body, ResponseCallback callback) {
        HttpApi.post(true, baseUrl + url, body, callback);
    }
}
