/*
 * Static SharedPreferences helpers for boolean and string values.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写；file 为 null 时用默认文件，context 为 null 时读返回默认值、写不做事。
 */
public final class PrefsHelper {

    private static final String DEFAULT_FILE = "jdsmart_sdk";

    private static SharedPreferences prefs(Context context, String file) {
        if (context == null) {
            return null;
        }
        // Private mode, so only this app can read the file.
        return context.getSharedPreferences(file == null ? DEFAULT_FILE : file, Context.MODE_PRIVATE);
    }

    /**
     * Returns a boxed Boolean, but it is never null because def is returned when there is no
     * context.
     */
    public static Boolean getBoolean(Context context, String file, String key, boolean def) {
        SharedPreferences sp = prefs(context, file);
        return sp == null ? def : sp.getBoolean(key, def);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        SharedPreferences sp = prefs(context, file);
        if (sp != null) {
            // commit writes to disk synchronously on the calling thread, and its result is
            // discarded.
            sp.edit().putBoolean(key, value).commit();
        }
    }

    public static String getString(Context context, String file, String key, String def) {
        SharedPreferences sp = prefs(context, file);
        return sp == null ? def : sp.getString(key, def);
    }

    public static void putString(Context context, String file, String key, String value) {
        SharedPreferences sp = prefs(context, file);
        if (sp != null) {
            // Per the SharedPreferences contract, a null value removes the key.
            sp.edit().putString(key, value).commit();
        }
    }
}
