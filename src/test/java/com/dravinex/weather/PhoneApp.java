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

    @Override
    public void onCreate() {
        shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        super.onCreate();
    }
}
