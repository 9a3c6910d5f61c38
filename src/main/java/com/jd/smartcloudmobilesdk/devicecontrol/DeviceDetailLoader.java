/*
 * Loads one device's detail for a control page: the cached JSON is parsed and applied first, then,
 * when online, the detail is fetched from the cloud, replaces result, is written back to the same
 * cache and applied again. Applying a detail records the device status and passes the detail to
 * the listener, so a listener may get onDetailLoad twice in one load. The stored status and detail
 * also answer the page's online query, and page commands go out through a NetworkRequester that
 * shares this cache key.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.jd.smartcloudmobilesdk.devicecontrol.model.Result;
import com.jd.smartcloudmobilesdk.devicecontrol.model.ResultDevice;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备详情：先读缓存，再从云端拉取并缓存；H5页面的请求经 requester 发出
 */
final class DeviceDetailLoader {

    /**
     * The device this loader was built for; getControlStatus compares against it to tell the main
     * device from sub-devices.
     */
    String feedId;
    /**
     * true once a load has applied a cached detail
     */
    boolean cacheApplied;
    /**
     * Last applied detail, from cache or cloud; stays null until one parses.
     */
    Result result;
    Gson gson = new Gson();
    /**
     * 缓存文件名，详情以 result 的 JSON 保存
     */
    String cacheKey;
    NetworkRequester requester;
    /**
     * 设备在线状态，取自详情的 device.status，由快照和页面的 config 更新
     */
    private String deviceStatus;

    DeviceDetailLoader(String feedId) {
        this.feedId = feedId;
        // Example: feed id 123 gives the cache file name device_detail_123.
        cacheKey = "device_detail_" + feedId;
        requester = new NetworkRequester();
        // getSnapshot 的流数据合并进同一个缓存
        requester.cacheKey = cacheKey;
    }

    /**
     * 加载设备详情
     *
     * @param feedId   请求的设备id
     * @param isOnline 网络可用时为 true：读完缓存后再从云端拉取；false 时只读缓存
     */
    void loadDevice(String feedId, boolean isOnline,
                    final DeviceControlManager.OnDeviceDataLoadListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        // 先用缓存
        String cache = DeviceCacheUtil.loadFromCache(cacheKey);
        if (!TextUtils.isEmpty(cache)) {
            try {
                result = gson.fromJson(cache, Result.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If parsing throws, result keeps its earlier value and is still applied here when
            // non-null.
            cacheApplied = result != null;
            if (cacheApplied) {
                applyResult(listener);
            }
        }
        // Offline the load ends here, so onFinish follows whatever the cache gave, possibly no
        // detail at all.
        if (!isOnline) {
            if (listener != null) {
                listener.onFinish();
            }
            return;
        }

        JSONObject params = new JSONObject();
        try {
            // Sends the feedId passed to this call; the cache key was built from the constructor's
            // feed id.
            params.put("feed_id", feedId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetManager.post(ApiPaths.GET_DEVICE_DETAIL, params.toString(), new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // A reply that CommonUtil does not count as success is ignored, leaving the cached
                // detail in place.
                if (!CommonUtil.isSuccess(response)) {
                    return;
                }
                try {
                    String resultData = new JSONObject(response).optString("result");
                    Result loaded = gson.fromJson(resultData, Result.class);
                    if (loaded == null) {
                        return;
                    }
                    result = loaded;
                    // Only the text under result is cached, the same shape the cache branch parses
                    // back into Result.
                    DeviceCacheUtil.saveToCache(resultData, cacheKey);
                    applyResult(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String response) {
                // 拉取失败时保留缓存的详情
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Closes the load that began with listener.onStart.
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }

    private void applyResult(DeviceControlManager.OnDeviceDataLoadListener listener) {
        // A detail without device data keeps the previous status.
        if (result.getDevice() != null) {
            setStatus(result.getDevice().getStatus());
        }
        if (listener != null) {
            listener.onDetailLoad(result);
        }
    }

    void setStatus(String status) {
        deviceStatus = status;
    }

    ResultDevice getDevice() {
        return result == null ? null : result.getDevice();
    }

    /**
     * 页面 isOnline 的应答：本设备取当前状态，子设备取详情里的状态
     */
    String getControlStatus(String feedId) {
        String state = null;
        if (feedId.equals(this.feedId)) {
            // The main device reports deviceStatus, which setStatus may have changed since the
            // detail loaded, rather than the status inside the detail.
            state = deviceStatus;
        } else if (getDevice() != null && getDevice().getSub_devices() != null) {
            // If several sub-devices share the feed id, the last match wins; no match leaves state
            // null.
            for (Result sub : getDevice().getSub_devices()) {
                if (sub.getDevice() != null && feedId.equals(sub.getDevice().getFeed_id())) {
                    state = sub.getDevice().getStatus();
                }
            }
        }
        JSONObject answer = new JSONObject();
        JSONObject error = new JSONObject();
        JSONObject res = new JSONObject();
        try {
            error.put("errorCode", 0);
            error.put("errorInfo", "");
            res.put("feed_id", feedId);
            // A null status is sent as an empty string, so an unknown feed id still gets a status
            // 0 answer with result status "".
            res.put("status", state == null ? "" : state);
            answer.put("status", 0);
            answer.put("error", error);
            answer.put("result", res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answer.toString();
    }

    /**
     * 页面的云端请求，应答原样回给页面
     */
    void forwardCommand(WVJBResponseCallback callback, String type, String url, String data) {
        // The page gets the reply through callback.
        requester.postRequest(callback, type, url, data);
    }
}
