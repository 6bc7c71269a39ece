/*
 * Renders a 4x1 home-screen weather widget into RemoteViews, with up to three pages in a flipper:
 * today's conditions, an optional forecast strip, and an optional PM2.5 page. getRemoteViews takes
 * the views from the base class and passes them to populateData. populateData reads the shared
 * data and config, decides which pages to add, and sets the flip interval last, based on whether
 * more than one page was added. getInstance looks up instances in the shared widgets map while
 * holding its lock. updateTime chooses between a full rebuild and an update that carries only time
 * and date.
 */
package com.dravinex.weather.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dravinex.util.log.Log;
import com.dravinex.weather.Config;
import com.dravinex.weather.R;
import com.dravinex.weather.WeatherData;
import com.dravinex.weather.activity.MainActivity;

public class Widget4x1 extends Widget {
	
	private static final String TAG="Widget_4x1";
	
	/**
	 * Each row holds the view names for one forecast slot: the temperature range text, the icon,
	 * and the weekday text. Row i is filled from weathers[i+1].
	 */
	private static final String[][] forecastId={
		{"day0_temp_range_text","day0_weather_img","day0_week_text"},
		{"day1_temp_range_text","day1_weather_img","day1_week_text"},
		{"day2_temp_range_text","day2_weather_img","day2_week_text"},
		{"day3_temp_range_text","day3_weather_img","day3_week_text"}
	};
	
	/**
	 * Large icons indexed by Weather.getType, so every type it returns must fall in 0..11.
	 */
	private static final String[] weatherIcon={
		"widget_icon_sunny_day",
		"widget_icon_sunny_night",
		"widget_icon_cloudy_day",
		"widget_icon_cloudy_night",
		"widget_icon_rainy_light",
		"widget_icon_rainy_heavy",
		"widget_icon_rainy_thunder",
		"widget_icon_snowy",
		"widget_icon_fog",
		"widget_icon_dust",
		"widget_icon_overcast_day",
		"widget_icon_overcast_night"
	};
	
	/**
	 * Small forecast icons in the same order as weatherIcon, so one type index works for both
	 * arrays.
	 */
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
	 * PM2.5 images indexed by the band found from hint_bound. The band can equal the number of
	 * bounds, so hint_bound may hold at most five entries for these six images.
	 */
	private static final String[] pm25Tree={
		"widget_pm25_tree_1",
		"widget_pm25_tree_2",
		"widget_pm25_tree_3",
		"widget_pm25_tree_4",
		"widget_pm25_tree_5",
		"widget_pm25_tree_6"
	};

	/**
	 * Paired with pm25Tree through the same band index.
	 */
	private static final String[] pm25Point={
		"widget_pm25_point_1",
		"widget_pm25_point_2",
		"widget_pm25_point_3",
		"widget_pm25_point_4",
		"widget_pm25_point_5",
		"widget_pm25_point_6"
	};
	
	public Widget4x1(Context context,int widgetId) {
		super(context,widgetId);

		this.layoutId = getLayoutId("widget_4x1");
	}

	@Override
	public RemoteViews getRemoteViews() {
		RemoteViews remoteViews = super.getRemoteViews();
		// The base class may return null; null is passed through unpopulated.
		if (remoteViews != null) populateData(remoteViews);
		return remoteViews;
	}
	
	public static Widget4x1 getInstance(Context context, int widgetId) {
		// Reads the widgets map under its own lock. When no instance is held for this id, a new
		// one is constructed and returned.
		synchronized(widgets) {
			Widget4x1 widget= (Widget4x1)widgets.get(widgetId);
			if (widget == null) 
				widget=new Widget4x1(context,widgetId);
			return widget;
		}
	}

	@Override
	public String getPrefix() {
		return "widget4x1";
	}

	private void populateData(RemoteViews rv){
		Log.v(TAG,"populateData");
		Context context = this.context;
		
		int flipperId=getId("flipper");
		
		parseSkinXml();
		
		/**判断是否有数据；只有一帧时不翻页*/
		boolean singlePage=true;
		setImageUri(rv,getId("info_bg"),"widget_bg_4x1");
		if (data!=null&&data.hasData){
			// Pages are cleared first so a rebuild does not stack on the previous render's pages.
			// Today's page is always the first child.
			rv.removeAllViews(flipperId);
			rv.addView(flipperId, getRemoteViews(R.layout.widget_4x1_1));
			/**第4*1Widget中天气信息只显示今日数据 */
			
			WeatherData.Weather weather=data.weathers[WeatherData.TODAY];
			
			setText(rv,getId("city_text"),data.relCity);
			int temperature_now=data.temperatureNow;
			/**设置Widget中当前温度*/
			if (temperature_now<0){
				rv.setViewVisibility(getId("minus"), View.VISIBLE);
				setImageBitmap(rv,getId("minus"),"widget_temp_minus");
				// The sign is shown by a separate image, so the digits are built from the absolute
				// value.
				temperature_now=-temperature_now;
			} else {
				rv.setViewVisibility(getId("minus"), View.GONE);
			}
			// Two digit images: 23 gives widget_temp_2 and widget_temp_3, and -7 gives the minus
			// image, then widget_temp_0 and widget_temp_7.
			setImageBitmap(rv,getId("tnum1"),"widget_temp_"+(temperature_now/10));
			setImageBitmap(rv,getId("tnum2"),"widget_temp_"+(temperature_now%10));
			setImageBitmap(rv,getId("degree"),"widget_temp_degree");

			setText(rv,getId("temperature_range_text"),new StringBuilder().append(weather.maxTemperature).append("°~").append(weather.minTemperature).append("°").toString());
			
			setText(rv,getId("weather_text"),weather.description);

			setImageBitmap(rv,getId("weather_icon"),weatherIcon[weather.getType(context)]);
			
			if (Config.getConfig(context).isMoreForecast()){
				rv.addView(flipperId, getRemoteViews(R.layout.widget_4x1_2));
				// Any extra page sets singlePage to false, which turns flipping on below.
				singlePage=false;
				// Forecast slots start at weathers[1], so only length-1 entries are available,
				// capped at the four rows of forecastId.
				int N=Math.min(data.weathers.length - 1, forecastId.length);
				for (int i=0;i<N;i++){
					WeatherData.Weather weathertmp=data.weathers[i+1];
					String[] ids=forecastId[i];
					if (weathertmp==null||ids==null) continue;
					int textId=getId(ids[0]);
					// A view id of 0 is skipped, here and for the icon and weekday views below.
					if (textId!=0) {
						setText(rv,textId,new StringBuilder().append(weathertmp.maxTemperature).append("°~").append(weathertmp.minTemperature).append("°").toString());
					}
					
					int imageId=getId(ids[1]);
					if (imageId!=0) {
						setImageBitmap(rv,imageId,weatherSicon[weathertmp.getType(context)]);
					}
					
					textId=getId(ids[2]);
					if (textId!=0){
						// Date.getDay runs from 0 for Sunday to 6 for Saturday, so widget_weeks
						// must list seven names starting with Sunday.
						int week=weathertmp.date.getDay();
						setText(rv,textId,getResources().getStringArray(R.array.widget_weeks)[week]);
					}
				}
			}
			// The PM2.5 page needs both the hint setting and a reading. getPm25 supplies the
			// displayed text, and _getPm25 supplies the number compared against the bounds.
			if (Config.getConfig(context).isHint() && weather.getPm25() != null){
				rv.addView(flipperId, getRemoteViews(R.layout.widget_4x1_3));
				singlePage=false;
				int[] bounds=getResources().getIntArray(R.array.hint_bound);
				int pm25 = weather._getPm25();
				int index=0;
				// index counts the leading bounds the reading exceeds. With bounds 50 and 100, a
				// reading of 75 passes 50 but not 100, giving 1. A reading above every bound gives
				// bounds.length.
				while (index<bounds.length && pm25>bounds[index]) {
					index++;
				}
				// colors, hints and long_hints each need at least bounds.length+1 entries to cover
				// the top band.
				int color = getResources().getIntArray(R.array.colors)[index];
				setImageBitmap(rv,getId("pm25_tree_image"),pm25Tree[index]);
				rv.setTextViewText(getId("pm25"), weather.getPm25());
				rv.setTextColor(getId("pm25"), color);
				setImageBitmap(rv,getId("pm25_point_image"), pm25Point[index]);
				String hint = getResources().getStringArray(R.array.hints)[index];
				rv.setTextViewText(getId("pm25_hint"), hint);
				rv.setTextColor(getId("pm25_hint"), color);
				String long_hint = getResources().getStringArray(R.array.long_hints)[index];
				rv.setTextViewText(getId("pm25_long_hint"), long_hint);
			}
			// ViewFlipper takes milliseconds. Integer.MAX_VALUE keeps a single page from turning;
			// otherwise pages change every 7 seconds.
			rv.setInt(flipperId, "setFlipInterval", singlePage?Integer.MAX_VALUE:7000);
		} else {
			// Without data, only today's page is shown. Description, range and temperature are
			// hidden with INVISIBLE so they keep their space, and a not-available icon is set.
			rv.removeAllViews(flipperId);
			rv.addView(flipperId, getRemoteViews(R.layout.widget_4x1_1));
			rv.setViewVisibility(getId("weather_text"), View.INVISIBLE);
			rv.setViewVisibility(getId("temperature_range_text"), View.INVISIBLE);
			rv.setViewVisibility(getId("temperature_info"), View.INVISIBLE);
			setText(rv,getId("city_text"),data!=null?data.relCity:"");
			setImageBitmap(rv,getId("weather_icon"),"widget_icon_na");
			rv.setInt(flipperId, "setFlipInterval", Integer.MAX_VALUE);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and tapping the root
		// layout opens MainActivity.
		Intent intent=new Intent(context,MainActivity.class);
		PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(getId("layout_4x1"), pendingIntent);
	}

	@Override
	public void updateTime() {
		Log.v(TAG,"updateTime");
		if (layoutId!=0){
			// A full rebuild runs when more-forecast is off and no PM2.5 page can show. When
			// more-forecast is on, or a PM2.5 reading would show, a fresh RemoteViews with only
			// time and date is pushed instead, leaving the pages untouched.
			if (!Config.getConfig(context).isMoreForecast()&&(data==null || !data.hasData || !Config.getConfig(context).isHint() || data.weathers[WeatherData.TODAY].getPm25() == null)){
				update(getRemoteViews());
			} else {
				RemoteViews rv=new RemoteViews(getPackageName(), layoutId);
				setTime(rv);
				setDate(rv);
				update(rv);
			}
		}
	}
}
