/*
 * Base provider for the weather widgets. The platform's update callback is passed to the
 * subclass's update once for each widget id. On deletion, each id is handed to a Widget built for
 * it, whose delete does the cleanup.
 */
package com.dravinex.weather.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.dravinex.util.log.Log;

public abstract class WidgetProvider extends AppWidgetProvider {
	
	private static final String TAG = "WidgetProvider";

	public abstract void update(Context context, int widgetId);
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		for (int widgetId : appWidgetIds) {
        	Log.v(TAG, "onUpdate WidgetId: " + widgetId);
			update(context, widgetId);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		for (int widgetId : appWidgetIds) {
        	Log.v(TAG, "Widget deleted: "+widgetId);
        	Widget wg = new Widget(context, widgetId);
        	wg.delete();
		}
	}

	@Override
	public void onDisabled(Context context) {
		Log.v(TAG, "onDisabled.");
	}

	@Override
	public void onEnabled(Context context) {
		Log.v(TAG, "onEnabled.");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive:" + intent.getAction());
		
		// AppWidgetProvider.onReceive dispatches the standard widget broadcasts to onUpdate,
		// onDeleted, onEnabled and onDisabled.
		super.onReceive(context, intent);
	}
	
}
