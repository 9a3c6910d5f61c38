/*
 * Base for one network-configuration task. WiFiConfigManager gives it a parameter object and a
 * callback, then calls onStart, and later onStop. Subclasses call startScan2 to begin a device
 * scan for the configured product, and notifyConfigFailed to report a failure, which is delivered
 * on the main thread.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import android.os.Handler;
import android.os.Looper;

/**
 * 配置网络基类
 */
public abstract class BaseWiFiConfig {

    protected final String tag;

    protected WiFiConfigParam configParam;

    protected WiFiConfigCallback configCallback;

    private Handler mainHandler;

    public BaseWiFiConfig() {
        // Uses the runtime subclass name, so each task subclass gets its own tag.
        this.tag = getClass().getSimpleName();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    protected final void setConfigParam(WiFiConfigParam configParam) {
        this.configParam = configParam;
    }

    protected final void setConfigCallback(WiFiConfigCallback configCallback) {
        this.configCallback = configCallback;
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    /** 启动扫描 */
    protected final void startScan2() {
        String uuid = configParam != null ? configParam.getProductUUID() : "";
        WiFiScanManager.getInstance().startScan(uuid, configCallback);
    }

    /**
     * 配置失败
     */
    final void notifyConfigFailed(final String message) {
        // The failure is dropped when there is no callback; posting moves the call onto the main
        // thread whichever thread reports it.
        if (mainHandler == null || configCallback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                configCallback.onConfigFailed(message);
            }
        });
    }

}
