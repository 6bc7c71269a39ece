/*
 * Tracks which cities have a weather refresh in flight and links the app with WidgetService.
 * update marks a city's entry in the shared Config data_list as updating, records the city in a
 * pending list and starts the service. When the result arrives, doNotify drops the city from the
 * list, copies the result state into data_list and notifies observers with the entry index on the
 * handler's thread. locat and locatCallBack make the same round trip for a location lookup through
 * one stored callback.
 */
package com.dravinex.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Observable;

public class UpdateHandler extends Observable{
	
	public interface ICallback {
		void onSuccess(Object result);
		void onFail();
	}

	private static final String TAG = "UpdateHandler";
	private static UpdateHandler self;
	/**
	 * Created with no Looper argument, so it posts to the thread that built this object; observers
	 * and the location callback run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Cities with a request in flight, matched with equals, so a searched city must not be null.
	 */
	private ArrayList<String> updateCitys = new ArrayList<String>();

	private Context context;
	private Config config;

	public UpdateHandler(Context context) {
		this.context = context;
		config = Config.getConfig(context);
	}

	public static UpdateHandler  getSelf(Context context){
		if(self == null)	self = new UpdateHandler(context);
		return self;
	}

	public void doNotify(final WeatherData wd) {
		Log.v("doNotify", "doNotify");
		// A result for a city not in the pending list is dropped, so only requested updates reach
		// observers.
		if (handler != null && isupdating(wd.city)) {
			deleteUpdating(wd.city);
			final int index = config.getCityIndex(wd.city);
			if ( index != -1) {
				Config.getConfig(context).data_list.get(index).state = wd.state;
				handler.post(new Runnable() {
					@Override
					public void run() {
						self.setChanged();
						self.notifyObservers(index);
					}
					
				});
			}
		} else {
			Log.v("doNotify", "handler is null");
		}
	}

	private ICallback iCallback;

	public void locatCallBack(final String city) {
		Log.v("locatCallBack", "city:" + city);
		if (handler != null && iCallback != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (self.iCallback == null) return; // cancelled after the post
					if (city != null)
					self.iCallback.onSuccess(city);
					else self.iCallback.onFail();
				}

			});
		} else {
			Log.v("doCallBack", "handler or iCallback is null");
		}
	}

	public void locat(ICallback icb) {
		this.iCallback = icb;
		Intent i = new Intent(context, WidgetService.class);
		i.setAction(WidgetService.ACTIVITY_LOCAT);
		context.startService(i);
	}

	public void cancellocat() {
		this.iCallback = null;
	}

	public void update(String city) {
		int index = config.getCityIndex(city);
		// A city already pending gets no second service start, and a city missing from Config is
		// ignored.
		if (!isupdating(city) && index != -1) {
			updateCitys.add(city);
			Config.getConfig(context).data_list.get(index).state = WeatherData.STATE_UPDATING;
			Intent i = new Intent(context, WidgetService.class);
			i.setAction(WidgetService.ACTION_UPDATE_DATA);
			i.putExtra(WidgetService.EXTRA_CITY, city);
			context.startService(i);
		}
	}

	private int updateContains(String city) {
		for (int i = 0; i < updateCitys.size(); i++)
			if (city.equals(updateCitys.get(i)))
				return i;
		return -1;
	}

	public boolean isupdating(String city) {
		return !(updateContains(city) == -1);
	}

	public boolean isupdating() {
		return updateCitys.size() > 0;
	}

	public void deleteUpdating(String city) {
		int index = updateContains(city);
		if (index != -1) {
			Log.v(TAG, "updateCitys remove" + index);
			updateCitys.remove(index);
		}
	}

	/**
	 * Unlike update, this adds with no duplicate check and starts no service, so a city added
	 * twice needs two deleteUpdating calls.
	 */
	public void addUpdating(String city) {
		updateCitys.add(city);
		int index = Config.getConfig(context).getCityIndex(city);
		if (index != -1) {
			Config.getConfig(context).data_list.get(index).state = WeatherData.STATE_UPDATING;
		}
	}

	public void autoUpdate() {
		String city = config.getCity();
		String remindCity = config.getRemindCity();
		if (city != null) {
			update(city);
			if (!city.equals(remindCity))
				update(remindCity);
		} else {
			Log.v(TAG, "autoUpdate city is null");
		}
	}

	public void lastFailedUpdate() {
		// Each failed entry is requested again; update sets it to updating, so a repeated call
		// skips it until its result arrives.
		for (int i = 0; i < config.data_list.size(); i++) {
			if (config.data_list.get(i).state == WeatherData.STATE_FAIL) {
				update(config.data_list.get(i).city);
			}
		}
	}
}
