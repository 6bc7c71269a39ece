/*
 * Each method is a static pass-through to the android.util.Log call of the same level and
 * arguments. The i, w and e methods forward with no check, so callers can use this class
 * everywhere in place of the platform one.
 */
package com.dravinex.util.log;

import com.dravinex.weather.BuildConfig;

/**
 * Logging front of the app: passes each line on to android.util.Log. Verbose lines are passed on
 * only in a debug build.
 */
public final class Log {
    /**
     * The private constructor keeps outside code from creating instances; all members are static.
     */
    private Log() {
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (BuildConfig.DEBUG) {
            android.util.Log.v(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
