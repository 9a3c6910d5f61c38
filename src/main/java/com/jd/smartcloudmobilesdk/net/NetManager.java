/*
 * Thin front over HttpApi, used by feature classes such as IFTTTManager. The get and post
 * overloads forward the path, parameters and callback, always with true as HttpApi's first
 * argument. They pass an empty string when no parameters are given. downLoad checks AppManager's
 * validated flag first and, when it is false, hands the download to AuthorizeValidator inside
 * HttpApi.DownloadCallback instead of starting it.
 */
package com.jd.smartcloudmobilesdk.net;

import com.jd.smartcloudmobilesdk.authorize.AuthorizeValidator;
import com.jd.smartcloudmobilesdk.init.AppManager;

import java.util.Map;

public class NetManager {
    public static void get(String path, ResponseCallback callback) {
        // The headers argument is null, and an empty string stands in for the query.
        HttpApi.get(true, path, null, "", callback);
    }

    public static void get(String path, Map<String, ?> params, ResponseCallback callback) {
        HttpApi.getWithObjectParams(true, path, null, params, callback);
    }

    public static void post(String path, ResponseCallback callback) {
        HttpApi.post(true, path, "", callback);
    }

    public static void post(String path, String params, ResponseCallback callback) {
        HttpApi.post(true, path, params, callback);
    }

    public static void post(String path, Map<String, ?> params, ResponseCallback callback) {
        HttpApi.postWithObjectParams(true, path, params, callback);
    }

    public static void downLoad(String fileUrl, String localPath, String fileName, final ResponseCallback callback)
    {
        // When validated is false, nothing is downloaded here. The arguments are wrapped and
        // passed to AuthorizeValidator.validate, and the caller's callback is only reached through
        // that wrapper.
        if (!AppManager.getInstance().isValidated()) {
            AuthorizeValidator.validate(new HttpApi.DownloadCallback(fileUrl, localPath, fileName, callback));
        } else{
            HttpApi.doPost("DOWN", fileUrl, localPath, fileName, callback);
        }
    }
}
