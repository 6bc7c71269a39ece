/*
 * Renders a 4x2 weather widget. Background, time, date and city are always shown, plus today's
 * current temperature, range, description and wind when data is present. getRemoteViews passes the
 * base views to populateData. getInstance reads the shared widgets map under its lock and builds a
 * new instance when none is held for the id.
 */
package com.dravinex.weather.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dravinex.util.log.Log;
import com.dravinex.weather.WeatherData;
import com.dravinex.weather.activity.MainActivity;

public class Widget4x2 extends Widget {
	
	private static final String TAG="Widget_4x2";
	
	public Widget4x2(Context context,int widgetId) {
		super(context,widgetId);
		
		this.layoutId = getLayoutId("widget_4x2");
	}

	@Override
	public RemoteViews getRemoteViews() {
		RemoteViews remoteViews = super.getRemoteViews();
		if (remoteViews != null)
			populateData(remoteViews);
		return remoteViews;
	}
	
	public static Widget4x2 getInstance(Context context, int widgetId) {
		synchronized(widgets) {
			Widget4x2 widget= (Widget4x2)widgets.get(widgetId);
			if (widget==null) 
				widget=new Widget4x2(context,widgetId);
			return widget;
		}
	}

	@Override
	public String getPrefix() {
		return "widget4x2";
	}
	
	private void populateData(RemoteViews rv){
		Log.v(TAG,"populateData");
		Context context = this.context;
		
		parseSkinXml();
		setImageUri(rv,getId("info_bg"),"widget_bg_4x2");
		
		setTime(rv);
		
		setDate(rv);
		
		setText(rv,getId("city_text"),data!=null?data.relCity:"");
		setAnimation(rv,0);
		
		/**判断是否有数据，如果没有数据则隐藏天气信息*/
		if (data!=null&&data.hasData){
			/**第4*2Widget中天气信息只显示今日数据 */
			WeatherData.Weather weather=data.weathers[WeatherData.TODAY];
			
			rv.setViewVisibility(getId("weather_info"), View.VISIBLE);
			
			rv.setViewVisibility(getId("temperature_info"), View.VISIBLE);
			int temperature_now=data.temperatureNow;
			/**设置Widget中当前温度*/
			if (temperature_now<0){
				rv.setViewVisibility(getId("minus"), View.VISIBLE);
				setImageBitmap(rv,getId("minus"),"widget_temp_minus");
				temperature_now=-temperature_now;
			} else {
				rv.setViewVisibility(getId("minus"), View.GONE);
			}
			// Digits come from the absolute value: -12 shows the minus image, then widget_temp_1
			// and widget_temp_2.
			setImageBitmap(rv,getId("tnum1"),"widget_temp_"+(temperature_now/10));
			setImageBitmap(rv,getId("tnum2"),"widget_temp_"+(temperature_now%10));
			setImageBitmap(rv,getId("degree"),"widget_temp_degree");
			
			// The range is max then min, e.g. 25°/18°, unlike the 4x1 widget, which joins them
			// with ~.
			setText(rv,getId("temperature_range_text"),new StringBuilder().append(weather.maxTemperature).append("°/").append(weather.minTemperature).append("°").toString());
			
			setText(rv,getId("weather_text"),weather.description);
			
			setText(rv,getId("wind_text"),data.windNow);

		} else {
			// GONE collapses the weather, PM2.5 and temperature groups, so only the time, date and
			// city remain.
			rv.setViewVisibility(getId("weather_info"), View.GONE);
			rv.setViewVisibility(getId("pm25_info"), View.GONE);
			rv.setViewVisibility(getId("temperature_info"), View.GONE);

		}
		
		Intent intent=new Intent(context,MainActivity.class);
		// Tapping the root layout opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT
		// shares one PendingIntent.
		PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(getId("layout_4x2"), pendingIntent);
	}
}
