/*
 * Renders a 4x3 weather widget with four day buttons, a main area for the selected day, and a
 * forecast row. The static dayOffset, shared by every 4x3 instance, picks the day: the main area,
 * the date text and the highlighted button all follow weathers[dayOffset+1]. Each button sends its
 * own broadcast. populateData fills the views after the base class supplies them in
 * getRemoteViews, and setDate is overridden so the date follows the selected day.
 */
package com.dravinex.weather.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dravinex.util.log.Log;
import com.dravinex.weather.R;
import com.dravinex.weather.WeatherData;
import com.dravinex.weather.activity.MainActivity;

import java.util.Date;

public class Widget4x3 extends Widget {
	
	private static final String TAG="Widget_4x3";
	
	private static final String[][] forecastId={
		{"day0_temp_range_text","day0_weather_img","day0_week_text"},
		{"day1_temp_range_text","day1_weather_img","day1_week_text"},
		{"day2_temp_range_text","day2_weather_img","day2_week_text"},
		{"day3_temp_range_text","day3_weather_img","day3_week_text"}
	};
	
	private static final String[] weatherSicon={
		"widget_sicon_sunny_day",
		"widget_sicon_sunny_night",
		"widget_sicon_cloudy_day",
		"widget_sicon_cloudy_night",
		"widget_sicon_rainy_light",
		"widget_sicon_rainy_heavy",
		"widget_sicon_rainy_thunder",
		"widget_sicon_snowy",
		"widget_sicon_fog",
		"widget_sicon_dust",
		"widget_sicon_overcast_day",
		"widget_sicon_overcast_night"
	};

	/**
	 * Must stay in 0..3. The focus code builds the view names day0_bg to day3_bg from it, and
	 * weathers needs dayOffset+2 entries.
	 */
	public static int dayOffset = 0;
	
	public Widget4x3(Context context,int widgetId) {
		super(context,widgetId);
		
		this.layoutId = getLayoutId("widget_4x3");
	}

	@Override
	public RemoteViews getRemoteViews() {
		RemoteViews rv = super.getRemoteViews();
		if (rv != null) populateData(rv);
		return rv;
	}
	
	public static Widget4x3 getInstance(Context context,int widgetId) {
		synchronized(widgets) {
			Widget4x3 widget= (Widget4x3)widgets.get(widgetId);
			if (widget==null) 
				widget=new Widget4x3(context,widgetId);
			return widget;
		}
	}

	@Override
	public String getPrefix() {
		return "widget4x3";
	}

	private void populateData(RemoteViews rv){
		Log.v(TAG,"populateData");
		Context context = this.context;

		parseSkinXml();
		setImageUri(rv,getId("info_bg"),"widget_bg_4x3");
		
		setTime(rv);
		
		setDate(rv);
		
		setText(rv,getId("city_text"),data!=null?data.relCity:"");
		
		setAnimation(rv,dayOffset);
		
		/**判断是否有数据，如果没有数据则隐藏天气信息*/
		if (data!=null&&data.hasData){
			// The main area shows weathers[dayOffset+1], the same entry that forecast slot
			// dayOffset displays.
			WeatherData.Weather weather=data.weathers[dayOffset+1];
			
			rv.setViewVisibility(getId("weather_info"), View.VISIBLE);
			rv.setViewVisibility(getId("temperature_info"), View.VISIBLE);
			
			int temperature_now=0;
			// Only the first day has a live reading; other days use the integer mean of max and
			// min, which truncates toward zero. For example, 5 and -2 give 1, and -1 and -4 give
			// -2.
			if (dayOffset==0){
				temperature_now=data.temperatureNow;
			} else {
				temperature_now=(weather.maxTemperature+weather.minTemperature)/2;
			}
			/**设置Widget中温度：当天为当前温度，其他日期为最高最低温度的平均值*/
			if (temperature_now<0){
				rv.setViewVisibility(getId("minus"), View.VISIBLE);
				setImageBitmap(rv,getId("minus"),"widget_temp_minus");
				temperature_now=-temperature_now;
			} else {
				rv.setViewVisibility(getId("minus"), View.GONE);
			}
			setImageBitmap(rv,getId("tnum1"),"widget_temp_"+(temperature_now/10));
			setImageBitmap(rv,getId("tnum2"),"widget_temp_"+(temperature_now%10));
			setImageBitmap(rv,getId("degree"),"widget_temp_degree");
			
			setText(rv,getId("temperature_range_text"),new StringBuilder().append(weather.maxTemperature).append("°/").append(weather.minTemperature).append("°").toString());

			setText(rv,getId("weather_text"),weather.description);
			
			// Wind follows the same rule: live wind for the first day, forecast wind otherwise.
			if (dayOffset==0){
				setText(rv,getId("wind_text"),data.windNow);
			} else {
				setText(rv,getId("wind_text"),weather.wind);
			}

			
			// Up to four slots, each filled from weathers[i+1]. A shorter weather array leaves the
			// later slots as they are.
			int N=Math.min(data.weathers.length - 1, forecastId.length);
			for (int i=0;i<N;i++){
				WeatherData.Weather weathertmp=data.weathers[i+1];
				String[] ids=forecastId[i];
				if (weathertmp==null||ids==null) continue;
				int textId=getId(ids[0]);
				if (textId!=0) {
					setText(rv,textId,new StringBuilder().append(weathertmp.maxTemperature).append("°~").append(weathertmp.minTemperature).append("°").toString());
				}
				
				int imageId=getId(ids[1]);
				if (imageId!=0) {
					// Undoes the INVISIBLE that the no-data branch sets on these icons.
					rv.setViewVisibility(imageId, View.VISIBLE);
					setImageBitmap(rv,imageId,weatherSicon[weathertmp.getType(context)]);
				}
				
				textId=getId(ids[2]);
				if (textId!=0){
					int week=weathertmp.date.getDay();
					// Indexed by Date.getDay, which starts at Sunday.
					String[] weekDay = {"日","一","二","三","四","五","六"};
					setText(rv,textId,"周"+weekDay[week]);
				}
			}
			
		} else {
			rv.setViewVisibility(getId("weather_info"), View.GONE);
			rv.setViewVisibility(getId("pm25_info"), View.GONE);
			rv.setViewVisibility(getId("temperature_info"), View.GONE);
			// Every slot is blanked and its icon hidden with INVISIBLE, so the row keeps its
			// spacing.
			for (int i=0;i<forecastId.length;i++){
				String[] ids=forecastId[i];
				int textId=getId(ids[0]);
				if (textId!=0) setText(rv,textId,"");
				
				int imageId=getId(ids[1]);
				if (imageId!=0) rv.setViewVisibility(imageId, View.INVISIBLE);
				
				textId=getId(ids[2]);
				if (textId!=0) setText(rv,textId,"");
			}
		}
		
		// All four buttons get their plain background first, then the selected one is overwritten,
		// so exactly one shows focus.
		setImageUri(rv, getId("day0_bg"), "widget_btn_bg_left");
		setImageUri(rv, getId("day1_bg"), "widget_btn_bg_center");
		setImageUri(rv, getId("day2_bg"), "widget_btn_bg_center");
		setImageUri(rv, getId("day3_bg"), "widget_btn_bg_right");
		// The edge buttons have their own left and right focus images. Days 1 and 2 build their
		// view name from dayOffset.
		if (dayOffset == 0) {
			setImageUri(rv, getId("day0_bg"), "widget_btn_focus_left");
		} else if (dayOffset == 3){
			setImageUri(rv, getId("day3_bg"), "widget_btn_focus_right");
		} else {
			setImageUri(rv, getId("day"+dayOffset+"_bg"), "widget_btn_focus_center");
		}
		
		Intent intent=new Intent(context,MainActivity.class);
		PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(getId("layout_4x3"), pendingIntent);
		
		// Each day button gets a broadcast with its own action. Because the actions differ, the
		// four PendingIntents stay distinct even though they share request code 0.
		Intent it0 = new Intent("TEST0");
		PendingIntent pm0 = PendingIntent.getBroadcast(context, 0, it0, 0);
		rv.setOnClickPendingIntent(getId("day0"), pm0);
		
		Intent it1 = new Intent("TEST1");
		PendingIntent pm1 = PendingIntent.getBroadcast(context, 0, it1, 0);
		rv.setOnClickPendingIntent(getId("day1"), pm1);
		
		Intent it2 = new Intent("TEST2");
		PendingIntent pm2 = PendingIntent.getBroadcast(context, 0, it2, 0);
		rv.setOnClickPendingIntent(getId("day2"), pm2);
		
		Intent it3 = new Intent("TEST3");
		PendingIntent pm3 = PendingIntent.getBroadcast(context, 0, it3, 0);
		rv.setOnClickPendingIntent(getId("day3"), pm3);
	}
	
	@Override
	public void setDate(RemoteViews rv){
		if (data!=null&&data.hasData){
			Date dt = data.weathers[dayOffset+1].date;
			// Date.getMonth is 0-based. Month 2 prints as 03 and getDate 5 as 05, giving 03/05
			// followed by the weekday name.
			String month=new StringBuilder().append(dt.getMonth()<9?"0":"").append(dt.getMonth()+1).toString();
			String day=new StringBuilder().append(dt.getDate()<10?"0":"").append(dt.getDate()).toString();
			int week=dt.getDay();
			setText(rv,getId("date_text"),new StringBuilder().append(month).append("/").append(day).append(getResources().getStringArray(R.array.widget_weeks)[week]).toString());
		} else {
			// Without data, the date text is cleared.
			setText(rv,getId("date_text"),"");
		}
	}
	
	
}
