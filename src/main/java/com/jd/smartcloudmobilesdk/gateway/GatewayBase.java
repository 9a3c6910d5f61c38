/*
 * Base for gateway classes, giving each subclass its simple class name as a tag and a main-thread
 * Handler.
 */
package com.jd.smartcloudmobilesdk.gateway;

import android.os.Handler;
import android.os.Looper;

class GatewayBase {

    protected final String tag = getClass().getSimpleName();

    protected Handler mainHandler;

    GatewayBase() {
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
