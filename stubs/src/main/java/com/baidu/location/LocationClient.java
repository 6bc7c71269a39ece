/*
 * Stand-in for the location SDK's LocationClient: the version of the SDK that this app calls is
 * not served, and there is no location server here. It takes its fix from Java system properties
 * on this machine:
 *   location.city       the city, e.g. 上海市 (no city: the answer is error 62, no fix)
 *   location.detail     the street address (optional)
 *   location.latitude, location.longitude, location.radius   the point (optional)
 * start() begins locating and tells the changed-listeners; getLocation() answers the
 * receive-listeners with the JSON the SDK gives; stop() stops it.
 */
package com.baidu.location;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    public static final String SUCCESS = "161";
    public static final String NO_FIX = "62";

    private final List<LocationChangedListener> changedListeners = new ArrayList<LocationChangedListener>();
    private final List<ReceiveListener> receiveListeners = new ArrayList<ReceiveListener>();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void addLocationChangedlistener(LocationChangedListener listener) {
        changedListeners.add(listener);
    }

    public void addRecerveListener(ReceiveListener listener) {
        receiveListeners.add(listener);
    }

    public void setCoorType(String type) {
    }

    public void setProdName(String name) {
    }

    public void setServiceMode(LocServiceMode mode) {
    }

    public void setTimeSpan(int span) {
    }

    public void openGPS() {
    }

    public void closeGPS() {
    }

    public void setAddrType(String type) {
    }

    public void start() {
        started = true;
        for (LocationChangedListener l : new ArrayList<LocationChangedListener>(changedListeners)) {
            l.onLocationChanged();
        }
    }

    public void stop() {
        started = false;
    }

    /** Asks for a fix; the answer goes to the receive-listeners. Returns 0, or 1 when stopped. */
    public int getLocation() {
        if (!started) {
            return 1;
        }
        String json = answer();
        for (ReceiveListener l : new ArrayList<ReceiveListener>(receiveListeners)) {
            l.onReceive(json);
        }
        return 0;
    }

    private static String answer() {
        String city = System.getProperty("location.city");
        try {
            JSONObject root = new JSONObject();
            JSONObject result = new JSONObject();
            root.put("result", result);
            if (city == null || city.length() == 0) {
                result.put("error", NO_FIX);
                return root.toString();
            }
            result.put("error", SUCCESS);
            JSONObject content = new JSONObject();
            JSONObject point = new JSONObject();
            point.put("x", System.getProperty("location.longitude", "0"));
            point.put("y", System.getProperty("location.latitude", "0"));
            content.put("point", point);
            content.put("radius", System.getProperty("location.radius", "100"));
            JSONObject addr = new JSONObject();
            addr.put("city", city);
            addr.put("detail", System.getProperty("location.detail", city));
            content.put("addr", addr);
            root.put("content", content);
            return root.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
