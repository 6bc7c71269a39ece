/*
 * Provider for 4x1 widgets: update renders one id through its Widget4x1, and any broadcast other
 * than the standard update action re-renders every 4x1 widget.
 */
package com.dravinex.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dravinex.util.log.Log;

public class WidgetProvider4x1 extends WidgetProvider {
	
	private static final String TAG = "WidgetProvider4x1";

	@Override
	public void update(Context context, int widgetId) {
		Log.i(TAG, "update");
    	Widget4x1 wg = Widget4x1.getInstance(context, widgetId);
    	wg.update();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super already handles the standard update action by calling onUpdate, so that action is
		// excluded below to avoid a second pass over the same ids.
		super.onReceive(context, intent);
		Log.v(TAG, "onReceive:" + intent.getAction());
		if (!intent.getAction().equals(
				AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			int[] widget4x1Ids = awm.getAppWidgetIds(new ComponentName(context, WidgetProvider4x1.class));
			onUpdate(context, awm, widget4x1Ids);
		}
	}
}
