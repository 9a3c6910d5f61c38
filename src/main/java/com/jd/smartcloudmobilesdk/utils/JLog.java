/*
 * Debug logging under the fixed tag "JDSmartSDK". Nothing is logged unless isOpenDebug is set.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.util.Log;

public final class JLog {
    /**
     * A public mutable static, false by default. Any code can switch logging on for the whole
     * process.
     */
    public static boolean isOpenDebug = false;

    private static final String TAG = "JDSmartSDK";

    public static void o(String msg) {
        if (isOpenDebug) {
            Log.d(TAG, msg);
        }
    }
}
