/*
 * Receives minute ticks and date, time and timezone change broadcasts once register() has added
 * its single shared instance. Each broadcast refreshes every widget's clock and reloads Config.
 * checkNM then raises festival, solar-term and weather reminders during the two configured
 * reminder minutes. checkUpdate starts an automatic update when the current minute falls on an
 * interval step inside the configured window.
 */
package com.dravinex.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;
import android.util.Log;

import com.dravinex.weather.widget.Widget;

public class TickUpdate extends BroadcastReceiver {
	private static final String TAG = "TickUpdate";
	/**
	 * The single registered instance, guarded by the class lock in register and unregister.
	 */
	private static TickUpdate tickUpdate;
	/**
	 * Update intervals in minutes
	 */
    public static final int[] update_interval = {
    	30,60,120,180,240,300
    };
	private Config config;
	/**
	 * Month-day keys matched by position to R.array.festival_solar and festival_solar_hint, so
	 * those arrays must keep the same order and length.
	 */
	String[] festival_solar = new String[]{
			"01-01","02-14","03-08","03-12","04-01","04-04",
			"05-01","05-04","06-01","07-01","08-01","09-10",
			"10-01","11-01","11-11","12-25"
	};
	/**
	 * Lunar month-day keys matched by position to R.array.festival_lunar and its hint array; index
	 * 1 is also read directly for the 29-day case in checkNM.
	 */
	String[] festival_lunar = new String[]{
		"12-08","12-30","01-15","05-05","07-07","08-15","09-09"
	};
	/**
	 * Static cache: index 0 holds the two-digit year the table was built for, and 1 to 24 hold
	 * each term's date as month * 100 + day.
	 */
	private static int[] solar_terms_day = new int[24 + 1];

	/**
	 * Two coefficients per month in term order; term i belongs to month i / 2 + 1.
	 */
	float[] solarTermCoefficients = new float[]{
            5.4055F, 20.12F,
            3.87F, 18.73F,
            5.63F, 20.646F,
            4.81F, 20.1F,
            5.52F, 21.04F,
            5.678F, 21.37F,
            7.108F, 22.83F,
            7.5F, 23.13F,
            7.646F, 23.042F,
            8.318F, 23.438F,
            7.438F, 22.36F,
            7.18F, 21.94F};


	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "Tick update: " + intent.getAction());
		Widget.each(context, new Widget.IOperation() {
			
			@Override
			public boolean work(Widget widget) {
				widget.updateTime();
				return false;
			}
		});
		// Reloaded on every broadcast so settings changes apply within a minute; checkNM and
		// checkUpdate below both read it.
		config = Config.getConfig(context);
		checkNM(context);
		checkUpdate(context);
	}

	private void checkUpdate(Context context) {
		Time now = new Time();
		now.setToNow();
		// Minute of the day, from 0 to 1439.
		int time = now.hour * 60 + now.minute;
		// Only update way 0 is scheduled here.
		if(config.getUpdate_way() == 0){
			int jiange = update_interval[config.getUpdateIntervalIndex()];
			// Offsets from the window start are taken mod 1440, so windows that cross midnight
			// work: start 1320, end 360 and now 120 give jiange1 240 and jiange2 480, which falls
			// inside, and with a 60-minute interval 240 % 60 == 0 starts an update.
			int jiange1=(1440 + time - config.getUpdate_time_start()) % 1440;
            final int jiange2=(1440 + config.getUpdate_time_end() - config.getUpdate_time_start()) % 1440;

            // Low-power mode forces 300 minutes whatever index is configured.
            if (config.isLowPower) {
                jiange = 300;
            }

			if(jiange1 <= jiange2){
				if(jiange1 % jiange == 0){
					Log.v(TAG,"Update---hour:"+now.hour+",minute:"+now.minute);
					UpdateHandler.getSelf(context).autoUpdate();
				}
			}
		}
	}

	private void checkNM(Context context) {
		Time now = new Time();
		now.setToNow();
		int time = now.hour * 60 + now.minute;
		// At midnight the festival and solar-term notifications are cancelled so the previous
		// day's reminder does not stay up.
		if(time == 0){
			new NM(context).showFestivalSolar("", "", false);
			new NM(context).showFestivalLunar("", "", false);
			new NM(context).showSolarTerms("", "", false);
		}
		// Reminders are checked only in the minute matching one of the two reminder times, given
		// as minute of the day.
		if(time == config.getRemind_time1() || time == config.getRemind_time2())
		{
			// Time.month counts from 0, hence + 1; the result is read as lunar year, month and day
			// at indexes 0, 1 and 2.
			long lauar[] = LauarUtil.calElement(now.year, now.month + 1, now.monthDay);
			if (config.isRemind_weather()) {
				// Only sets the flag; no notification is shown here.
				config.isWeatherChange = true;
			}
            if (config.isRemind_festival()) {
                // On lunar 12-29, the index 1 festival (key "12-30") is shown only if month 12 has
                // 29 days; otherwise nothing is shown, and no key is "12-29" anyway.
                if ((int) lauar[1] == 12 && (int) lauar[2] == 29) {
                    // lunar New Year's Eve when the last lunar month has only 29 days
                    if (LauarUtil.monthDays((int) lauar[0], (int) lauar[1]) == 29) {
                        new NM(context).showFestivalLunar(context.getResources().getStringArray(R.array.festival_lunar)[1]
                                , context.getResources().getStringArray(R.array.festival_lunar_hint)[1], true);
                    }
                } else {
                    checkLunar(context, (int) lauar[1], (int) lauar[2]);
                }
                checkSolar(context, now.month + 1, now.monthDay);
                //checkWeekday
                if (now.month == 4 && now.weekDay == 0) {
                    if (now.monthDay > 7 && now.monthDay <= 14) {
                        //Mother's Day is the second Sunday in May
                        new NM(context).showFestivalOthers(context.getResources().getString(R.string.mather_day),
                                context.getResources().getString(R.string.mather_day_hint), true);
                    }
                } else if (now.month == 5 && now.weekDay == 0) {
                    //Father's Day is the third Sunday in June
                    if (now.monthDay > 14 && now.monthDay <= 21) {
                        new NM(context).showFestivalOthers(context.getResources().getString(R.string.father_day),
                                context.getResources().getString(R.string.father_day_hint), true);
                    }
                }
            }

            if (config.isRemind_solar_terms()) {
                // The formula works with the last two digits of the year.
                checkSolarTerms(context, now.year % 100, now.month + 1, now.monthDay);
            }
		}
	}
	
	private void checkLunar(Context context, int month, int day) {		
		// Zero-padded to match the keys, for example month 1 and day 15 give "01-15".
		String md = String.format("%02d-%02d", month, day);
		
		for (int i = 0; i < festival_lunar.length; i++) {
			if (md.equals(festival_lunar[i])) {
				Log.v(TAG,"month:"+month+",day:"+day);
				new NM(context).showFestivalLunar(context.getResources().getStringArray(R.array.festival_lunar)[i]
				,context.getResources().getStringArray(R.array.festival_lunar_hint)[i],true);
				// At most one festival per kind is shown each day because the loop stops at the
				// first match.
				break;
			}
		}
	}

	private void checkSolar(Context context, int month, int day) {		
		String md = String.format("%02d-%02d", month, day);
		for (int i = 0; i < festival_solar.length; i++) {
			if(md.equals(festival_solar[i])){
				Log.v(TAG,"month:"+month+",day:"+day);
				new NM(context).showFestivalSolar(context.getResources().getStringArray(R.array.festival_solar)[i]
				,context.getResources().getStringArray(R.array.festival_solar_hint)[i],true);
				break;
			}
		}
	}

	private void checkSolarTerms(Context c, int year, int month, int day){
		/*
		*   Solar term day = [Y * 0.2422 + C] - L, where Y is the last two digits
		*   of the year, C the term's coefficient and L the count of leap years
		*   (for the first four terms counted up to the previous year).
		*   Some years get a correction afterwards.
		*   The result is stored as month * 100 + day.
		*/
		if (solar_terms_day[0] != year) {
			Log.v(TAG,"year = "+year);
			float YD = 0.2422F * year;
			solar_terms_day[0] = year;
			for (int i = 0; i < 24; i++) {
				int L;
				if (i < 4) {
					// The first four terms count leap years only up to the previous year.
					L = (year - 1) / 4;
				} else {
					L = year / 4;
				}
				// The cast truncates: for year 24 and term 0, 5.4055 + 5.8128 - 5 = 6.2183 gives
				// 6, which the month offset later turns into 106.
				solar_terms_day[i + 1] = (int) (solarTermCoefficients[i] + YD - L);
				Log.v(TAG,"solar_terms_day:"+solar_terms_day[i + 1]);
			}
			// These year-specific corrections change day numbers before the month offset is added
			// below.
			if(year == 26){
				solar_terms_day[5 - 1] = 18;
			}else if(year == 84){
				solar_terms_day[7 - 1]++;
			}else if(year == 8){
				solar_terms_day[11 - 1]++;
			}else if(year == 16){
				solar_terms_day[14 - 1]++;
			}else if(year == 2){
				solar_terms_day[16 - 1]++;
			}else if(year == 89){
				solar_terms_day[21 - 1]++;
				solar_terms_day[22 -1]++;
			}else if(year == 21){
				solar_terms_day[25 - 1]--;
			}else if(year == 19){
				solar_terms_day[1]--;
			}
			for (int i = 0; i < 24; i++) {
				// Adds the month as hundreds: terms 0 and 1 get 100, and terms 22 and 23 get 1200.
				solar_terms_day[i + 1] += (i / 2 + 1) * 100;
			}
		}
		// The matching index selects the name and hint from R.array.solar_terms and
		// solar_terms_hint, which must follow the coefficient order.
		for (int i = 0; i <24 ; i++) {
			if(month * 100 + day == solar_terms_day[i+1]){
				new NM(c).showSolarTerms (c.getResources().getStringArray(R.array.solar_terms)[i], c.getResources().getStringArray(R.array.solar_terms_hint)[i], true);
				break;
			}
		}
	}

	/**
	 * Only the first call creates and registers the receiver; later calls do nothing until
	 * unregister clears it.
	 */
	public static void register(Context context) {
		synchronized (TickUpdate.class) {
			if (tickUpdate == null) {
				tickUpdate = new TickUpdate();
				IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
				filter.addAction(Intent.ACTION_DATE_CHANGED);
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				context.registerReceiver(tickUpdate, filter);
			}
		}
	}

	/**
	 * Clears the instance so a later register creates a new receiver.
	 */
	public static void unregister(Context context) {
		synchronized (TickUpdate.class) {
			if(tickUpdate != null) {
				context.unregisterReceiver(tickUpdate);
				tickUpdate = null;
			}
		}
	}
}
