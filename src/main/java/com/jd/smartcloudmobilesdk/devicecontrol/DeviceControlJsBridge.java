/*
 * Routes messages from the device-control web page to network requests, cached device data or the
 * host listener. handleMessage parses each message as JSON and reads its "type". Types registered
 * in actionPaths are forwarded through detailLoader with product_id and feed_id added. The rest go
 * through a switch that calls the requester, builds device JSON locally, fetches another device's
 * detail with postAndRespond, or hands the payload to listener. While detailLoader is unset,
 * messages that use it fail inside the catch-all, whereas a null listener only silences UI
 * actions.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.jd.smartcloudmobilesdk.devicecontrol.model.Result;
import com.jd.smartcloudmobilesdk.devicecontrol.model.ResultDevice;
import com.jd.smartcloudmobilesdk.devicecontrol.model.ResultProduct;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控制详情页js对端方法处理集合
 */
final class DeviceControlJsBridge implements WebViewJavascriptBridge.MessageHandler {

    private static final String URL = "url";
    private static final String DEVICE_DATA = "data";

    /**
     * Maps a page message type to the API path it is forwarded to. The lookup happens before the
     * switch, so a type listed here never reaches the switch.
     */
    private Map<String, String> actionPaths = new HashMap<>();

    /**
     * A type added here is forwarded with no switch case of its own.
     */
    public DeviceControlJsBridge() {
        actionPaths.put("getDeviceHistoryData", ApiPaths.GET_DEVICE_HISTORY_DATA);
        actionPaths.put("getIftttInfoByDeviceInfo", ApiPaths.GET_IFTTT_INFO_BY_DEVICE_INFO);
        actionPaths.put("cleanDeviceHistoryData", ApiPaths.CLEAN_DEVICE_HISTORY_DATA);

        actionPaths.put("getKeyUsers", ApiPaths.GET_KEY_USERS);
        actionPaths.put("writeAliasOfKey", ApiPaths.WRITE_ALIAS_OF_KEY);
        actionPaths.put("unbindKeys", ApiPaths.UNBIND_KEYS);
        actionPaths.put("getSmartLockRecords", ApiPaths.GET_SMART_LOCK_RECORDS);
        actionPaths.put("deleteSmartLockRecords", ApiPaths.DELETE_SMART_LOCK_RECORDS);
        actionPaths.put("clearKeysHistory", ApiPaths.CLEAR_KEYS_HISTORY);
        actionPaths.put("getUserId", ApiPaths.GET_USER_ID);
        actionPaths.put("getWifiHistory", ApiPaths.GET_WIFI_HISTORY);
    }


    /**
     * js callback
     */
    DeviceControlManager.OnDeviceControlListener listener;

    /**
     * Supplies the current feed id, loaded device detail, cache key and request helper used by
     * most handlers. It must be assigned before messages arrive.
     */
    DeviceDetailLoader detailLoader;

    @Override
    public final void handleMessage(String message, WVJBResponseCallback callback) {
        // Any exception thrown while handling, including JSON errors, is swallowed and leaves the
        // callback uncalled, so the page gets no answer.
        try {
            JSONObject jsMessage = new JSONObject(message);
            String type = jsMessage.optString("type");
            if (actionPaths.containsKey(type)) {
                JSONObject data = jsMessage.optJSONObject("data");
                if (data == null) {
                    data = new JSONObject();
                }
                // product_id is added only when the loaded detail has a product.
                // detailLoader.result must already be set.
                if (detailLoader.result.getProduct() != null) {
                    data.put("product_id", detailLoader.result.getProduct().getProduct_id());
                }
                // feed_id is sent as a number. A feedId that is not numeric throws
                // NumberFormatException, which the outer catch swallows.
                data.put("feed_id", Long.parseLong(detailLoader.feedId));
                detailLoader.forwardCommand(callback, type, actionPaths.get(type), data.toString());
                return;
            }
            // An absent type reads as an empty string and falls to default.
            switch (type) {
                /**
                 * 获取网络类型
                 */
                case "getNetworkType":
                    String networkInfo = NetworkRequester.getNetworkInfoJson();
                    if (callback != null) {
                        callback.callback(networkInfo);
                    }
                    break;
                case "post":
                case "POST":
                    // Unlike for the mapped types, data is required here: getJSONObject throws
                    // without it and the message is dropped. The page's url is relative and is
                    // appended to BASE_URL.
                    JSONObject data = jsMessage.getJSONObject("data");
                    data.put("feed_id", Long.parseLong(detailLoader.feedId));
                    detailLoader.forwardCommand(callback, type, ApiPaths.BASE_URL + jsMessage.optString(URL), data.toString());
                    break;

                case "get":
                case "GET":
                    // The url is passed as given, without the BASE_URL prefix used for post.
                    detailLoader.requester.get(jsMessage.optString(URL), callback);
                    break;

                case "isOnline":
                    // Here data is a bare feed id string. An empty one means the device shown on
                    // the page.
                    String feedId = jsMessage.optString(DEVICE_DATA);
                    if (TextUtils.isEmpty(feedId)) {
                        feedId = detailLoader.feedId;
                    }
                    if (callback != null) {
                        callback.callback(detailLoader.getControlStatus(feedId));
                    }
                    break;

                case "getDeviceProperty":
                    JSONObject propertyData = jsMessage.optJSONObject("data");
                    String id = "";
                    if (propertyData != null) {
                        id = propertyData.optString("feed_id");
                    }

                    // A different device's details are fetched from the server. An absent or
                    // identical id is answered from the already loaded detail without a request.
                    if (!TextUtils.isEmpty(id) && !id.equals(detailLoader.feedId)) {
                        JSONObject params = new JSONObject();
                        params.put("feed_id", id);
                        postAndRespond(false, ApiPaths.GET_DEVICE_DETAIL, params.toString(), callback);
                    } else {
                        if (callback != null) {
                            callback.callback(buildDeviceResult(detailLoader.result));
                        }
                    }
                    break;
                case "getSubDevicesProperty":
                    // Unlike getDeviceProperty, the feed id is the data string itself, not a
                    // data.feed_id field.
                    feedId = jsMessage.optString(DEVICE_DATA);
                    if (!TextUtils.isEmpty(feedId) && !feedId.equals(detailLoader.feedId)) {
                        JSONObject params = new JSONObject();
                        params.put("feed_id", feedId);
                        postAndRespond(true, ApiPaths.GET_DEVICE_DETAIL, params.toString(), callback);
                    } else {
                        String result = wrapListResult(subDevicesToList(detailLoader.result));
                        if (callback != null) {
                            callback.callback(result);
                        }
                    }
                    break;
                case "controlDevice":
                    String deviceData = jsMessage.optString(DEVICE_DATA);
                    // data must be a JSON array of commands in string form. Anything else throws
                    // and the message is dropped.
                    JSONArray commands = new JSONArray(deviceData);
                    JSONObject controlParams = new JSONObject();
                    try {
                        controlParams.put("feed_id", Long.parseLong(detailLoader.feedId));
                        controlParams.put("command", commands);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    detailLoader.requester.postRequest(callback, type, ApiPaths.CONTROL_DEVICE, controlParams.toString());
                    break;

                case "getSnapshot":
                    // data is either an object that may carry pullMode, or a plain feed id string.
                    // optJSONObject returns null in the string case, which is what selects
                    // snapshotId below.
                    JSONObject snapshotData = jsMessage.optJSONObject(DEVICE_DATA);
                    // -100 means no pull mode was given
                    int pullMode = -100;
                    if (snapshotData != null && snapshotData.has("pullMode")) {
                        pullMode = snapshotData.optInt("pullMode");
                    }

                    String snapshotId = snapshotData == null ? jsMessage.optString(DEVICE_DATA) : "";
                    JSONObject snapshotParams = new JSONObject();
                    try {
                        snapshotParams.put("feed_id", Long.parseLong(detailLoader.feedId));
                        snapshotParams.put("digest", "");
                        if (pullMode != -100) {
                            snapshotParams.put("pullMode", pullMode);
                        }
                        // feed_id is replaced, as a string, only for a different device. Otherwise
                        // it stays the current numeric id.
                        if (!TextUtils.isEmpty(snapshotId) && !snapshotId.equals(detailLoader.feedId)) {
                            snapshotParams.put("feed_id", snapshotId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    detailLoader.requester.postRequest(callback, type, ApiPaths.GET_SNAPSHOT, snapshotParams.toString());
                    break;
                case "config":
                    // showOnline true maps to status "0" and false to "1", and the new status is
                    // also pushed to detailLoader. The listener receives the raw data string
                    // either way.
                    if (detailLoader.getDevice() != null) {
                        JSONObject configDevice = jsMessage.optJSONObject("data");
                        if (configDevice != null && configDevice.has("showOnline")) {
                            boolean showOnline = configDevice.getBoolean("showOnline");
                            detailLoader.getDevice().setStatus(showOnline ? "0" : "1");
                            detailLoader.setStatus(detailLoader.getDevice().getStatus());
                        }
                    }
                    if (listener != null) {
                        listener.config(jsMessage.optString(DEVICE_DATA));
                    }
                    break;

                case "initDeviceData":
                    // Answers with the cached detail text, or null if nothing is cached.
                    String cachedDetail = DeviceCacheUtil.loadFromCache(detailLoader.cacheKey);
                    if (callback != null) {
                        callback.callback(cachedDetail);
                    }
                    break;

                case "loading":
                    if (listener != null) {
                        listener.showLoading(jsMessage.optBoolean("show"));
                    }
                    break;
                case "openUrl":
                    if (listener != null) {
                        listener.openUrl(jsMessage.optString(URL));
                    }
                    break;
                case "jumpNativePage":
                    if (listener != null) {
                        listener.jumpNativePage(jsMessage.optString(DEVICE_DATA));
                    }
                    break;
                case "open":
                    String url = jsMessage.optString(URL);
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    String protocol = url.substring(0, url.indexOf("//"));
                    if ("http:".equalsIgnoreCase(protocol) || "https:".equalsIgnoreCase(protocol)) {
                        if (listener != null) {
                            listener.openUrl(url);
                        }
                    } else if ("weLian:".equalsIgnoreCase(protocol)) {
                        // weLian links are not handled here
                    }
                    break;
                case "addSubDevice":
                    if (listener != null) {
                        listener.addSubDevice();
                    }
                    break;
                case "jumpSubDevice":
                    if (listener != null) {
                        // getString throws when data is missing, so the refresh is skipped.
                        listener.onRefresh(detailLoader.feedId, jsMessage.getString(DEVICE_DATA));
                    }
                    break;

                case "configActionBar":
                    if (listener != null) {
                        listener.configActionBar(jsMessage.optString(DEVICE_DATA));
                    }
                    break;
                case "closeWindow":
                case "close":
                    if (listener != null) {
                        listener.finish();
                    }
                    break;
                case "toggle_title":
                    JSONObject toggleTitle = jsMessage.optJSONObject(DEVICE_DATA);
                    // A missing toggle_value defaults to -1, so only an explicit 0 hides the
                    // title.
                    int toggleValue = toggleTitle.optInt("toggle_value", -1);
                    boolean show = toggleValue != 0;
                    if (listener != null) {
                        listener.showTitle(show);
                    }
                    break;
                case "setNavigationBarTitle":
                    if (listener != null) {
                        listener.setNavigationBarTitle(jsMessage.optString(DEVICE_DATA));
                    }
                    break;
                case "setNavigationBarRightItem":
                    if (listener != null) {
                        listener.setNavigationBarRightItem(jsMessage.optString(DEVICE_DATA));
                    }
                    break;
                case "shareSTH":
                    if (listener != null) {
                        JSONObject shareData = jsMessage.optJSONObject(DEVICE_DATA);
                        listener.shareSTH(shareData);
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            // malformed messages are ignored
        }
    }

    @Override
    public final void showToast(String msg) {
        if (listener != null) {
            listener.toast(msg);
        }
    }

    /**
     * 显示js 弹窗
     */
    @Override
    public final void showAlert(String msg, WVJBResponseCallback callback) {
        if (listener != null) {
            listener.alert(msg, callback);
        }
    }

    @Override
    public final void onPageLoaded(String url) {
        if (listener != null) {
            listener.notice(url);
        }
    }

    @Override
    public final void setLoading(boolean isLoading) {
        if (listener != null) {
            listener.showLoading(isLoading);
            // merge the pending stream values with the cached device data
            if (isLoading && !JsonUtil.isEmptyArray(detailLoader.requester.streams)) {
                NetworkRequester requester = detailLoader.requester;
                // streams becomes the slim id/value list from the cache merge, or null when no
                // cache exists or it cannot be parsed. The cache file is rewritten as a side
                // effect.
                requester.streams = DeviceCacheUtil.mergeStreamValues(requester.streams, null, true,
                        requester.cacheKey);
            }
        }
    }

    @Override
    public final void onLoadError() {
        if (listener != null) {
            listener.onPageError();
        }
    }

    @Override
    public final void onInit() {
        if (listener != null) {
            // Calls the same listener method as the page's configActionBar message, but with null
            // instead of a data string.
            listener.configActionBar(null);
        }
    }

    /**
     * 发送请求，等待并处理返回结果
     *
     * @param isForSubDevice true：是拉取子设备列表，false：是拉取设备信息
     * @param url            请求的URL
     * @param data           请求的参数
     * @param callback       js的callback
     */
    private void postAndRespond(final boolean isForSubDevice, String url, String data,
                                final WVJBResponseCallback callback) {
        // The callback is called once per response: with a converted result, the raw response or
        // the fixed failure body.
        NetManager.post(url, data, new ResponseCallback() {
            @Override
            public void onSuccess(String res) {
                // Stays empty if the response is not a JSON object, and that empty string is still
                // sent to the page.
                String result = "";
                try {
                    JSONObject response = new JSONObject(res);
                    Gson gson = new Gson();
                    String resultData = response.optString("result");
                    // A non-empty "result" string is parsed into Result with Gson. Otherwise the
                    // whole response text is returned unchanged.
                    if (!TextUtils.isEmpty(resultData)) {
                        Result r = gson.fromJson(resultData, Result.class);
                        if (isForSubDevice) {
                            result = wrapListResult(subDevicesToList(r));
                        } else {
                            result = buildDeviceResult(r);
                        }
                    } else {
                        result = response.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.callback(result);
                }
            }

            @Override
            public void onFailure(final String errorMessage) {
                if (callback != null) {
                    JSONObject result;
                    try {
                        // Mirrors the success envelope, but with status and errorCode -100 and a
                        // fixed network error message. errorMessage itself is not forwarded.
                        result = new JSONObject("{\"status\": -100,\"error\": {\"errorCode\": -100,\"errorInfo\":\"网络异常，请检查您的网络\"}}");
                        callback.callback(result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Builds the success envelope {status:0, error:{errorCode:0, errorInfo:""}, result:{...}} for
     * one device. feed_id is sent twice, as feed_id and id, and protocal_type is always 2. r and
     * its device must be non-null, since only JSONException is caught.
     */
    final String buildDeviceResult(Result r) {
        JSONObject result = new JSONObject();
        JSONObject error = new JSONObject();
        JSONObject res = new JSONObject();
        try {
            error.put("errorCode", 0);
            error.put("errorInfo", "");
            result.put("status", 0);
            result.put("error", error);
            res.put("feed_id", r.getDevice().getFeed_id());
            res.put("id", r.getDevice().getFeed_id());
            res.put("device_name", r.getDevice().getDevice_name());
            res.put("protocal_type", 2);
            // Example: main_sub_type 2 gives is_master 0, and any other value, such as 1, gives
            // is_master 1.
            if (r.getDevice().getMain_sub_type() == 2) {
                res.put("is_master", 0);
            } else {
                res.put("is_master", 1);
            }
            // Without a product the uuid and product_id keys are left out.
            if (r.getProduct() != null) {
                res.put("uuid", r.getProduct().getProduct_uuid());
                res.put("product_id", r.getProduct().getProduct_id());
            }

            result.put("result", res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Uses the same envelope as buildDeviceResult, with an array result. A null list becomes an
     * empty-string result, and any failure yields "" instead of JSON.
     */
    static String wrapListResult(List<JSONObject> list) {
        JSONObject result = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("errorCode", 0);
            error.put("errorInfo", "");
            result.put("status", 0);
            result.put("error", error);
            if (list != null) {
                result.put("result", new JSONArray(list));
            } else {
                result.put("result", "");
            }
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return "";
    }

    /**
     * Returns an empty list, never null, when r or its sub-device list is null, though
     * r.getDevice() itself must be non-null. Each sub device adds one object. If both its device
     * and product are missing, that object is empty.
     */
    static List<JSONObject> subDevicesToList(Result r) {
        if (r != null) {
            List<JSONObject> list = new ArrayList<>();
            if (r.getDevice().getSub_devices() != null) {
                for (Result result : r.getDevice().getSub_devices()) {
                    try {
                        JSONObject res = new JSONObject();
                        ResultDevice device = result.getDevice();
                        ResultProduct product = result.getProduct();
                        if (device != null) {
                            res.put("feed_id", device.getFeed_id());
                            res.put("id", device.getFeed_id());
                            res.put("device_name", device.getDevice_name());
                            res.put("protocal_type", 2);
                            if (device.getMain_sub_type() == 2) {
                                res.put("is_master", 0);
                            } else {
                                res.put("is_master", 1);
                            }
                        }
                        if (product != null) {
                            res.put("uuid", product.getProduct_uuid());
                            res.put("product_id", product.getProduct_id());
                        }
                        list.add(res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return list;
            }
        }
        return new ArrayList<>();
    }

}
