/*
 * Keeps one row of weather per city in a local SQLite table and converts between those rows and
 * WeatherData objects. Each public static method builds its own DatabaseHelper, opens a writable
 * database, does one operation and closes it, so no connection is shared between calls. Writes go
 * through createContentValues, which flattens the current conditions and a fixed number of daily
 * forecasts into index-suffixed columns. Reads go through getWeatherFromCursor, which rebuilds the
 * same fields. The schema is generated in onCreate from the same key constants, and an upgrade
 * drops and recreates the table.
 */
package com.dravinex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravinex.util.log.Log;
import com.dravinex.weather.WeatherData;

import java.util.ArrayList;
import java.util.Date;

public class WeatherDb {

	private static final String TAG = "WeatherDb";
	private static final String DB_NAME = "data.db";
	/**
	 * Raising this makes onUpgrade drop the weathers table on the next open, discarding every
	 * cached row.
	 */
	private static final int DB_VERSION = 2;
	public static final String KEY_ID = "_id";
	public static final String KEY_CITY = "city";
	public static final String KEY_RELCITY = "relCity";
	public static final String KEY_HAS_DATA = "hasData";
	public static final String KEY_UPDATE_DATE = "updateDate";
	public static final String KEY_PUBLISH_DATE = "publishDate";
	public static final String KEY_TEMPERATURE_NOW = "temperature_now";
	public static final String KEY_DESCRIPTION_NOW = "description_now";
	public static final String KEY_WIND_NOW = "wind_now";
	public static final String KEY_WINDF = "windF";
	public static final String KEY_RELTIME = "relTime";
	private static final String DB_TABLE_WEATHER = "weathers";
	/**
	 * Keys from here down are prefixes: the day index is appended to each, giving WEATHER_DAY_NUM
	 * columns per key, such as "date_0", "date_1" and so on.
	 */
	public static final String KEY_DESCRIPTION = "description_";
	public static final String KEY_DAY_DESCRIPTION = "dayDescription_";
	public static final String KEY_NIGHT_DESCRIPTION = "nightDescription_";
	public static final String KEY_MEAN_TEMPERATURE = "meantemperature_";
	public static final String KEY_MAX_TEMPERATURE = "maxTemperature_";
	public static final String KEY_MIN_TEMPERATURE = "minTemperature_";
	public static final String KEY_WIND = "wind_";
	public static final String KEY_PM25 = "pm25_";
	public static final String KEY_AIR_QUALITY = "airQuality_";
	public static final String KEY_HINT = "hint_";
	public static final String KEY_RAYS = "rays_";
	public static final String KEY_RAYS_HINT = "raysHint_";
	public static final String KEY_PM25HINT = "pm25Hint_";
	public static final String KEY_SHIDU = "shidu_";
	public static final String KEY_WIND_SPEED = "windSpeed_";
	public static final String KEY_DATE = "date_";

	/**
	 * Inserts without checking for an existing row for the same city, so two calls for one city
	 * leave two rows; saveWeather does that check. A null argument still opens and closes the
	 * database.
	 */
	public static void insertWeather(Context context, WeatherData weatherData) {
		DatabaseHelper dbOpenHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if(weatherData != null) {
			Log.v(TAG, "insert weather city:"+weatherData.city);
			ContentValues values = createContentValues(weatherData);
			db.insert(DB_TABLE_WEATHER, null, values);
		}
		db.close();
	}

	/**
	 * Removes every row whose city matches exactly; a null city returns without opening the
	 * database.
	 */
	public static void deleteCity(Context context, String city) {
		if(city != null) {
			Log.v(TAG, "delete weather city:"+city);
			DatabaseHelper dbOpenHelper = new DatabaseHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.delete(DB_TABLE_WEATHER, "city=?", new String[] {city});
			db.close();
		}
	}
	
	/**
	 * Returns the first matching row as ordered by SQLite, or null when no row matches.
	 */
	public static WeatherData queryWeather(Context context, String city) {
		Log.v(TAG, "query weather city:"+city);
		DatabaseHelper dbOpenHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		WeatherData data = null;
		Cursor cur = db.rawQuery("select * from weathers where city=?", new String[] {city});
		if(cur.moveToNext()) {
			data = getWeatherFromCursor(cur);
		}
		cur.close();
		db.close();
		return data;
	}
	
	/**
	 * Reads every row with no filter or ordering, so duplicate cities each produce their own
	 * object; an empty table gives an empty list.
	 */
	public static ArrayList<WeatherData> getAllWeather(Context context) {
		DatabaseHelper dbOpenHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		ArrayList<WeatherData> Datas = new ArrayList<WeatherData>();
		Cursor cur = db.rawQuery("select * from weathers", null);
		if(cur == null) {
			db.close();
			return Datas;
		}
		int num = cur.getCount();
		Log.v(TAG, "Weather count is "+num);
		while(cur.moveToNext()) {
			Datas.add(getWeatherFromCursor(cur));
		}
		cur.close();
		db.close();
		return Datas;
	}

	/**
	 * Returns the city column of each row, so a city stored twice appears twice.
	 */
	public static ArrayList<String> getCity(Context context) {
		DatabaseHelper dbOpenHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		Cursor cur = db.query(DB_TABLE_WEATHER, new String[] {KEY_CITY}, null, null, null, null, null);
		ArrayList<String> citys = new ArrayList<String>();
		if(cur == null) {
			db.close();
			return citys;
		}
		int num = cur.getCount();
		Log.v(TAG, "City count is "+num);
		while(cur.moveToNext()) {
			citys.add(cur.getString(0));
		}
		cur.close();
		db.close();
		return citys;
	}

	/**
	 * Rewrites all rows whose city equals the given name; since data.city is also written, a
	 * different data.city renames those rows. When nothing matches, nothing is inserted. Columns
	 * absent from the values keep their old contents.
	 */
	public static void updateWeather(Context context, String city, WeatherData data) {
		DatabaseHelper dbOpenHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if(data != null) {
			ContentValues values = createContentValues(data);
			Log.v(TAG, "update weather city:"+city+"to "+data.city);
			db.update(DB_TABLE_WEATHER, values, "city=?", new String[] {city});
		}
		db.close();
	}

	/**
	 * Upsert keyed on data.city, so repeated saves for one city keep a single row, unless
	 * duplicates already exist, in which case all of them are updated.
	 */
	public static void saveWeather(Context context, WeatherData data) {
		DatabaseHelper dbOpenHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if(data != null) {
			ContentValues values = createContentValues(data);
			Cursor cur = db.rawQuery("select * from weathers where city=?", new String[] {data.city});
			// moveToNext returning true is used only to learn that at least one row exists; the
			// row itself is not read.
			if(cur != null && cur.moveToNext()) {
				Log.v(TAG, "update weather city:"+data.city);
				db.update(DB_TABLE_WEATHER, values, "city=?", new String[] {data.city});
			} else {
				Log.v(TAG, "insert weather city:"+data.city);
				db.insert(DB_TABLE_WEATHER, null, values);
			}
			if(cur != null) {
				cur.close();
			}
		}
		db.close();
	}
	
	/**
	 * When hasData is false or weathers is null, only city, relCity and hasData are put. An insert
	 * then leaves the other columns NULL, while an update leaves their previous values in place.
	 */
	private static ContentValues createContentValues(WeatherData data) {
		ContentValues values = new ContentValues();
		values.put(KEY_CITY, data.city);
		values.put(KEY_RELCITY, data.relCity);
		values.put(KEY_HAS_DATA, data.hasData);
		if(data.hasData && data.weathers != null) {
			// Dates are stored as epoch milliseconds; both dates must be non-null whenever hasData
			// is true.
			values.put(KEY_UPDATE_DATE, data.updateDate.getTime());
			values.put(KEY_PUBLISH_DATE, data.publishDate.getTime());
			values.put(KEY_TEMPERATURE_NOW, data.temperatureNow);
			values.put(KEY_DESCRIPTION_NOW, data.descriptionNow);
			values.put(KEY_WIND_NOW, data.windNow);
			values.put(KEY_WINDF, data.windF);
			values.put(KEY_RELTIME, data.relTime);
			// Each day slot maps to columns named prefix plus index, such as "maxTemperature_3".
			// weathers needs at least WEATHER_DAY_NUM entries.
			for(int i = 0; i < WeatherData.WEATHER_DAY_NUM; i++) {
				// A null day slot is skipped, so its columns stay NULL on insert or keep old
				// values on update.
				if(data.weathers[i] != null) {
					values.put(KEY_DESCRIPTION + i, data.weathers[i].description);
					values.put(KEY_DAY_DESCRIPTION + i, data.weathers[i].dayDescription);
					values.put(KEY_NIGHT_DESCRIPTION + i, data.weathers[i].nightDescription);
					values.put(KEY_MEAN_TEMPERATURE + i, data.weathers[i].meantemperature);
					values.put(KEY_MAX_TEMPERATURE + i, data.weathers[i].maxTemperature);
					values.put(KEY_MIN_TEMPERATURE + i, data.weathers[i].minTemperature);
					values.put(KEY_WIND + i, data.weathers[i].wind);
					values.put(KEY_PM25 + i, data.weathers[i].getPm25());
					values.put(KEY_AIR_QUALITY + i, data.weathers[i].airQuality);
					values.put(KEY_HINT + i, data.weathers[i].hint);
					values.put(KEY_RAYS + i, data.weathers[i].rays);
					values.put(KEY_RAYS_HINT + i, data.weathers[i].raysHint);
					values.put(KEY_PM25HINT + i, data.weathers[i].pm25Hint);
					values.put(KEY_SHIDU + i, data.weathers[i].shidu);
					values.put(KEY_WIND_SPEED + i, data.weathers[i].windSpeed);
					// Each non-null day must carry a non-null date.
					values.put(KEY_DATE + i, data.weathers[i].date.getTime());
				}
			}
		}
		return values;
	}
	
	/**
	 * Looks columns up by name, so it does not depend on the column order of "select *". The
	 * cursor must already be positioned on a row.
	 */
	private static WeatherData getWeatherFromCursor(Cursor cur) {
		WeatherData data = new WeatherData();
		data.city = cur.getString(cur.getColumnIndex(KEY_CITY));
		data.relCity = cur.getString(cur.getColumnIndex(KEY_RELCITY));
		// The boolean was bound as 1 or 0, so any nonzero value reads back as true.
		data.hasData = cur.getInt(cur.getColumnIndex(KEY_HAS_DATA)) != 0;
		// When hasData is false, the dates, current conditions and weathers keep whatever a new
		// WeatherData holds.
		if(data.hasData) {
			data.updateDate = new Date(cur.getLong(cur.getColumnIndex(KEY_UPDATE_DATE)));
			data.publishDate = new Date(cur.getLong(cur.getColumnIndex(KEY_PUBLISH_DATE)));
			data.descriptionNow = cur.getString(cur.getColumnIndex(KEY_DESCRIPTION_NOW));
			data.temperatureNow = cur.getInt(cur.getColumnIndex(KEY_TEMPERATURE_NOW));
			data.windNow = cur.getString(cur.getColumnIndex(KEY_WIND_NOW));
			data.windF = cur.getString(cur.getColumnIndex(KEY_WINDF));
			data.relTime = cur.getString(cur.getColumnIndex(KEY_RELTIME));
			// Always builds WEATHER_DAY_NUM Weather objects, even for days that were never written.
			// Their NULL columns come back as null strings or zeros, and the date as epoch 0.
			data.weathers = new WeatherData.Weather[WeatherData.WEATHER_DAY_NUM];
			for(int i = 0; i < WeatherData.WEATHER_DAY_NUM; i++) {
				data.weathers[i] = new WeatherData.Weather();
				data.weathers[i].description = cur.getString(cur.getColumnIndex(KEY_DESCRIPTION + i));
				data.weathers[i].dayDescription = cur.getString(cur.getColumnIndex(KEY_DAY_DESCRIPTION + i));
				data.weathers[i].nightDescription = cur.getString(cur.getColumnIndex(KEY_NIGHT_DESCRIPTION + i));
				data.weathers[i].meantemperature = cur.getInt(cur.getColumnIndex(KEY_MEAN_TEMPERATURE + i));
				data.weathers[i].maxTemperature = cur.getInt(cur.getColumnIndex(KEY_MAX_TEMPERATURE + i));
				data.weathers[i].minTemperature = cur.getInt(cur.getColumnIndex(KEY_MIN_TEMPERATURE + i));
				data.weathers[i].wind = cur.getString(cur.getColumnIndex(KEY_WIND + i));
				// pm25 passes through getPm25 on write and setPm25 on read, so any conversion in
				// that pair applies in both directions.
				data.weathers[i].setPm25(cur.getString(cur.getColumnIndex(KEY_PM25 + i)));
				data.weathers[i].airQuality = cur.getString(cur.getColumnIndex(KEY_AIR_QUALITY + i));
				data.weathers[i].hint = cur.getString(cur.getColumnIndex(KEY_HINT + i));
				data.weathers[i].rays = cur.getString(cur.getColumnIndex(KEY_RAYS + i));
				data.weathers[i].raysHint = cur.getString(cur.getColumnIndex(KEY_RAYS_HINT + i));
				data.weathers[i].pm25Hint = cur.getString(cur.getColumnIndex(KEY_PM25HINT + i));
				data.weathers[i].shidu = cur.getString(cur.getColumnIndex(KEY_SHIDU + i));
				data.weathers[i].windSpeed = cur.getInt(cur.getColumnIndex(KEY_WIND_SPEED + i));
				data.weathers[i].date = new Date(cur.getLong(cur.getColumnIndex(KEY_DATE + i)));
			}
		}
		return data;
	}
	
	/**
	 * Created anew by every call. Opening "data.db" runs onCreate when the file is new, or
	 * onUpgrade when its stored version is lower than DB_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v(TAG, "DatabaseHelper onCreate");
			// Builds eleven fixed columns, then sixteen per day; with a WEATHER_DAY_NUM of 3 that
			// is 11 + 48 = 59 columns. SQLite gives the LONG and BOOLEAN type names numeric
			// affinity, so the millisecond and 0/1 values are kept as integers.
			String DB_CREATE_WEATHER = "CREATE TABLE IF NOT EXISTS "+
					DB_TABLE_WEATHER + "(" + KEY_ID+" INTEGER PRIMARY KEY"+
					","+KEY_CITY+" TEXT"+
					","+KEY_RELCITY+" TEXT"+
					","+KEY_HAS_DATA+" BOOLEAN"+
					","+KEY_UPDATE_DATE+" LONG"+
					","+KEY_PUBLISH_DATE+" LONG"+
					","+KEY_TEMPERATURE_NOW+" INTEGER"+
					","+KEY_DESCRIPTION_NOW+" TEXT"+
					","+KEY_WIND_NOW+" TEXT"+
					","+KEY_WINDF+" TEXT"+
					","+KEY_RELTIME+" TEXT";
			// Reads and writes loop over the same WEATHER_DAY_NUM, so a column missing here would
			// make getColumnIndex return -1 when a row is read. Because this runs only for a new
			// file or after an upgrade, changing the day count also needs a higher DB_VERSION.
			for(int i = 0; i < WeatherData.WEATHER_DAY_NUM; i++) {
				DB_CREATE_WEATHER = DB_CREATE_WEATHER + ","
						+ KEY_DESCRIPTION + i + " TEXT,"+KEY_DAY_DESCRIPTION + i+" TEXT,"
						+ KEY_NIGHT_DESCRIPTION + i + " TEXT,"+KEY_MEAN_TEMPERATURE + i+" INTEGER,"
						+ KEY_MAX_TEMPERATURE + i + " INTEGER,"+ KEY_MIN_TEMPERATURE + i+" INTEGER,"
						+ KEY_WIND + i + " TEXT,"+ KEY_PM25 + i+" TEXT,"
						+ KEY_AIR_QUALITY + i + " TEXT,"+ KEY_HINT + i+" TEXT,"
						+ KEY_RAYS + i + " TEXT,"+ KEY_RAYS_HINT + i+" TEXT,"
						+ KEY_PM25HINT + i + " TEXT,"+ KEY_SHIDU + i+" TEXT,"
						+ KEY_WIND_SPEED + i + " INTEGER,"+ KEY_DATE + i+" LONG";
			}
			// Closing parenthesis for the column list opened after the table name.
			DB_CREATE_WEATHER = DB_CREATE_WEATHER + ")";
			db.execSQL(DB_CREATE_WEATHER);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v(TAG, "DatabaseHelper onUpgrade");
			// No migration is attempted: the table is dropped and rebuilt empty, and cached
			// weather is lost until it is saved again.
			db.execSQL("DROP TABLE IF EXISTS "+DB_TABLE_WEATHER);
			onCreate(db);
		}

	}
}
