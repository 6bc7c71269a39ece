package com.dravinex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The app as the tests' phone starts it: the phone has a device id, as a real phone has, before
 * App.onCreate reads it. Named in robolectric.properties.
 */
public class PhoneApp extends App {
    public static final String DEVICE_ID = "860000000000001";

    /** The last exception that reached the phone runtime's own crash handler. */
    public static volatile Throwable lastCrash;

    /** The phone runtime's crash handler, in place before the app starts: it keeps the exception. */
    private static final Thread.UncaughtExceptionHandler RUNTIME_HANDLER = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable ex) {
            lastCrash = ex;
            ex.printStackTrace();
        }
    };

    @Override
    public void onCreate() {
        shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        // A new process: the runtime's crash handler and none of an earlier test's singletons.
        Thread.setDefaultUncaughtExceptionHandler(RUNTIME_HANDLER);
        try {
            StandIn.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
