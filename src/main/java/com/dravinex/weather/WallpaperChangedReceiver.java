/*
 * Reloads data for all widgets through Widget.updateAllWidgetData whenever this receiver gets a
 * broadcast, after logging the received action.
 */
package com.dravinex.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravinex.weather.widget.Widget;

public class WallpaperChangedReceiver extends BroadcastReceiver {

	private static final String TAG = "WallpaperChangedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		 Log.v(TAG,"User present: "+intent.getAction());
		Widget.updateAllWidgetData(context);
	}

}
