/*
 * Sends intents as broadcasts restricted to the host app's own package, through one lazily created
 * instance that holds the application context.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.content.Context;
import android.content.Intent;

/** 把服务的广播发给应用的接收者 */
public final class BroadcastSender {

    /**
     * Created on the first getInstance call and then reused. The context given to later calls is
     * ignored.
     */
    private static BroadcastSender instance;

    private final Context context;

    private BroadcastSender(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the Context
        // it was created with.
        this.context = context.getApplicationContext();
    }

    public static synchronized BroadcastSender getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastSender(context);
        }
        return instance;
    }

    public void sendBroadcast(Intent intent) {
        // Mutates the caller's intent. Setting the package limits delivery to receivers in this
        // app's package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
