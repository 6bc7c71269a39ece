/*
 * Holds one city's weather: current readings, an update state that UpdateHandler sets, and an
 * array of daily Weather entries starting with yesterday. getWeather maps a date to an entry by
 * whole days from the first one. Each Weather picks a type constant by searching its day or night
 * description for keywords from a string array resource, and it switches to the night text from
 * 17:00.
 */
package com.dravinex.weather;

import android.content.Context;

import java.util.Date;

public class WeatherData {

	/**
	 * 86,400,000 ms; getWeather divides the distance from the first entry by this, so days are
	 * treated as fixed 24-hour spans.
	 */
	public static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;
	/**
	 * Sentinel for a temperature that was never set.
	 */
	public static final int INVALID_TEMPERATURE = 9999;

	/**
	 * Indexes into weathers: entry 0 is yesterday, 1 today, up to 4 for three days from now.
	 */
	public static final int TODAY = 1;
	public static final int TOMMORROW = 2;
	public static final int DAY_AFTER_TOMMORROW = 3;
	public static final int THREE_DAYS_FROM_NOW = 4;
	public static final int YESTERDAY = 0;

	public static final int WEATHER_DAY_NUM = 7;

	/**
	 * Type codes returned by getType, getDayType and getNightType; only sunny, cloudy and overcast
	 * have separate day and night codes.
	 */
	public static final int FOG = 8;
	public static final int RAINY_HEAVY = 5;
	public static final int RAINY_LIGHT = 4;
	public static final int RAINY_THUNDER = 6;
	public static final int SUNNY_DAY = 0;
	public static final int SUNNY_NIGHT = 1;
	public static final int OVERCAST_DAY = 10;
	public static final int OVERCAST_NIGHT = 11;
	public static final int CLOUDY_DAY = 2;
	public static final int CLOUDY_NIGHT = 3;
	public static final int SNOWY = 7;
	public static final int DUST = 9;

	/**
	 * Values of state; UpdateHandler sets STATE_UPDATING when it requests data and requests
	 * entries in STATE_FAIL again.
	 */
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_UPDATING = 1;
	public static final int STATE_SUCCESS = 2;
	public static final int STATE_FAIL = 3;
	public static final int STATE_NO_DATA = 4;

	public int state = STATE_DEFAULT;

	public boolean hasData = false;

	public String city;
	public String relCity;
	public int temperatureNow = INVALID_TEMPERATURE;
	public String descriptionNow;
	public String windF;
	public String windNow;
	public String relTime;
	public Date publishDate;
	public Date updateDate;

	public Weather[] weathers;

	/**
	 * Two entries are equal when their city names match; o must be a WeatherData and city must be
	 * non-null, or the call throws.
	 */
	public boolean equals(Object o) {
		return city.equals(((WeatherData) o).city);
	}

	/**
	 * Returns the weather of the day containing weatherDate, counted in whole
	 * days from the first entry, or null if there is no data for that day.
	 */
	public Weather getWeather(Date weatherDate) {
		// When hasData is set, weathers must be non-null, with an entry 0 that has a date.
		if (hasData) {
			long dateTime = weatherDate.getTime();
			long firstDateTime = weathers[YESTERDAY].date.getTime();
			if (dateTime < firstDateTime)
				return null;
			// Example: a first entry at 00:00 on day D and a query for D+2 at 10:00 give (2 days +
			// 10 h) / ONE_DAY_MS = 2, so weathers[2] is returned; a date past the last entry
			// returns null.
			long index = (dateTime - firstDateTime) / ONE_DAY_MS;
			if (index < weathers.length)
				return weathers[(int) index];
		}
		return null;
	}

	public static class Weather {
		public Date date;
		public String description;
		public String shidu;
		public String pm25Hint;
		public String hint;
		public String wind;
		public String rays;
		public String raysHint;
		public int meantemperature = INVALID_TEMPERATURE;
		public int maxTemperature = INVALID_TEMPERATURE;
		public int minTemperature = INVALID_TEMPERATURE;
		public String nightDescription;
		public String dayDescription;
		
		public int windSpeed = 0;

		public int getType(Context context) {
			// Evening starts at 17:00 local time because getHours must exceed 16;
			// getShortDescription uses the same cut-off.
			final boolean nightWeather = (new Date().getHours() > 16);
			int type = nightWeather ? SUNNY_NIGHT : SUNNY_DAY;
			String[] weather_type = context.getResources().getStringArray(
					R.array.weather_data_type);
			/* The type is chosen by matching keywords from weather_data_type */
			String desc = getShortDescription();
			if (desc != null) {
				// Checks run in this order and the first match wins, so a description holding both
				// the index 0 and index 1 keywords counts as thunder, not rain; the array needs at
				// least 11 entries.
				if (desc.contains(weather_type[0]))
					type = RAINY_THUNDER;
				else if (desc.contains(weather_type[1])) {
					// Within rain, either keyword 2 or keyword 3 makes it heavy.
					if (desc.contains(weather_type[2])|| desc.contains(weather_type[3]))
						type = RAINY_HEAVY;
					else
						type = RAINY_LIGHT;
				} else if (desc.contains(weather_type[4]))
					type = nightWeather ? OVERCAST_NIGHT : OVERCAST_DAY;
				else if (desc.contains(weather_type[5]))
					type = nightWeather ? CLOUDY_NIGHT : CLOUDY_DAY;
				else if (desc.contains(weather_type[6]) || desc.contains(weather_type[7]))
					type = SNOWY;
				else if (desc.contains(weather_type[8]))
					type = FOG;
				else if (desc.contains(weather_type[9]) || desc.contains(weather_type[10]))
					type = DUST;
			}
			return type;
		}
		
		public int getDayType(Context context) {
			int type = SUNNY_DAY;
			String[] weather_type = context.getResources().getStringArray(
					R.array.weather_data_type);
			// Same matching as getType, but always on the day text with day codes; null text stays
			// sunny.
			String desc = dayDescription;
			if (desc != null) {
				if (desc.contains(weather_type[0]))
					type = RAINY_THUNDER;
				else if (desc.contains(weather_type[1])) {
					if (desc.contains(weather_type[2])|| desc.contains(weather_type[3]))
						type = RAINY_HEAVY;
					else
						type = RAINY_LIGHT;
				} else if (desc.contains(weather_type[4]))
					type = OVERCAST_DAY;
				else if (desc.contains(weather_type[5]))
					type = CLOUDY_DAY;
				else if (desc.contains(weather_type[6]) || desc.contains(weather_type[7]))
					type = SNOWY;
				else if (desc.contains(weather_type[8]))
					type = FOG;
				else if (desc.contains(weather_type[9]) || desc.contains(weather_type[10]))
					type = DUST;
			}
			return type;
		}
		
		public int getNightType(Context context) {
			int type = SUNNY_NIGHT;
			String[] weather_type = context.getResources().getStringArray(
					R.array.weather_data_type);
			// Same matching on the night text with night codes; null text stays sunny night.
			String desc = nightDescription;
			if (desc != null) {
				if (desc.contains(weather_type[0]))
					type = RAINY_THUNDER;
				else if (desc.contains(weather_type[1])) {
					if (desc.contains(weather_type[2])|| desc.contains(weather_type[3]))
						type = RAINY_HEAVY;
					else
						type = RAINY_LIGHT;
				} else if (desc.contains(weather_type[4]))
					type = OVERCAST_NIGHT;
				else if (desc.contains(weather_type[5]))
					type = CLOUDY_NIGHT;
				else if (desc.contains(weather_type[6]) || desc.contains(weather_type[7]))
					type = SNOWY;
				else if (desc.contains(weather_type[8]))
					type = FOG;
				else if (desc.contains(weather_type[9]) || desc.contains(weather_type[10]))
					type = DUST;
			}
			return type;
		}

		
		public String getShortDescription() {
			return (new Date().getHours() > 16) ? nightDescription
					: dayDescription;
		}
		
		private String pm25;
		private int _pm25;
		
		public String airQuality;
		
		public void setPm25(String pm25) {
			this.pm25 = pm25;
		}
		
		public String getPm25() {
			return pm25;
		}
		
		public int _getPm25() {
			try {
				// Any parse failure, including a null or non-numeric pm25 such as "abc", yields 0;
				// the value is parsed again and stored in _pm25 on every call.
				_pm25 = Integer.valueOf(pm25);
			} catch (Exception e) {
				_pm25 = 0;
			}
			return _pm25;
		}
	}

}
