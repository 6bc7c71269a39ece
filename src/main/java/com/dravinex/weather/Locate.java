/*
 * Delivers location fixes to registered LocationListener objects from two sources. The first is
 * the platform LocationManager, through a per-listener Listener wrapper held in the static
 * wrappers map. The second is the Baidu location client, whose JSON results BaiduListener parses
 * into a LocationEx and hands to every stored wrapper. requestLocationUpdates stores a wrapper,
 * registers it with the enabled non-passive providers and then asks the Baidu client for a fix;
 * removeLocationUpdates takes the wrapper out of the map and unregisters it. Both sources write
 * the newest fix into App.lastLocation, and wrappers add combined events under the ALL_PROVIDER
 * name.
 */
package com.dravinex.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.LocationChangedListener;
import com.baidu.location.ReceiveListener;
import com.dravinex.util.log.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Locate {
	/**
	 * Every entry point is static, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private Locate() {
	}
	
	private static final String BAIDU_TAG = "baidu";
	
	/**
	 * Matches the provider name given to each LocationEx built from a Baidu result, so callers can
	 * compare getProvider() against it.
	 */
	public static final String BAIDU_PROVIDER = BAIDU_TAG;
	public static final String PASSIVE_PROVIDER = LocationManager.PASSIVE_PROVIDER;
	/**
	 * Pseudo provider name that wrappers pass to onStatusChanged, onProviderEnabled and
	 * onProviderDisabled for events that sum up all registered providers.
	 */
	public static final String ALL_PROVIDER = "all";
	/**
	 * How long after a GPS request the watchdog thread waits before it reports GPS as temporarily
	 * unavailable, when no GPS fix has come by then.
	 */
	private static int GPS_TIMEOUT = 1000 * 30; // ms
	
	/**
	 * A Location that also carries street and city text, which onReceive fills in. Both stay null
	 * when the response has no addr object, and a key missing inside addr yields an empty string
	 * because optString is used.
	 */
	public static class LocationEx extends Location {
		public LocationEx(String provider) {
			super(provider);
		}
		
		public String getAddress() {
			return street;
		}
		public String getCity(){
			return city;
		}
		
		private String street;
		private String city;
	}
	
	/**
	 * Receives callbacks from the Baidu client: a change notice triggers a new request, onReceive
	 * parses the answer, and run() is the delayed retry after a network error.
	 */
	public static class BaiduListener implements LocationChangedListener, ReceiveListener, Runnable {
		/*
		 *   Expected success json structure:
		 *   {"result": {"error": "161"}, "content": {"addr": {"city": ..., "detail": ...}, "point": {"y": ..., "x": ...}, "radius": ...}}
		 */
		
		private static final String BAIDU_NET_ERROR = "InternetException";
		/**
		 * The only result code onReceive treats as success; any other code is logged as a failure.
		 */
		private static final String BAIDU_SUCCESS = "161";
		private static final String BAIDU_RESULT = "result";
		private static final String BAIDU_ERROR = "error";
		
		private static final String BAIDU_ADDR = "addr";
		private static final String BAIDU_CITY = "city";
		private static final String BAIDU_DETAIL = "detail";
		
		private static final String BAIDU_CONTENT = "content";
		private static final String BAIDU_POINT = "point";
		private static final String BAIDU_y = "y";
		private static final String BAIDU_X = "x";
		private static final String BAIDU_RADIUS = "radius";
		
		private static final int NET_ERROR_DELAY = 60 * 1000;
		/**
		 * Optional monitor, may be null; after each successful fix notifyAll wakes the threads
		 * waiting on it.
		 */
		private Object object;
		
		
		public BaiduListener(Object object) {
			this.object = object;
		}
		
		@Override
		public void onLocationChanged() {
			Log.v(BAIDU_TAG, "Detect location changed!");
			// Only asks for a fresh fix; the answer arrives later through onReceive.
			App.getApp().mLocationClient.getLocation();
		}
		
		@Override
		public void onReceive(String json) {
			if (json != null) {
				Log.v(BAIDU_TAG, json);
				// A bare network-error marker arrives instead of JSON, and run() is rescheduled 60
				// s later; new Handler() binds to the calling thread's Looper, so this callback
				// needs a Looper thread.
				if (BAIDU_NET_ERROR.equals(json)) {
					Log.w(BAIDU_TAG, String.format("Network error while getting location, delay %1$dms to retry.", NET_ERROR_DELAY));
					new Handler().postDelayed(this, NET_ERROR_DELAY);
				}else {
					try {
						// A non-object value makes the cast throw, and a missing result, error,
						// content, point, x, y or radius key makes getJSONObject/getString throw;
						// the catch below logs both cases.
						JSONObject root = (JSONObject) new JSONTokener(json).nextValue();
						if (BAIDU_SUCCESS.equals(root.getJSONObject(BAIDU_RESULT).getString(BAIDU_ERROR))) {
							LocationEx location = new LocationEx(BAIDU_TAG);
							JSONObject content = root.getJSONObject(BAIDU_CONTENT);
							JSONObject point = content.getJSONObject(BAIDU_POINT);
							// x is longitude and y is latitude; the values are read as strings and
							// parsed, so text that is not a number throws NumberFormatException
							// into the same catch.
							location.setLongitude(Double.valueOf(point.getString(BAIDU_X)));
							location.setLatitude(Double.valueOf(point.getString(BAIDU_y)));
							location.setAccuracy(Float.valueOf(content.getString(BAIDU_RADIUS)));
							JSONObject addr = content.optJSONObject(BAIDU_ADDR);
							if (addr != null) {
								location.street = addr.optString(BAIDU_DETAIL);
								location.city = addr.optString(BAIDU_CITY);
							}
							// Locks the map so registration or removal on another thread cannot
							// change it during the loop; each callback's exception is caught so
							// one failing listener does not stop the rest.
							synchronized (wrappers) {
								for (Listener i : wrappers.values()) {
									try {
										i.onLocationChanged(location);									
									} catch (Exception e) {
										Log.e(BAIDU_TAG, "Call back failed.", e);
									}
								}
							}
							App.getApp().lastLocation = location;
							if (object != null) {
								// notifyAll requires holding the object's monitor.
								synchronized (object) {
									object.notifyAll();
								}
							}
						}else {
							Log.e(BAIDU_TAG, "Baidu location failed: " + json);
						}
					} catch (Exception e) {
						// A parse failure is only logged at verbose level and schedules no retry.
						Log.v(BAIDU_TAG, "Receive location error: " + json, e);
					}
				}
			}else{
				Log.e(BAIDU_TAG, "json == null");
			}
		}

		@Override
		public void run() {
			// The return code of the retried request is only logged.
			int result = App.getApp().mLocationClient.getLocation();
			Log.v(BAIDU_TAG, String.format("Retry to obtain location: %1$d.", result));
		}
	}
	
	/**
	 * Wraps one client LocationListener and registers itself with LocationManager. It tracks each
	 * provider's last status to derive ALL_PROVIDER events and is also the Runnable for the GPS
	 * watchdog thread.
	 */
	static class Listener implements android.location.LocationListener, Runnable {
		private final LocationListener listener;
		private LinkedList<Provider> providers;
		private Looper looper;
		/**
		 * volatile because these flags are written by callbacks or removal and read by the
		 * watchdog's posted runnable, possibly on another thread.
		 */
		private volatile boolean removed;
		private volatile boolean gpsFixed;
		
		/**
		 * Pairs a provider name with its last reported status, which starts as AVAILABLE.
		 */
		private static class Provider {
			String name;
			int status;
			
			Provider(String name) {
				this.name = name;
				this.status = LocationProvider.AVAILABLE;
			}
			
		}
			
		
		Listener(LocationListener listener) {
			this.listener = listener;
		}
		
		public void removeLocationUpdates() {
			LocationManager lm = (LocationManager) App.getApp().getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(this);
			// Setting this after removeUpdates keeps a pending watchdog post from reporting GPS
			// status to a listener that is no longer registered.
			removed = true;
			Log.v(Listener.class.getName(), "removeUpdates for " + listener);
		}
		
		public boolean requestLocationUpdates(long minTime, float minDistance, Looper looper) {
			LocationManager lm = (LocationManager) App.getApp().getSystemService(Context.LOCATION_SERVICE);
			// getProviders(true) returns only enabled providers; passive is removed, so when only
			// passive is enabled the method returns false and leaves providers and looper unset.
			List<String> ps = lm.getProviders(true);
			ps.remove(PASSIVE_PROVIDER);
			if (!ps.isEmpty()) {
				// minTime has a floor of 60 s, so the -1 from the one-argument overload becomes
				// 60000; a negative minDistance becomes 100 m, while 0 or more is kept.
				minTime = Math.max(60 * 1000, minTime);
				if(minDistance < 0) {
					minDistance = 100;
				}
				// Falls back from the given looper to the calling thread's looper, then to the
				// main looper.
				if (looper == null) {
					looper = Looper.myLooper();
					if (looper == null) {
						looper = Looper.getMainLooper();
					}
				}
				this.looper = looper;
				// Replaced on every successful call, so status tracking covers only the providers
				// from the latest registration.
				providers = new LinkedList<Listener.Provider>();
				for (String i : ps) {
					providers.add(new Provider(i));
					lm.requestLocationUpdates(i, minTime, minDistance, this, looper);
					if (i.equals(LocationManager.GPS_PROVIDER)) {
						// Each GPS registration starts one watchdog thread that runs run() below.
						new Thread(this).start();
					}
				}
				Log.v(Listener.class.getName(), "requestLocationUpdates " + ps.toString() + " for " + listener);
				return true;
			}else {
				return false;
			}
		}
		
		/**
		 * Linear search by name; returns null for a provider that is not in the list.
		 */
		private Provider getProvider(String name) {
			for (Provider i : providers) {
				if (i.name.equals(name)) {
					return i;
				}
			}
			return null;
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.v(Listener.class.getName(), location.getProvider() + " location changed.");
			App.getApp().lastLocation = location; // save the last location
			// Uses |= so the flag stays true after the first GPS fix, which keeps the watchdog
			// quiet from then on.
			gpsFixed |= LocationManager.GPS_PROVIDER.equals(location.getProvider());
			listener.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String s;
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				s = "out of service";
				break;
				
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				s = "temporarily unavailable";
				break;
				
			case LocationProvider.AVAILABLE:
				s = "available";
				break;

			default:
				s = "unknown status";
				break;
			}
			Log.v(Listener.class.getName(), provider + " status changed to " + s);
			listener.onStatusChanged(provider, status, extras);
			// update provider status
			Provider p = getProvider(provider);
			p.status = status;
			// check for ALL_PROVIDER status changed
			int bestStatus = LocationProvider.OUT_OF_SERVICE;
			// bestStatus becomes the highest status over all providers, using the platform
			// ordering OUT_OF_SERVICE 0, TEMPORARILY_UNAVAILABLE 1, AVAILABLE 2.
			for (Provider i : providers) {
				bestStatus = Math.max(bestStatus, i.status);
			}
			// Forwards for ALL only when the changed provider now holds the best status; for
			// example, gps at 1 with network at 2 gives best 2 and nothing is forwarded, but with
			// network at 0 the best is 1 and ALL gets 1.
			if (bestStatus <= status) {
				listener.onStatusChanged(ALL_PROVIDER, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.v(Listener.class.getName(), provider + " enabled.");
			listener.onProviderEnabled(provider);
			LocationManager lm = (LocationManager) App.getApp().getSystemService(Context.LOCATION_SERVICE);
			// Returns early if any other registered provider is already enabled, so ALL_PROVIDER
			// enabled fires only on the step from none enabled to one.
			for (Provider i : providers) {
				if (lm.isProviderEnabled(i.name)) {
					if (!i.name.equals(provider)) {
						return;
					}
				}
			}
			listener.onProviderEnabled(ALL_PROVIDER);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.v(Listener.class.getName(), provider + " disabled.");
			listener.onProviderDisabled(provider);
			LocationManager lm = (LocationManager) App.getApp().getSystemService(Context.LOCATION_SERVICE);
			// ALL_PROVIDER disabled fires only once no registered provider is enabled any more.
			for (Provider i : providers) {
				if (lm.isProviderEnabled(i.name)) {
					return;
				}
			}
			listener.onProviderDisabled(ALL_PROVIDER);
		}

		@Override
		public void run() {
			try {
				// Sleeps GPS_TIMEOUT on its own thread; an interrupt ends the watchdog without
				// reporting.
				Thread.sleep(GPS_TIMEOUT);
				if (listener != null) {
					// Posts to the looper the updates were registered on, so the synthetic status
					// change runs on the same thread as real callbacks. It is told only while the
					// listener is registered and GPS has given no fix.
					Handler handler = new Handler(looper);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!removed && !gpsFixed) {
								Listener.this.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, new Bundle());
							}
						}
					});
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Maps each client listener to its wrapper; every access locks the map, and a second put for
	 * the same listener replaces the stored wrapper.
	 */
	private static HashMap<LocationListener, Listener> wrappers = new HashMap<LocationListener, Locate.Listener>();
	
	public static boolean requestLocationUpdates(LocationListener listener) {
		// The -1 values become the 60 s and 100 m defaults, and a null looper means the calling
		// thread's looper.
		return requestLocationUpdates(-1, -1, listener, null);
	}
	
	public static boolean requestLocationUpdates(long minTime, float minDistance, LocationListener listener, Looper looper) {
		Listener wrapper = new Listener(listener);
		synchronized (wrappers) {
			// Stored before platform registration, so Baidu results reach this listener even when
			// no platform provider is enabled.
			wrappers.put(listener, wrapper);
		}
		boolean retVal = wrapper.requestLocationUpdates(minTime, minDistance, looper);
		
		// The Baidu request is made whatever retVal is; the return value reflects only the
		// platform registration.
		int result = App.getApp().mLocationClient.getLocation();
		Log.v(BAIDU_TAG, String.format("Try to obtain location: %1$d.", result));
		return retVal;
	}
	
	public static void removeLocationUpdates(LocationListener listener) {
		Listener wrapper;
		synchronized (wrappers) {
			wrapper = wrappers.remove(listener);
		}
		// Removing a listener that was never registered does nothing.
		if (wrapper != null) {
			wrapper.removeLocationUpdates();
		}
	}
}
