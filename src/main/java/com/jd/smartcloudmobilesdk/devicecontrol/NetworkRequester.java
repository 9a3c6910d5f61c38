/*
 * Sends page requests through NetManager and reports the results to a page callback. On success,
 * postRequest forwards the raw response. For the getSnapshot action it also merges the response's
 * result.streams into the streams array held on this instance, using cacheKey for the first
 * snapshot. On failure it sends a fixed status -100 error JSON instead. get wraps its answer
 * through DataResponseCallback, and getNetworkInfoJson reports the active network's type fields,
 * read from the SDK context.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NetworkRequester {
    final private String wanDeviceTag = "WANDeviceInfo";
    /**
     * Stream array built up across getSnapshot responses; when it is null or empty, the next
     * snapshot is treated as the first one.
     */
    JSONArray streams ;
    /**
     * Passed to the merge only for the first snapshot; later merges pass null.
     */
    String cacheKey;
    String resultText;

    public NetworkRequester() {
    }

    public final void postRequest(final WVJBResponseCallback callback,
                                  final String action, final String urlString, String paramString) {

        NetManager.post(urlString, paramString, new ResponseCallback() {
            @Override
            public void onSuccess(String respString) {
                new StringBuilder(" url = ").append(urlString).append("\n response = ").append(respString);

                if ("getSnapshot".equals(action)) {
                    try {
                        // Only responses that CommonUtil.isSuccess accepts update streams; the
                        // callback below receives respString either way.
                        if (CommonUtil.isSuccess(respString)) {
                            JSONObject jsonObject = new JSONObject(respString);
                            // The result member is read back as JSON text and parsed a second
                            // time, so the snapshot's streams come from inside result.
                            jsonObject = new JSONObject(jsonObject.optString("result"));
                            // The first snapshot, when streams is null or empty, merges with
                            // cacheKey and the flag true. Later snapshots merge into the cached
                            // array.
                            if (JsonUtil.isEmptyArray(streams)) {
                                streams = DeviceCacheUtil.mergeStreamValues(jsonObject.optJSONArray("streams"), null, true, cacheKey);
                            } else {
                                streams = DeviceCacheUtil.mergeStreamValues(jsonObject.optJSONArray("streams"), streams, false, null);
                            }
                        }
                    } catch (Exception e) {
                        // A parse or merge error skips only the cache update; the callback still
                        // runs afterward.
                        e.printStackTrace();
                    }
                }

                if (null != callback) {
                	callback.callback(respString);
                }
            }

            @Override
            public void onFailure(String respString) {

                // The failure text is discarded, so the page always sees the same status -100
                // payload; any error while building it is ignored.
                if (null != callback) {
                	try {
                		callback.callback(new JSONObject("{\"status\": -100,\"error\": {\"errorCode\": -100,\"errorInfo\":\"网络异常，请检查您的网络\"}}").toString());
                	} catch (Throwable t) {
                	}
                }
            }
        });
    }

    /**
     * 页面的 GET 请求，应答包成 {"data": 内容} 回给页面
     */
    public final void get(String urlString, WVJBResponseCallback callback) {
        NetManager.get(urlString, new DataResponseCallback(this, callback));
    }

    /**
     * 获取网络相关信息
     */
    public static String getNetworkInfoJson() {
        ConnectivityManager connectivityManager = (ConnectivityManager) JDSmartSDK.getInstance()
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        JSONObject networkJson = new JSONObject();
        // 无可用网络时返回空对象
        if (networkInfo == null) {
            return networkJson.toString();
        }
        try {
            // Type and SubType are the integer codes NetworkInfo reports, and TypeName and
            // SubTypeName are their readable forms.
            networkJson.put("Type", networkInfo.getType());
            networkJson.put("TypeName", networkInfo.getTypeName());
            networkJson.put("SubType", networkInfo.getSubtype());
            networkJson.put("SubTypeName", networkInfo.getSubtypeName());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return networkJson.toString();
    }

}
