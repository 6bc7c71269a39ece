/*
 * Builds and pushes the RemoteViews for home-screen weather widgets and keeps every live instance
 * in a static map keyed by app widget id. Each instance is registered on construction. Its layout
 * id and prefix come from a subclass, and its update methods fill time, date and a weather
 * animation into a layout before handing it to AppWidgetManager. Images and text colour come
 * either from packaged resources or, when Config reports a changed skin, from PNG files and a
 * skin.xml in SkinPath. Static helpers first rebuild the cache from the three providers' id lists
 * and then visit each cached widget, stopping when an operation returns true.
 */
package com.dravinex.weather.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.dravinex.util.log.Log;
import com.dravinex.weather.Config;
import com.dravinex.weather.R;
import com.dravinex.weather.WeatherData;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Widget {
	private static final String TAG = "Widget";

	/**
	 * Used by each(): a true result ends the loop and becomes each()'s return value, so a search
	 * can stop at its first match.
	 */
	public interface IOperation {
		/**
		 * 获取运行结果
		 * 
		 * @param widget
		 *            当前小部件
		 * @return 如果返回true，则中断运行
		 */
		public boolean work(Widget widget);
	}

	/**
	 * Directory holding skin PNGs named after the drawable they replace, plus the skin.xml that
	 * parseSkinXml reads.
	 */
	protected static final String SkinPath = "/data/data/com.dravinex.weather/skin/";

	/**
	 * Shared by every subclass and keyed by app widget id, so a later instance with the same id
	 * replaces the earlier one in the map.
	 */
	protected static HashMap<Integer, Widget> widgets = new HashMap<Integer, Widget>();

	/**
	 * Stays 0 unless a subclass sets it; getRemoteViews and updateTime treat 0 as "no layout" and
	 * build nothing.
	 */
	protected int layoutId;
	protected int id;
	protected Context context;
	protected AppWidgetManager appWidgetManager;
	protected WeatherData data;
	protected String packageName;
	/**
	 * Only parseSkinXml assigns this, so it must run before setText if skinned text is to get the
	 * skin's colour.
	 */
	protected int color;
	protected Resources res;

	public Widget(Context context, int id) {
		this.id = id;
		this.appWidgetManager = AppWidgetManager.getInstance(context);
		this.context = context;
		this.res = context.getResources();
		this.packageName = context.getPackageName();
		addCache();
	}

	/**
	 * Locks the map itself while inserting, since instances may be created from different threads.
	 */
	private void addCache() {
		synchronized (widgets) {
			widgets.put(id, this);
		}
	}

	/**
	 * 保存皮肤名称到配置
	 */
	public void saveConfig() {
		// The value stored under Config.SKIN is the package name, not a skin name read from
		// anywhere else.
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(Config.SKIN, getPackageName());
		editor.commit();
	}

	@Override
	public String toString() {
		// Example: id 26 and layout 0x7f030001 print as "<SimpleName> 0x1a layout: 0x7f030001".
		return this.getClass().getSimpleName() + " 0x"
				+ Integer.toHexString(id) + " layout: 0x"
				+ Integer.toHexString(layoutId);
	}

	public RemoteViews getRemoteViews() {
		RemoteViews views = null;
		// Initialize RemoteViews
		if (layoutId == 0) {
			Log.v(TAG, "Widget layout id not set.");
		} else {
			// A fresh RemoteViews with no actions is returned on each call, so callers must add
			// every setter they need before updating.
			views = new RemoteViews(getPackageName(), layoutId);
		}
		return views;
	}

	public void setTime(RemoteViews views) {
		Time now = new Time();
		now.setToNow();
		// Pads single-digit values, e.g. 9:05 becomes "09" and "05", shown as "09:05".
		String hour = new StringBuilder().append(now.hour < 10 ? "0" : "")
				.append(now.hour).toString();
		String minute = new StringBuilder().append(now.minute < 10 ? "0" : "")
				.append(now.minute).toString();

		setText(views, getId("time_text"), new StringBuilder().append(hour)
				.append(":").append(minute).toString());
	}

	public void setDate(RemoteViews views) {
		if (data != null && data.hasData) {
			// Today's entry gives the date shown, matching setAnimation's index + 1
			// offset, so index 0 there reads the same element.
			Date now = data.weathers[WeatherData.TODAY].date;
			// Date.getMonth is zero-based, so a value of 9 or more is already two digits after
			// adding 1; e.g. getMonth() 2 gives "03", getMonth() 10 gives "11".
			String month = new StringBuilder()
					.append(now.getMonth() >= 9 ? "" : "0")
					.append(now.getMonth() + 1).toString();
			String date = new StringBuilder()
					.append(now.getDate() >= 10 ? "" : "0").append(now.getDate())
					.toString();
			// getDay returns 0 for Sunday through 6 for Saturday and indexes the widget_weeks
			// string array directly, so that array needs seven entries in this order.
			int week = now.getDay();

			setText(views, getId("date_text"), new StringBuilder().append(month)
					.append("/").append(date)
					.append(getResources().getStringArray(R.array.widget_weeks)[week])
					.toString());
		} else {
			// Without data the date text is cleared rather than left showing an older date.
			setText(views, getId("date_text"), "");
		}
	}

	private String getPostfix() {
		// Returns "" for the animated layouts and "_static" otherwise, e.g. "widget_fog" versus
		// "widget_fog_static"; the condition matches the skin choice in setAnimation.
		return Config.getConfig(context).isWidgetAnimation()
				&& !Config.getConfig(context).isLowPower ? "" : "_static";
	}

	public void setAnimation(RemoteViews views, int index) {
		if (data != null && data.hasData) {
			// The forecast at index + 1 decides the animation; its type selects both the layout
			// and the images set into it.
			int type = data.weathers[index + 1].getType(context);

			// Set Layout
			setAnimationLayout(views, type);

			// Set Skin
			if (Config.getConfig(context).isWidgetAnimation()
					&& !Config.getConfig(context).isLowPower) {
				setAnimationSkin(views, type);
			} else {
				setAnimationSkinStatic(views, type);
			}
		} else {
			// Without data, the animation area is emptied and filled with the widget_na layout
			// instead.
			views.removeAllViews(getId("weather_anim"));
			RemoteViews group = getRemoteViews(getLayoutId("widget_na"));
			views.addView(getId("weather_anim"), group);
		}
	}

	public void setAnimationLayout(RemoteViews views, int type) {
		RemoteViews group = null;
		// Clearing first keeps repeated updates from stacking several animation layouts inside
		// weather_anim.
		views.removeAllViews(getId("weather_anim"));
		switch (type) {
		case WeatherData.SUNNY_DAY:
			group = getRemoteViews(getLayoutId("widget_sunny_day"
					+ getPostfix()));
			break;
		case WeatherData.SUNNY_NIGHT:
			group = getRemoteViews(getLayoutId("widget_sunny_night"
					+ getPostfix()));
			break;
		case WeatherData.CLOUDY_DAY:
			group = getRemoteViews(getLayoutId("widget_cloudy_day"
					+ getPostfix()));
			break;
		case WeatherData.CLOUDY_NIGHT:
			group = getRemoteViews(getLayoutId("widget_cloudy_night"
					+ getPostfix()));
			break;
		case WeatherData.RAINY_LIGHT:
			group = getRemoteViews(getLayoutId("widget_rainy_light"
					+ getPostfix()));
			break;
		case WeatherData.RAINY_HEAVY:
			group = getRemoteViews(getLayoutId("widget_rainy_heavy"
					+ getPostfix()));
			break;
		case WeatherData.RAINY_THUNDER:
			group = getRemoteViews(getLayoutId("widget_rainy_thunder"
					+ getPostfix()));
			break;
		case WeatherData.SNOWY:
			group = getRemoteViews(getLayoutId("widget_snow" + getPostfix()));
			break;
		case WeatherData.FOG:
			group = getRemoteViews(getLayoutId("widget_fog" + getPostfix()));
			break;
		case WeatherData.DUST:
			group = getRemoteViews(getLayoutId("widget_dust" + getPostfix()));
			break;
		case WeatherData.OVERCAST_DAY:
			group = getRemoteViews(getLayoutId("widget_overcast_day"
					+ getPostfix()));
			break;
		case WeatherData.OVERCAST_NIGHT:
			group = getRemoteViews(getLayoutId("widget_overcast_night"
					+ getPostfix()));
			break;
		// Unknown weather types fall back to the sunny-day layout, with the same static or
		// animated postfix.
		default:
			group = getRemoteViews(getLayoutId("widget_sunny_day"
					+ getPostfix()));
			break;
		}
		views.addView(getId("weather_anim"), group);
	}

	/**
	 * Fills the animated layouts, whose ids carry _1, _2 and so on because several copies of a
	 * sprite move at once; clouds go through setImageBitmap while the rest use setImageUri.
	 */
	public void setAnimationSkin(RemoteViews views, int type) {
		switch (type) {
		case WeatherData.SUNNY_DAY:
			setImageUri(views, getId("widget_sun"), "widget_anim_sun");
			setImageBitmap(views, getId("widget_cloud_light_1"),
					"widget_anim_cloud_light");
			setImageBitmap(views, getId("widget_cloud_light_2"),
					"widget_anim_cloud_light");
			break;
		case WeatherData.SUNNY_NIGHT:
			setImageUri(views, getId("widget_moon"), "widget_anim_moon");
			setImageBitmap(views, getId("widget_cloud_light_1"),
					"widget_anim_cloud_light");
			setImageBitmap(views, getId("widget_cloud_light_2"),
					"widget_anim_cloud_light");
			break;
		case WeatherData.CLOUDY_DAY:
			setImageUri(views, getId("widget_sun"), "widget_anim_sun");
			setImageBitmap(views, getId("widget_cloud_thick_1"),
					"widget_anim_cloud_thick");
			setImageBitmap(views, getId("widget_cloud_thick_2"),
					"widget_anim_cloud_thick");
			break;
		case WeatherData.CLOUDY_NIGHT:
			setImageUri(views, getId("widget_moon"), "widget_anim_moon");
			setImageBitmap(views, getId("widget_cloud_thick_1"),
					"widget_anim_cloud_thick");
			setImageBitmap(views, getId("widget_cloud_thick_2"),
					"widget_anim_cloud_thick");
			break;
		case WeatherData.RAINY_LIGHT:
			setImageUri(views, getId("widget_cloud_dark"), "widget_anim_cloud_dark");
			setImageUri(views, getId("widget_rainy_light_1"),
					"widget_anim_rainy_light_1");
			setImageUri(views, getId("widget_rainy_light_2"),
					"widget_anim_rainy_light_2");
			setImageUri(views, getId("widget_rainy_light_3"),
					"widget_anim_rainy_light_3");
			setImageUri(views, getId("widget_rainy_light_4"),
					"widget_anim_rainy_light_4");
			break;
		case WeatherData.RAINY_HEAVY:
			setImageUri(views, getId("widget_cloud_dark"), "widget_anim_cloud_dark");
			setImageUri(views, getId("widget_rainy_heavy_1"),
					"widget_anim_rainy_heavy_1");
			setImageUri(views, getId("widget_rainy_heavy_2"),
					"widget_anim_rainy_heavy_2");
			setImageUri(views, getId("widget_rainy_heavy_3"),
					"widget_anim_rainy_heavy_3");
			setImageUri(views, getId("widget_rainy_heavy_4"),
					"widget_anim_rainy_heavy_4");
			break;
		case WeatherData.RAINY_THUNDER:
			setImageUri(views, getId("widget_cloud_dark"), "widget_anim_cloud_dark");
			setImageUri(views, getId("widget_rainy_heavy_1"),
					"widget_anim_rainy_heavy_1");
			setImageUri(views, getId("widget_rainy_heavy_2"),
					"widget_anim_rainy_heavy_2");
			setImageUri(views, getId("widget_rainy_heavy_3"),
					"widget_anim_rainy_heavy_3");
			setImageUri(views, getId("widget_rainy_heavy_4"),
					"widget_anim_rainy_heavy_4");
			setImageUri(views, getId("widget_lightning_1_1"),
					"widget_anim_lightning_1");
			setImageUri(views, getId("widget_lightning_1_2"),
					"widget_anim_lightning_1");
			setImageUri(views, getId("widget_lightning_2_1"),
					"widget_anim_lightning_2");
			setImageUri(views, getId("widget_lightning_2_2"),
					"widget_anim_lightning_2");
			break;
		case WeatherData.SNOWY:
			setImageUri(views, getId("widget_cloud_dark"), "widget_anim_cloud_dark");
			setImageUri(views, getId("widget_snow_1"), "widget_anim_snow");
			setImageUri(views, getId("widget_snow_2"), "widget_anim_snow");
			break;
		case WeatherData.FOG:
			setImageUri(views, getId("widget_tree"), "widget_anim_tree");
			setImageUri(views, getId("widget_fog_1"), "widget_anim_fog_1");
			setImageUri(views, getId("widget_fog_2"), "widget_anim_fog_2");
			setImageUri(views, getId("widget_fog_3"), "widget_anim_fog_3");
			break;
		case WeatherData.DUST:
			setImageUri(views, getId("widget_tree"), "widget_anim_tree");
			setImageUri(views, getId("widget_dust_1"), "widget_anim_dust_1");
			setImageUri(views, getId("widget_dust_2"), "widget_anim_dust_2");
			setImageUri(views, getId("widget_dust_3"), "widget_anim_dust_3");
			break;
		case WeatherData.OVERCAST_DAY:
			setImageUri(views, getId("widget_sun"), "widget_anim_sun");
			setImageBitmap(views, getId("widget_cloud_overcast_1"),
					"widget_anim_cloud_overcast");
			setImageBitmap(views, getId("widget_cloud_overcast_2"),
					"widget_anim_cloud_overcast");
			break;
		case WeatherData.OVERCAST_NIGHT:
			setImageUri(views, getId("widget_moon"), "widget_anim_moon");
			setImageBitmap(views, getId("widget_cloud_overcast_1"),
					"widget_anim_cloud_overcast");
			setImageBitmap(views, getId("widget_cloud_overcast_2"),
					"widget_anim_cloud_overcast");
			break;
		// Unknown types set no images, leaving the fallback sunny layout with whatever its XML
		// defines.
		default:
			break;
		}
	}

	/**
	 * Counterpart for the "_static" layouts, which hold a single view per sprite, so only the
	 * first frame of each set is used, e.g. widget_anim_rainy_heavy_1.
	 */
	public void setAnimationSkinStatic(RemoteViews views, int type) {
		switch (type) {
		case WeatherData.SUNNY_DAY:
			setImageUri(views, getId("widget_sun"), "widget_anim_sun");
			setImageBitmap(views, getId("widget_cloud_light"),
					"widget_anim_cloud_light");
			break;
		case WeatherData.SUNNY_NIGHT:
			setImageUri(views, getId("widget_moon"), "widget_anim_moon");
			setImageBitmap(views, getId("widget_cloud_light"),
					"widget_anim_cloud_light");
			break;
		case WeatherData.CLOUDY_DAY:
			setImageUri(views, getId("widget_sun"), "widget_anim_sun");
			setImageBitmap(views, getId("widget_cloud_thick"),
					"widget_anim_cloud_thick");
			break;
		case WeatherData.CLOUDY_NIGHT:
			setImageUri(views, getId("widget_moon"), "widget_anim_moon");
			setImageBitmap(views, getId("widget_cloud_thick"),
					"widget_anim_cloud_thick");
			break;
		case WeatherData.RAINY_LIGHT:
			setImageUri(views, getId("widget_cloud_dark"), "widget_anim_cloud_dark");
			setImageUri(views, getId("widget_rainy_light"),
					"widget_anim_rainy_light_1");
			break;
		case WeatherData.RAINY_HEAVY:
			setImageUri(views, getId("widget_cloud_dark"), "widget_anim_cloud_dark");
			setImageUri(views, getId("widget_rainy_heavy"),
					"widget_anim_rainy_heavy_1");
			break;
		case WeatherData.RAINY_THUNDER:
			setImageUri(views, getId("widget_cloud_dark"), "widget_anim_cloud_dark");
			setImageUri(views, getId("widget_rainy_heavy"),
					"widget_anim_rainy_heavy_1");
			setImageUri(views, getId("widget_lightning"),
					"widget_anim_lightning_2");
			break;
		case WeatherData.SNOWY:
			setImageUri(views, getId("widget_cloud_dark"), "widget_anim_cloud_dark");
			setImageUri(views, getId("widget_snow"), "widget_anim_snow");
			break;
		case WeatherData.FOG:
			setImageUri(views, getId("widget_tree"), "widget_anim_tree");
			setImageUri(views, getId("widget_fog"), "widget_anim_fog_1");
			break;
		case WeatherData.DUST:
			setImageUri(views, getId("widget_tree"), "widget_anim_tree");
			setImageUri(views, getId("widget_dust"), "widget_anim_dust_1");
			break;
		case WeatherData.OVERCAST_DAY:
			setImageUri(views, getId("widget_sun"), "widget_anim_sun");
			setImageBitmap(views, getId("widget_cloud_overcast"),
					"widget_anim_cloud_overcast");
			break;
		case WeatherData.OVERCAST_NIGHT:
			setImageUri(views, getId("widget_moon"), "widget_anim_moon");
			setImageBitmap(views, getId("widget_cloud_overcast"),
					"widget_anim_cloud_overcast");
			break;
		default:
			break;
		}
	}

	/**
	 * With animation on, only the time and date are sent in a new RemoteViews so the running
	 * animation layout is not rebuilt; otherwise whatever getRemoteViews returns is pushed.
	 */
	public void updateTime() {
		Log.v(TAG, "updateTime");
		if (layoutId != 0) {
			if (Config.getConfig(context).isWidgetAnimation()
					&& !Config.getConfig(context).isLowPower) {
				RemoteViews views = new RemoteViews(getPackageName(), layoutId);
				setTime(views);
				setDate(views);
				update(views);
			} else {
				update(getRemoteViews());
			}
		}
	}

	public void update() {
	    // Reloads the weather from Config before building views, so every full update reflects the
	    // latest saved data.
	    data = Config.getConfig(context).getWeatherData();
	    update(getRemoteViews());
	}

	public void update(RemoteViews views) {
		Log.v(TAG, "Update widget view: " + id);
		// An id of 0 is never pushed, and a null RemoteViews, as returned when layoutId is 0, is
		// only logged.
		if (id != 0) {
			if (views != null) {
				appWidgetManager.updateAppWidget(id, views);
			} else {
				Log.e(TAG, "RemoteViews is null.");
			}
		}
	}

	public SharedPreferences getPreferences() {
		return context.getSharedPreferences(Config.PREF, Context.MODE_PRIVATE);
	}

	// 获取城市
	public String getCity() {
		return Config.getConfig(context).getCity();
	}

	/**
	 * 删除配置文件
	 */
	public void delete() {
		synchronized (Widget.class) {
			widgets.remove(id);
		}

		// The base class returns an empty suffix; since every key ends with "", the empty check
		// stops a plain Widget from wiping all preferences.
		String suffix = getSuffix();
		if (!"".equals(suffix)) {
			SharedPreferences pref = getPreferences();
			SharedPreferences.Editor editor = pref.edit();
			Map<String, ?> all = pref.getAll();
			Set<String> s = all.keySet();
			// Removals are queued on one editor and written together by the single commit after
			// the loop, e.g. suffix "_12" drops both "city_12" and "skin_12".
			for (String key : s) {
				if (key.endsWith(suffix)) {
					editor.remove(key);
				}
			}
			editor.commit();
		}
	}

	protected String getSuffix() {
		return "";
	}

	public void setData(WeatherData wd) {
		data = wd;
	}

	public final WeatherData getData() {
		return data;
	}

	public static void updateAllWidgetData(Context context) {
		// Returning false for every widget means the loop never stops early, so every cached
		// widget reloads its data.
		Widget.each(context, new IOperation() {
			@Override
			public boolean work(final Widget widget) {
				widget.update();
				return false;
			}
		});
	}

	public static void showWidgetInfo(Context context, final int id, final String info,
			final PendingIntent pi) {
		Widget.each(context, new IOperation() {
			@Override
			public boolean work(Widget widget) {
				// Returns true only for the widget whose id matches, which stops each() after that
				// widget has shown the message.
				boolean retval = false;
				if (widget.id == id) {
					widget.showInfo(info, pi);
					retval = true;
				}
				return retval;
			}
		});
	}

	public void showInfo(String info, PendingIntent pi) {
		RemoteViews views = getRemoteViews();
		int id = getId("info_text");
		views.setTextViewText(id, info);
		// The click target is attached only when an intent is given; otherwise the text is shown
		// without one.
		if (pi != null) {
			views.setOnClickPendingIntent(id, pi);
		}
		update(views);
	}

	/**
	 * Rebuilds the cache from the ids the three providers report, but only when the total count
	 * differs from the map size; e.g. ids 2+1+0 against 3 cached entries returns at once.
	 */
	private static void updateCache(Context context) {
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		int[] ids4x1 = awm.getAppWidgetIds(new ComponentName(context, WidgetProvider4x1.class));
		int[] ids4x2 = awm.getAppWidgetIds(new ComponentName(context, WidgetProvider4x2.class));
		int[] ids4x3 = awm.getAppWidgetIds(new ComponentName(context, WidgetProvider4x3.class));
		int length = ids4x1.length + ids4x2.length + ids4x3.length;
		if (length == Widget.widgets.size()) {
			return;
		}

		Log.i(TAG, "updateCache length err");
		// Each getInstance call is made for its side effect; the returned instance is not used
		// here.
		for (int id : ids4x1) {
			Widget4x1.getInstance(context, id);
		}
		for (int id : ids4x2) {
			Widget4x2.getInstance(context, id);
		}
		for (int id : ids4x3) {
			Widget4x3.getInstance(context, id);
		}
	}

	/**
	 * Static synchronized, so the whole refresh-and-iterate pass runs under the class lock, one
	 * caller at a time.
	 */
	public static synchronized boolean each(Context context, IOperation operation) {
		updateCache(context);
		
		boolean retVal = false;
		Set<Map.Entry<Integer, Widget>> set = Widget.widgets.entrySet();
		for (Map.Entry<Integer, Widget> widgetEntry : set) {
			Widget w = widgetEntry.getValue();
			// Null entries are skipped, and the first operation returning true ends the loop with
			// true; otherwise the result is false.
			if (w != null) {
				if (operation.work(w)) {
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}

	public String getName(String name) {
		// Example: a subclass prefix "p" and name "time" give "p_time".
		return new StringBuilder().append(getPrefix()).append("_").append(name)
				.toString();
	}

	public String getPrefix() {
		// Subclasses must override this; getName on a plain Widget throws.
		throw new RuntimeException("You should override this method in subclass.");
	}

	public static boolean isOutOfDate(Context context) {
		boolean retVal = false;
		// 8点之后，如果今天还没有更新过，则认为数据已过期
		Date c = new Date();
		Log.v(TAG, "Hour: " + c.getHours());
		// Before 8:00 data is never treated as stale; from 8:00 on it is stale unless the last
		// update time falls today, e.g. 9:30 with a last update yesterday returns true.
		if (c.getHours() >= 8) {
			long time = Config.getConfig(context).getLastUpdateTime();

			if (DateUtils.isToday(time)) {
				retVal = false;
			} else {
				retVal = true;
			}

			Log.v(TAG, "LastTime: " + time + ", isOutOfDate: " + retVal);

		}
		return retVal;
	}
	
	public static boolean showWeatherChangeNotification(Context context) {
		long time = Config.getConfig(context).getLastWeatherChange();
		Date c = new Date();
		Log.v(TAG, "Hour: " + c.getHours());
		// True only from 17:00 on and only when the last weather change was not today, e.g. 18:00
		// with yesterday's change gives true.
		return (!DateUtils.isToday(time)) && (c.getHours() > 16);
	}

	public Resources getResources() {
		return res;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getLayoutId(String idName) {
		return getId(idName, "layout");
	}

	public int getId(String idName) {
		return getId(idName, "id");
	}

	public int getId(String idName, String type) {
		// Resources.getIdentifier returns 0 when the name is not found, and that 0 is then passed
		// on to the RemoteViews setters.
		return res.getIdentifier(idName, type, packageName);
	}

	public RemoteViews getRemoteViews(int layoutId) {
		return new RemoteViews(packageName, layoutId);
	}

	public void setImageBitmap(RemoteViews views, int viewId, String imgName) {

		if (views != null) {
			// With a changed skin the PNG is decoded here and the bitmap itself goes into the
			// RemoteViews; if decoding fails the view keeps its previous image.
			if (Config.getConfig(context).isChangeSkin()) {
				Bitmap bm = BitmapFactory.decodeFile(new StringBuilder().append(
						SkinPath).append(imgName).append(".png").toString());
				if (bm != null) {
					views.setImageViewBitmap(viewId, bm);
				} else {
					Log.e(TAG, "Skin File Open Error: " + imgName);
				}
				Log.i(TAG, "Skin Image Bitmap: " + imgName);
			} else {
				int imgId = getId(imgName, "drawable");
				views.setImageViewResource(viewId, imgId);
			}
		}

	}

	public void setImageUri(RemoteViews views, int viewId, String imgName) {
		if (views != null) {
			// With a changed skin only the file path is sent as a Uri, so the file is read when
			// the views are applied and its existence is not checked here.
			if (Config.getConfig(context).isChangeSkin()) {
				views.setImageViewUri(
						viewId,
						Uri.parse(new StringBuilder().append(SkinPath)
								.append(imgName).append(".png").toString()));
				Log.i(TAG, "Skin Image Uri: " + imgName);
			} else {
				int imgId = getId(imgName, "drawable");
				views.setImageViewResource(viewId, imgId);
			}
		}
	}

	public void setText(RemoteViews views, int viewId, String text) {
		if (views != null) {
			views.setTextViewText(viewId, text);
			// Skinned text takes the colour from parseSkinXml; otherwise text is always white.
			if (Config.getConfig(context).isChangeSkin()) {
				views.setTextColor(viewId, color);
			} else {
				views.setTextColor(viewId, Color.WHITE);
			}
		}
	}

	public void parseSkinXml() {
		try {
			InputStream is = new FileInputStream(SkinPath + "skin.xml");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "UTF-8");

			int eventType = parser.getEventType();
			// Visits every parser event, but only SkinText start tags are used; if several appear,
			// the last Color attribute wins.
			while (XmlPullParser.END_DOCUMENT != eventType) {
				String nodeName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (nodeName.equals("SkinText")) {
						// Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB"; a missing
						// or malformed value throws into the catch below, keeping any colour
						// already set.
						color = Color.parseColor(parser.getAttributeValue(null,
								"Color"));
						Log.v(TAG, "Color:" + color);
					}
					break;
				}
				eventType = parser.next();
			}
			is.close();
		} catch (Exception e) {
			// Any failure, such as a missing skin.xml, is only logged and leaves color unchanged.
			Log.w(TAG, "SkinXml Open Error");
		}
	}
}
