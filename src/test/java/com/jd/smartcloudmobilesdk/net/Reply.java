package com.jd.smartcloudmobilesdk.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.stub.CloudStub;
import com.jd.smartcloudmobilesdk.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Records what a cloud call gives its callback; {@link #await()} runs the main looper until onFinish. */
public class Reply extends ResponseCallback {
    public final List<String> events = new ArrayList<>();
    public String body;

    /** Starts the cloud stand-in and the SDK, behind the app-key check as a paying app would be. */
    public static CloudStub startValidated() {
        CloudStub cloud = CloudStub.start();
        AppManager.getInstance().setValidated(true);
        startSdk("test-app-key");
        return cloud;
    }

    /**
     * Starts the SDK and runs the main looper until its DNS answer has landed: Robolectric drops the main looper's
     * messages after each test, so a test must not leave the DNS request in flight.
     */
    public static void startSdk(String appKey) {
        Application app = RuntimeEnvironment.getApplication();
        JDSmartSDK.getInstance().init(app, appKey);
        waitUntil(() -> !PrefsHelper.getString(app, "http_dns", "open-api.example", "").isEmpty());
    }

    @Override
    public void onStart() {
        events.add("start");
    }

    @Override
    public void onSuccess(String response) {
        events.add("success");
        body = response;
    }

    @Override
    public void onFailure(String failure) {
        events.add("failure");
        body = failure;
    }

    @Override
    public void onFinish() {
        events.add("finish");
    }

    /** Makes the call and returns the cloud's reply once it has finished. */
    public static JSONObject call(Consumer<Reply> request) throws Exception {
        Reply reply = new Reply();
        request.accept(reply);
        return reply.await().json();
    }

    public Reply await() throws InterruptedException {
        waitUntil(() -> events.contains("finish"));
        return this;
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5000000);
        }
    }

    public JSONObject json() throws Exception {
        return new JSONObject(body);
    }

    public Object result() throws Exception {
        return json().get("result");
    }
}
