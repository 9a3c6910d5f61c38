/*
 * Sends open-API requests through ValidatedPoster, always with ApiPaths.OPEN_API_URL as the base
 * and the caller's url as the path; the overloads differ only in how the body is built.
 */
package com.jd.smartcloudmobilesdk.openapi;

import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.net.ValidatedPoster;
import com.jd.smartcloudmobilesdk.utils.JsonUtil;

import java.util.Map;

public class OpenApiManager {
    public static void post(String url,ResponseCallback cb) {
        ValidatedPoster.post(ApiPaths.OPEN_API_URL,url, "",cb);
    }
    public static void post(String url,String body,ResponseCallback cb) {
        ValidatedPoster.post(ApiPaths.OPEN_API_URL,url, body,cb);
    }
    public static void post(String url, Map<String,Object> params, ResponseCallback cb) {
        // A null map becomes an empty body, because mapToJson returns "" for null.
        ValidatedPoster.post(ApiPaths.OPEN_API_URL,url, JsonUtil.mapToJson(params),cb);
    }
}
