package com.jd.smartcloudmobilesdk.net;

/**
 * 网络请求回调：先 onStart，再 onSuccess 或 onFailure，最后 onFinish，均在主线程。
 */
public abstract class ResponseCallback {

    public void onStart() {
    }

    public abstract void onSuccess(String response);

    public abstract void onFailure(String failure);

    public void onFinish() {
    }
}
