/*
 * Refreshes the 4x3 home-screen widgets. update passes each widget id to the Widget4x3 object
 * returned by getInstance, and that object redraws itself. onReceive first hands every broadcast
 * to the parent class. For the actions TEST0 to TEST3 it then stores 0 to 3 in the static
 * Widget4x3.dayOffset and reruns onUpdate over every id bound to this provider. Any other action
 * except APPWIDGET_UPDATE also reruns onUpdate but leaves the offset unchanged.
 */
package com.dravinex.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dravinex.util.log.Log;

public class WidgetProvider4x3 extends WidgetProvider {
    
    private static final String TAG = "WidgetProvider4x3";

    @Override
    public void update(Context context, int appWidgetId) {
        Log.i(TAG, "update");
        
        // 每一个widget实例都有几乎相同的项，我们用Widget类来统一管理
        Widget4x3 widget = Widget4x3.getInstance(context, appWidgetId);
        // widget 更新
        widget.update();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.v(TAG, "onReceive:" + intent.getAction());
        // dayOffset is static, so one broadcast changes it for every 4x3 instance at once; for
        // example, TEST2 sets 2 and then every bound id is refreshed.
        if(intent.getAction().equals("TEST0")){
            Widget4x3.dayOffset = 0;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);             
            // Ids are looked up by this class's ComponentName, so only 4x3 instances are
            // refreshed, not widgets of other providers.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider4x3.class));     
            onUpdate(context, appWidgetManager, appWidgetIds);
        }        
        else if(intent.getAction().equals("TEST1")){
            Widget4x3.dayOffset = 1;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);             
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider4x3.class));     
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        else if(intent.getAction().equals("TEST2")){
            Widget4x3.dayOffset = 2;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);             
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider4x3.class));     
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        else if(intent.getAction().equals("TEST3")){
            Widget4x3.dayOffset = 3;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);             
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider4x3.class));     
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        else if (!intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);             
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider4x3.class));     
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

}
