/*
 * Ties one device's detail screen to its data: a DeviceDetailLoader loads the device details, a
 * JavaScript bridge hosts the device's H5 page in a WebView, and live snapshots broadcast by
 * DeviceService are pushed into that page. The loader is the shared state, and its result must be
 * loaded before initH5Data, handlerReceiver or changeDeviceName can use it. initH5Data hands that
 * same loader and the host listener to the bridge handler, and destroy asks DeviceService to
 * unsubscribe the feed. The static helpers post one-shot requests (rename, list, sub-devices,
 * snapshot, timed tasks, unbind) through NetManager, each keyed by feed_id where one is needed.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.jd.smartcloudmobilesdk.devicecontrol.model.Result;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理器
 */
public class DeviceControlManager {

    /**
     * Checked in initH5Data so that no page is loaded once the activity is finishing, and used in
     * destroy as the context for starting DeviceService.
     */
    private Activity activity;
    /**
     * Holds the feed id, the loaded result, the cache key and the Gson instance; once initH5Data
     * runs it is shared with jsHandler, so both work on the same device model.
     */
    private DeviceDetailLoader detailLoader;
    /**
     * Its webView receives the onReceive calls made in handlerReceiver, and callHandler reaches
     * handlers that the page has registered.
     */
    private WebViewJavascriptBridge jsBridge;
    /**
     * Gets its detailLoader and listener only in initH5Data, just before it is handed to the
     * bridge.
     */
    private DeviceControlJsBridge jsHandler;

    /**
     * @param activity
     * @param feedId     设备主键id
     */
    public DeviceControlManager(Activity activity, String feedId) {
        this.activity = activity;
        // The loader is bound to this feed id, and handlerReceiver drops any snapshot whose
        // feed_id differs from it.
        detailLoader = new DeviceDetailLoader(feedId);
        jsBridge = new WebViewJavascriptBridge(activity);
        jsHandler = new DeviceControlJsBridge();
    }

    /**
     * 获取设备信息
     *
     * @param listener
     */
    public void getDeviceInfo(String feedId, OnDeviceDataLoadListener listener) {
        // Behaves like the three-argument form with isOnline set to true.
        detailLoader.loadDevice(feedId, true, listener);
    }

    /**
     * 获取设备信息
     *
     * @param feedId
     * @param isOnline
     * @param listener
     */
    public void getDeviceInfo(String feedId, boolean isOnline, OnDeviceDataLoadListener listener) {
        detailLoader.loadDevice(feedId, isOnline, listener);
    }

    /**
     * 判断缓存是否存在
     *
     * @return
     */
    public boolean isHasApplyCache() {
        // Reports the loader's cacheApplied flag as it stands at call time.
        return detailLoader.cacheApplied;
    }

    /**
     * 加载H5
     *
     * @param webView
     */
    public void initH5Data(WebView webView, OnDeviceControlListener listener) {
        // activity finished or no H5 url
        if (activity.isFinishing() || detailLoader.result == null
                || detailLoader.result.getH5() == null
                || TextUtils.isEmpty(detailLoader.result.getH5().getUrl())) {
            // Returns without touching the WebView, so a caller that runs this before the detail
            // result is loaded gets neither a page nor an error.
            return;
        }
        // The handler fields are set before initData, so calls coming from the page already see
        // the loader and the listener.
        jsHandler.detailLoader = detailLoader;
        jsHandler.listener = listener;
        jsBridge.initData(detailLoader.result.getH5().getUrl(), webView, jsHandler);
    }

    /**
     * 处理广播
     * @param intent
     */
    public void handlerReceiver(Intent intent) {
        // Two actions are handled: MESSAGE_ACTION carries a live snapshot in the extra "snapshot",
        // and INIT_MSG carries the subscription reply in "sub_snapshot". Any other action is
        // ignored.
        String action = intent.getAction();

        if (action.equals(DeviceService.MESSAGE_ACTION)) {
            final String snapshot = intent.getStringExtra("snapshot");

            try {
                // A missing or malformed message throws here, or on the null body below. The catch
                // swallows it and skips both the feed check and the status update, while the
                // snapshot is still forwarded after the try.
                JSONObject snapshotData = new JSONObject(snapshot).optJSONObject("body");
                // feedId check
                if (!snapshotData.optString("feed_id").equals(detailLoader.feedId)) {
                    return;
                }

                // update data
                JSONObject data = snapshotData.optJSONObject("data");
                if (data != null) {
                    // The new status is copied from data.result.status into the device model and
                    // then into the loader. For example, a body {"feed_id": id, "data": {"result":
                    // {"status": "1"}}} sets both to "1". If status is absent, optString gives "".
                    JSONObject main = data.optJSONObject("result");
                    if (main != null && detailLoader.result.getDevice() != null) {
                        detailLoader.result.getDevice().setStatus(main.optString("status"));
                        detailLoader.setStatus(detailLoader.result.getDevice().getStatus());
                    }
                }
            } catch (Exception e) {
            }
            // 回调快照数据
            if (!TextUtils.isEmpty(snapshot)) {
                try {
                    // The page is reached in two ways: a global onReceive function called through
                    // a javascript: URL, and the bridge handler onDeviceStateChange. A failure of
                    // the first does not stop the second.
                    jsBridge.webView.loadUrl("javascript:onReceive(" + toJsArgument(snapshot) + ");");
                } catch (Exception e) {
                }
                jsBridge.callHandler("onDeviceStateChange", snapshot);
            }
        } else if (action.equals(DeviceService.INIT_MSG)) {
            final String sub_snapshot = intent.getStringExtra("sub_snapshot");
            try {
                // Same feed check as for live snapshots: a reply for another feed returns before
                // it reaches the page.
                JSONObject subSnapshotData = new JSONObject(sub_snapshot).optJSONObject("body");
                // feedId check
                if (!subSnapshotData.optString("feed_id").equals(detailLoader.feedId)) {
                    return;
                }
            } catch (Exception e) {
            }
            if (!TextUtils.isEmpty(sub_snapshot)) {
                try {
                    // For the subscription reply only onReceive is called; the bridge handler is
                    // not.
                    jsBridge.webView.loadUrl("javascript:onReceive(" + toJsArgument(sub_snapshot) + ");");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Serializes a JSON message as an object literal for a javascript: URL.
     */
    private static String toJsArgument(String json) throws JSONException {
        // Parsing and re-serializing yields a valid JSON object literal, and bad input throws
        // JSONException. U+2028 and U+2029 are escaped because older JavaScript treats them as
        // line breaks inside strings. % becomes %25 because a javascript: URL is percent-decoded
        // before it runs, so a value "50%" still reaches the script as "50%".
        return new JSONObject(json).toString()
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
                .replace("%", "%25");
    }

    /**
     *
     * 销毁页面停止接收消息
     */
    public void destroy() {

        // Unsubscribing goes through DeviceService, which clears its real-time flag; it is sent
        // also while the activity is finishing, as it is when destroy is called on exit.
        if(activity != null){
            // The explicit class targets DeviceService. Its handleSnapshotAction ignores the
            // intent when feed_id is empty; otherwise it clears D_DETAIL and sends unsub_snapshot
            // on the socket.
            Intent intent = new Intent();
            intent.setClass(activity, DeviceService.class);
            intent.setAction(DeviceService.UNSUB_SNAPSHOT);
            intent.putExtra("feed_id", detailLoader.feedId);
            activity.startService(intent);
        }
    }
    /**
     * 编辑设备昵称
     *
     * @param newDeviceName
     * @param feedId
     * @param callback
     */
    public static void editDeviceName(String newDeviceName, String feedId,
                                      ResponseCallback callback) {
        // Both feed_id and device_name are sent as strings.
        Map<String, String> params = new HashMap<>();
        params.put("feed_id", feedId);
        params.put("device_name", newDeviceName);
        NetManager.post(ApiPaths.EDIT_DEVICE_NAME, params, callback);
    }

    /**
     * change device name.
     * @param name
     */
    public void changeDeviceName(String name){
        // Needs a loaded result that has a device. The renamed result is serialized with the
        // loader's Gson and written under the loader's cache key, replacing the cached copy for
        // that key.
        detailLoader.result.getDevice().setDevice_name(name);
        String json = detailLoader.gson.toJson(detailLoader.result);
        DeviceCacheUtil.saveToCache(json, detailLoader.cacheKey);
    }

    /**
     * 获取设备列表
     *
     * @param callback
     */
    public static void getDeviceList(ResponseCallback callback) {
        // Posted with no parameters of its own.
        NetManager.post(ApiPaths.DEVICE_LIST, callback);
    }

    /**
     * 获取子设备列表
     *
     * @param feedId
     * @param callback
     */
    public static void getSubDevices(String feedId, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("feed_id", feedId);
        NetManager.post(ApiPaths.SUB_DEVICES, params, callback);
    }

    /**
     * 获取设备快照
     *
     * @param feedId
     */
    public static void getSnapshotWithFeedId(
            String feedId, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("feed_id", feedId);
        NetManager.post(ApiPaths.SNAPSHOT, params, callback);
    }

    /**
     * 获取当前设备定时任务
     *
     * @param feedId
     */
    public static void getDeviceTimeTaskWithFeedId(String feedId, ResponseCallback callback) {

        HashMap<String, String> params = new HashMap<>();
        params.put("feed_id", feedId);
        NetManager.post(ApiPaths.DEVICE_TIME_TASK, params, callback);
    }

    /**
     * 解绑
     *
     * @param feedId
     * @param forceUnbind
     * @param callback
     */
    public static void unbindDevice(String feedId, String forceUnbind,
                                    ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // Unlike the other calls, feed_id is sent here as a long. A non-numeric or null feedId
        // throws NumberFormatException before any request is made.
        params.put("feed_id", Long.parseLong(feedId));
        params.put("force", forceUnbind);
        NetManager.post(ApiPaths.UNBIND_DEVICE, params, callback);
    }

    /**
     * Implemented by the hosting screen; initH5Data passes the implementation to jsHandler
     * together with the loader.
     */
    public interface OnDeviceControlListener {
        /**
         * 打开链接
         */
        void openUrl(String url);

        /**
         * addSubDevice
         */
        void addSubDevice();

        /**
         * 页面出错点击刷新
         */
        void onPageError();

        /**
         * 设置标题
         *
         * @param title 标题
         */
        void setNavigationBarTitle(String title);

        /**
         * 设置右上角按钮
         *
         * @param menuInfo 按钮信息
         */
        void setNavigationBarRightItem(String menuInfo);

        /**
         * 跳转到原生页面
         *
         * @param pageInfo 页面标识
         */
        void jumpNativePage(String pageInfo);

        /**
         * 弹窗
         *
         * @param text     弹窗信息
         * @param callBack 确认按键回调
         */
        void alert(String text, WVJBResponseCallback callBack);

        /**
         * 吐司
         *
         * @param text
         */
        void toast(String text);

        /**
         * Toast提示
         *
         * @param msg
         */
        void notice(String msg);

        /**
         * 分享信息
         *
         * @param json
         */
        void shareSTH(JSONObject json);

        /**
         * 设置加载状态
         */
        void showLoading(boolean showLoading);

        /**
         * 展示标题
         *
         * @param show
         */
        void showTitle(boolean show);

        /**
         * 配置
         *
         * @param supportType
         */
        void config(String supportType);

        /**
         * ActionBar配置
         *
         * @param title
         */
        void configActionBar(String title);

        /**
         * Finish page.
         */
        void finish();

        /**
         * 设备刷新
         */
        void onRefresh(String type, String state);

        /**
         * 设备局域网状态变化
         *
         * @param lanStatus 局域网状态
         */
        void onLanStatusChange(int lanStatus);
    }

    /**
     * call back
     */
    public interface OnDeviceDataLoadListener {

        /**
         * load start.
         */
        void onStart();

        /**
         * result.
         *
         * @param result
         */
        void onDetailLoad(Result result);

        /**
         * load finish.
         */
        void onFinish();
    }
}
