/*
 * Holds the app's settings and its per-city weather list, read from the SharedPreferences file
 * named by PREF and from WeatherDb. getConfig builds one shared instance on first use, loads
 * data_list, and makes the saved city agree with that list. Most setters update the field and then
 * commit it at once. The setters for hint, forecast, widget animation, city and the boolean
 * low-power flag refresh every widget when a value changes. addCity, updateCity and deleteCity
 * keep WeatherDb, data_list, the current city and the reminder city in step, and tell
 * UpdateHandler about the affected city.
 */
package com.dravinex.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.dravinex.util.WeatherDb;
import com.dravinex.util.log.Log;
import com.dravinex.weather.widget.Widget;

import java.util.ArrayList;

public final class Config {
    /**
     * Fallback for updateIntervalIndex when the preferences hold no value.
     */
    public static final int DEFAULT_UPDATE_INTERVAL_INDEX = 0;
    /**
     * Fallback for lowPower when the preferences hold no value.
     */
    public static final int DEFAULT_LOW_POWER = 3;
    public static final int DEFAULT_INTERVAL = 5;
    public static final long defaultInterval = 1000 * 60 * 60;

    /**
     * The context given at construction, which in practice is the first one passed to getConfig.
     * Every preferences write, widget refresh and WeatherDb call uses it.
     */
    private Context context;

    /**
     * Shared instance, created lazily inside the synchronized getConfig. addCity reads config.city
     * through this reference rather than through this.
     */
    private static Config config = null;
    private int updateIntervalIndex;
    private int lowPower;

    private boolean useGps;
    private boolean pm25_hint;
    private boolean moreForecast;
    private boolean widgetAnimation;
    private boolean activityAnimation;
    /**
     * Kept only in memory and starts false. Only setLowPower(boolean) changes it.
     */
    public boolean isLowPower;
    private boolean changeSkin = false;
    /**
     * Scratch flag that each comparing setter overwrites with "old value differs from new". Its
     * value has meaning only within the setter that just ran.
     */
    private boolean needUpdate = false;

    /**
     * When nothing is stored, this defaults to the moment of construction, not zero.
     */
    private long lastUpdateTime;
    /**
     * Public and kept in memory only; setRemindCity clears it.
     */
    public boolean isWeatherChange;
    /**
     * Integer.MIN_VALUE, widened to long, marks that no weather change has been recorded.
     * setRemindCity writes that marker back.
     */
    private long lastWeatherChange;

    /**
     * Stays null until getConfig fills it from WeatherDb.getAllWeather. The indexes returned by
     * getCityIndex point into this list, so its order is the order the city methods rely on.
     */
    public ArrayList<WeatherData> data_list;

    public static final String LAST_WEATHER_CHANGE = "last_weather_change";
    private int update_way;
    /**
     * Minutes since midnight. The default of 420 means 07:00.
     */
    private int update_time_start;// min
    /**
     * Minutes since midnight. The default of 1320 means 22:00.
     */
    private int update_time_end;// min
    private boolean remind_weather;// default true
    private boolean remind_festival;// default true
    private boolean remind_solar_terms;// default true
    private String remind_city;// default city
    private String share_greetings;
    /**
     * -1 is the stored default.
     */
    private int remind_time1;// default -1
    private int remind_time2;// default -1
    private int share_days;//default 1
    private String city;

    private static final String TAG = "Config";

    /**
     * Reads every persisted setting but leaves data_list null. getConfig fills data_list right
     * after calling this constructor.
     */
    public Config(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE. Every method opens the same file by the name PREF.
        SharedPreferences pref = context.getSharedPreferences(PREF, 0);
        useGps = pref.getBoolean(GPS, true);
        lowPower = pref.getInt(LOW_POWER, DEFAULT_LOW_POWER);
        // On first run the fallback is the current time, so the app starts out treated as freshly
        // updated.
        lastUpdateTime = pref.getLong(LAST_UPDATE_TIME, System.currentTimeMillis());
        lastWeatherChange = pref.getLong(LAST_WEATHER_CHANGE, Integer.MIN_VALUE);
        update_way = pref.getInt(UPDATE_WAY, 0);
        update_time_start = pref.getInt(UPDATE_TIME_START, 420);
        update_time_end = pref.getInt(UPDATE_TIME_END, 1320);
        updateIntervalIndex = pref.getInt(UPDATE_INTERVAL_INDEX,
                DEFAULT_UPDATE_INTERVAL_INDEX);
        remind_city = pref.getString(REMIND_CITY, null);
        remind_weather = pref.getBoolean(REMIND_WEATHER, true);
        remind_festival = pref.getBoolean(REMIND_FESTIVAL, true);
        remind_solar_terms = pref.getBoolean(REMIND_SOLAR_TERMS, true);
        remind_time1 = pref.getInt(REMIND_TIME1, -1);
        remind_time2 = pref.getInt(REMIND_TIME2, -1);
        widgetAnimation = pref.getBoolean(WIDGET_ANIMATION, true);
        activityAnimation = pref.getBoolean(ACTIVITY_ANIMATION, true);
        pm25_hint = pref.getBoolean(HINT, false);
        moreForecast = pref.getBoolean(MORE_FORECAST, true);
        city = pref.getString(CITY, null);
        share_days = pref.getInt(SHARE_DAYS, 1);
        share_greetings = pref.getString(SHARE_GREETINGS, null);
    }

    public final static String PREF = "Config";
    public final static String SKIN = "skin";
    public final static String LAST_UPDATE_TIME = "lastUpdateTime";
    public final static String UPDATE_WAY = "update_way";
    public final static String UPDATE_TIME_START = "update_time_start";
    public final static String UPDATE_TIME_END = "update_time_end";
    public final static String REMIND_WEATHER = "remind_weather";
    public final static String REMIND_FESTIVAL = "remind_festival";
    public final static String REMIND_SOLAR_TERMS = "remind_solar_terms";
    public final static String REMIND_CITY = "remind_city";
    public final static String REMIND_TIME1 = "remind_time1";
    public final static String REMIND_TIME2 = "remind_time2";

    public final static String SHARE_DAYS = "share_days";
    public final static String SHARE_GREETINGS = "share_greetings";

    public final static String GPS = "gps";
    public final static String WIDGET_ANIMATION = "widget_animation";
    public final static String  ACTIVITY_ANIMATION= "activity_animation";
    public final static String LOW_POWER = "low_power";
    public final static String HINT = "hint";
    public final static String MORE_FORECAST = "forecast";
    public final static String UPDATE_INTERVAL_INDEX = "updateInterval_index";
    public final static String CITY = "city";

    public static final String UNKNOWN_CITY = "unknown";

    public void setLowPower(boolean isLowPower){

        // needUpdate is true only when the flag actually flips. Only then is the field set and the
        // widgets refreshed. Nothing is written to preferences.
        needUpdate = (this.isLowPower != isLowPower);
        if(needUpdate) {
            this.isLowPower = isLowPower;
            Log.v(TAG, "setLowPower:" + isLowPower);
            Widget.updateAllWidgetData(context);
        }
    }

    public int getUpdate_way() {
        return update_way;
    }

    /**
     * Like the other setters, this commits synchronously and returns this so calls can be chained.
     */
    public Config setUpdate_way(int update_way) {
        this.update_way = update_way;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putInt(UPDATE_WAY,this.update_way);
        editor.commit();
        return this;
    }

    public int getUpdate_time_start() {
        return update_time_start;
    }

    public Config setUpdate_time_start(int update_time_start) {
        this.update_time_start = update_time_start;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putInt(UPDATE_TIME_START,this.update_time_start);
        editor.commit();
        return this;
    }

    public int getUpdate_time_end() {
        return update_time_end;
    }

    public Config setUpdate_time_end(int update_time_end) {
        this.update_time_end = update_time_end;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putInt(UPDATE_TIME_END, this.update_time_end);
        editor.commit();
        return this;
    }

    public final int getUpdateIntervalIndex() {
        return this.updateIntervalIndex;
    }

    public Config setUpdateIntervalIndex(int updateIntervalIndex) {
        Log.v(TAG, "setUpdateIntervalIndex:" + updateIntervalIndex);
        this.updateIntervalIndex = updateIntervalIndex;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putInt(UPDATE_INTERVAL_INDEX, this.updateIntervalIndex);
        editor.commit();
        return this;
    }

    public String getRemindCity() {
        // With no reminder city saved, the current city stands in for it.
        return remind_city == null ? city : remind_city;
    }

    /**
     * Returns -1 when the name is not in data_list. getCityIndex calls name.equals, so a null name
     * is acceptable here only while data_list is null.
     */
    public int getRemindCityIndex() {
        return getCityIndex(getRemindCity());
    }

    /**
     * city may be null, as after the last city is deleted. Setting the same value again does
     * nothing.
     */
    public void setRemindCity(String city) {
        // Null-safe inequality: true when exactly one side is null, or when both are non-null and
        // the strings differ. For example, null against null gives false, so nothing happens.
        if (city == null ? remind_city != null : !city.equals(remind_city)) {
            Log.v(TAG, "setRemindCity:" + city);
            remind_city = city;
            // Switching cities drops the recorded weather change. The marker is committed together
            // with the new city.
            lastWeatherChange = Integer.MIN_VALUE;
            isWeatherChange = false;
            SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
            editor.putString(REMIND_CITY, remind_city);
            editor.putLong(LAST_WEATHER_CHANGE, lastWeatherChange);
            editor.commit();
            new NM(context).showWeatherChange("", "", "", false);
        }
    }

    public boolean isRemind_weather() {
        return remind_weather;
    }

    public void setRemind_weather(boolean remind_weather) {
        this.remind_weather = remind_weather;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putBoolean(REMIND_WEATHER, this.remind_weather);
        editor.commit();
    }

    public boolean isRemind_festival() {
        return remind_festival;
    }

    public void setRemind_festival(boolean remind_festival) {
        this.remind_festival = remind_festival;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putBoolean(REMIND_FESTIVAL, this.remind_festival);
        editor.commit();
    }

    public boolean isRemind_solar_terms() {
        return remind_solar_terms;
    }

    public void setRemind_solar_terms(boolean remind_solar_terms) {
        this.remind_solar_terms = remind_solar_terms;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putBoolean(REMIND_SOLAR_TERMS, this.remind_solar_terms);
        editor.commit();
    }

    public int getRemind_time1() {
        return remind_time1;
    }

    public void setRemind_time1(int remind_time1) {
        this.remind_time1 = remind_time1;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putInt(REMIND_TIME1, this.remind_time1);
        editor.commit();
    }

    public int getRemind_time2() {
        return remind_time2;
    }

    public void setRemind_time2(int remind_time2) {
        this.remind_time2 = remind_time2;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putInt(REMIND_TIME2, this.remind_time2);
        editor.commit();
    }

    public final boolean isUseGps() {
        return useGps;
    }

    /**
     * Changes only the in-memory value; nothing is written to preferences, although the
     * constructor reads GPS from them.
     */
    public final Config setUseGps(boolean useGps) {
        this.useGps = useGps;
        return this;
    }

    public final boolean isHint() {
        return pm25_hint;
    }

    public final Config setHint(boolean hint) {
        // The comparison must happen before the assignment. The value is saved either way, but
        // widgets are refreshed only on a real change.
        needUpdate = (this.pm25_hint != hint);
        this.pm25_hint = hint;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putBoolean(HINT, this.pm25_hint);
        editor.commit();
        if(needUpdate){
            Widget.updateAllWidgetData(context);
        }
        return this;
    }

    public final boolean isMoreForecast() {
        return moreForecast;
    }

    public final Config setMoreForecast(boolean moreForecast) {
        needUpdate = (this.moreForecast != moreForecast);
        this.moreForecast = moreForecast;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putBoolean(MORE_FORECAST, this.moreForecast);
        editor.commit();
        if(needUpdate){
            Widget.updateAllWidgetData(context);
        }
        return this;
    }

    public final String getCity() {
        return city;
    }

    public final boolean isChangeSkin() {
        return changeSkin;
    }

    /**
     * Kept in memory only and starts false on each construction.
     */
    public final Config setChangeSkin(boolean changeSkin) {
        this.changeSkin = changeSkin;
        return this;
    }

    public final int getCityIndex() {
        return getCityIndex(this.city);
    }

    /**
     * Expects city to name an entry in data_list. Otherwise getCityIndex gives -1 and the get call
     * throws.
     */
    public WeatherData getWeatherData() {
        if (data_list != null && data_list.size() > 0) {
            return data_list.get(getCityIndex());
        }
        return null;
    }

    /**
     * city must be non-null, since equals is called on it. The value is saved and widgets are
     * refreshed only when the name changes.
     */
    public final Config setCity(String city) {
        if (!city.equals(this.city)) {
        Log.v(TAG, "setCity:" + city);
        this.city = city;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0)
                .edit();
        editor.putString(CITY, this.city);
        editor.commit();
        Widget.updateAllWidgetData(context);
        }
        return this;
    }

    /**
     * Reads the old name before replacing the entry, so WeatherDb.updateWeather finds the stored
     * row under that old name. Example: if index 2 holds "A", city is "A" and weather_data names
     * "B", then the row "A" becomes "B", the list slot is replaced, setCity("B") runs, and
     * UpdateHandler is told about "B".
     */
    public void updateCity(int index,WeatherData weather_data) {
        String oldCity = data_list.get(index).city;
          WeatherDb.updateWeather(context,data_list.get(index).city,weather_data);
        data_list.set(index, weather_data);
        if (oldCity.equals(city)) {
            setCity(weather_data.city);
        }
        UpdateHandler.getSelf(context).update(weather_data.city);
    }

    public void addCity(WeatherData weather_data) {
        // The save happens before the duplicate check, so WeatherDb is written even when the
        // method then returns early.
        WeatherDb.saveWeather(context, weather_data);
        for (int i = 0; i < data_list.size(); i++) {
            if (data_list.get(i).city.equals(weather_data.city)) {
                Log.e(TAG, "addCity error:" + weather_data.city + "is added");
                return;
            }
        }

        data_list.add(weather_data);
        // The first city added while none is current becomes the current city. setCity then
        // persists it and refreshes the widgets.
        if (config.city == null) {
            config.setCity(weather_data.city);
        }
        UpdateHandler.getSelf(context).update(weather_data.city);
    }

    public void deleteCity(String deletCity) {
        Log.v(TAG, "deleteCity:"+deletCity);
        WeatherDb.deleteCity(context, deletCity);
        // addCity rejects duplicates, so normally at most one entry matches here.
        for (int i = 0; i < data_list.size(); i++) {
            if (deletCity.equals(data_list.get(i).city)) {
                Log.v(TAG, "data_list remove:" + i);
                data_list.remove(i);
            }
        }
        UpdateHandler.getSelf(context).deleteUpdating(deletCity);
        // If the deleted city was current, the first remaining city takes over through setCity. If
        // the list is now empty, city is nulled only in memory, because setCity cannot take null.
        // The stale saved value is cleared by getConfig on the next load, since the list will then
        // be empty.
        if (deletCity.equals(city)) {
            if (data_list.size() > 0) {
                setCity(data_list.get(0).city);
            } else {
                city = null;
            }
        }
        // A reminder city that pointed at the deleted city follows the current city, which may be
        // null. setRemindCity accepts null.
        if (deletCity.equals(remind_city)) {
            setRemindCity(city);
        }
    }

    public final boolean isWidgetAnimation() {
        return widgetAnimation;
    }

    public final Config setWidgetAnimation(boolean widgetAnimation) {
        needUpdate = (this.widgetAnimation != widgetAnimation);
        this.widgetAnimation = widgetAnimation;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putBoolean(WIDGET_ANIMATION, this.widgetAnimation);
        editor.commit();
        if(needUpdate){
            Widget.updateAllWidgetData(context);
        }
        return this;
    }

    public final boolean isActivityAnimation() {
        return activityAnimation;
    }

    public final Config setActivityAnimation(boolean activityAnimation) {
        this.activityAnimation = activityAnimation;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putBoolean(ACTIVITY_ANIMATION, this.activityAnimation);
        editor.commit();
        return this;
    }

    public final int getLowPower() {
        return this.lowPower;
    }

    /**
     * Stored at once. This is separate from the boolean overload, which sets isLowPower.
     */
    public final Config setLowPower(int lowPower) {
        this.lowPower = lowPower;
        // Same commit as the other setters, written as one chained call.
        context.getSharedPreferences(PREF, 0).edit().putInt(LOW_POWER, lowPower).commit();
        return this;
    }

    public int getShare_days() {
        return share_days;
    }

    public void setShare_days(int share_days) {
        this.share_days = share_days;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putInt(SHARE_DAYS,this.share_days);
        editor.commit();
    }

    public String getShare_greetings() {
        return share_greetings;
    }

    public void setShare_greetings(String share_greetings) {
        this.share_greetings = share_greetings;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putString(SHARE_GREETINGS, this.share_greetings);
        editor.commit();
    }

    public final long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Stamps the current time and commits it. The stamp is what getLastUpdateTime returns from
     * then on, including after a restart.
     */
    public final Config refreshLastUpdateTime() {
        this.lastUpdateTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putLong(LAST_UPDATE_TIME, this.lastUpdateTime);
        editor.commit();
        return this;
    }

    public final long getLastWeatherChange() {
        return lastWeatherChange;
    }

    /**
     * Stamps the current time as the last weather change. setRemindCity resets it to the
     * Integer.MIN_VALUE marker.
     */
    public final Config refreshLastWeatherChange() {
        lastWeatherChange = System.currentTimeMillis();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, 0).edit();
        editor.putLong(LAST_WEATHER_CHANGE, this.lastWeatherChange);
        editor.commit();
        return this;
    }

    /**
     * Synchronized, so only one instance is ever built, and later context arguments are ignored.
     * If cities exist but none is saved, the first becomes current in memory. If no cities exist,
     * a saved city and reminder city are cleared in memory. Neither correction is committed.
     */
    public static synchronized Config getConfig(Context context) {
        if (config == null) {
            config = new Config(context);
            config.data_list = WeatherDb.getAllWeather(context);
            if(config.data_list.size()>0 && config.city== null){
                config.city = config.data_list.get(0).city;
            }
            if(config.data_list.size()==0 && config.city!= null){
                config.city = null;
                config.remind_city = null;
            }
        }
        return config;
    }

    /**
     * mins counts minutes since midnight. For example, 1320 gives hour 22 and min 0, which is
     * "22:00" on a 24-hour clock or time_pm with 10 and 0 otherwise. Hour 12 takes the pm branch,
     * and 12 is shown for hours 0 and 12.
     */
    public static String getTimeString(Context cxt, int mins) {
        String timestring = null;
        int hour = mins / 60;
        int min = mins % 60;

        // Follows the device's 12/24-hour setting at the time of the call.
        if (DateFormat.is24HourFormat(cxt)) {
            timestring = String.format("%02d:%02d", hour, min);
        } else {
            if (hour >= 12) {
                // (hour + 11) % 12 + 1 maps hours onto 1 to 12. Example: mins 930 gives hour 15
                // and min 30, and (15 + 11) % 12 + 1 = 3, so time_pm receives 3 and 30.
                timestring = cxt.getString(R.string.time_pm, (hour + 11) % 12 + 1, min);
            } else {
                timestring = cxt.getString(R.string.time_am, (hour + 11) % 12 + 1, min);
            }
        }
        return timestring;
    }

    /**
     * Linear search that returns the first index whose city equals name. It returns -1 when
     * data_list is null or nothing matches.
     */
    public int getCityIndex(String name) {

        if (data_list != null) {
            for (int i = 0; i < data_list.size(); i++) {
                if (name.equals(data_list.get(i).city)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Entries keep data_list order, so citys[i] matches the index that getCityIndex gives for the
     * same name. data_list must be loaded first.
     */
    public String[] getCitysArray() {
        int size = data_list.size();
        String[] citys = new String[size];
        for (int i = 0; i < size; i++) {
            citys[i] = data_list.get(i).city;
        }
        return citys;
    }
}
