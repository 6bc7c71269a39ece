/*
 * A Notification subclass that fills in its own ticker, content and tap action, then posts or
 * cancels itself. Each show method takes a show flag. When the flag is true it sets auto-cancel,
 * the ticker text and the latest-event info, then passes a kind-specific id to show(). When the
 * flag is false it skips that setup and only cancels that id. show() posts to the main looper and
 * calls notify or cancel on NotificationManager.
 */
package com.dravinex.weather;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravinex.util.log.Log;
import com.dravinex.weather.activity.MainActivity;

public class NM extends Notification {
	/**
	 * Notification ids, one per kind, so a new notification replaces the earlier one of the same
	 * kind and cancelling one kind leaves the others.
	 */
	private static final int FESTIVAL_SOLAR = 2;
	private static final int FESTIVAL_LUNAR = 3;
	private static final int FESTIVAL_OTHERS = 4;
	private static final int SOLAR_TERMS = 5;
	
	
	private static final int OUT_OF_DATE = 0;
	private static final int WEATHER_CHANGE = 1;
	

	private static final String TAG = "NM";
	private Context context;
	public NM(Context context) {
		// Uses the launcher icon, no ticker text and the current time.
		this(context, R.drawable.ic_launcher, null, System.currentTimeMillis());
	}
	
	public NM(Context context, int icon, CharSequence tickerText, long when) {
		super(icon, tickerText, when);
		this.context = context;
	}
	
	public void setTickerText(CharSequence tickerText) {
		// Formatting with %1$s turns the CharSequence into a plain String, so any styling is lost
		// and null becomes the text "null".
		this.tickerText = String.format("%1$s", tickerText);
	}

	public void setTickerText(CharSequence tickerText, String city) {
		// For example, title "Rain" with city "Paris" gives the ticker "Rain - Paris".
		this.tickerText = String.format("%1$s - %2$s", tickerText, city);
	}

	public void showWeatherChange(CharSequence content, String title, String city, boolean show) {
		Log.v(TAG, "Rainy notification: " + show);
		if (show) {
			flags |= FLAG_AUTO_CANCEL;
			setTickerText(title, city);
			// Tapping opens MainActivity; FLAG_ONE_SHOT lets this PendingIntent be sent only once.
			PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
			setLatestEventInfo(context, tickerText, content, pi);
		}
		show(WEATHER_CHANGE, show);
	}

	public void showOutOfDate(boolean show) {
		Log.v(TAG, "Out of date notification: " + show);
		if (show) {
			flags |= FLAG_AUTO_CANCEL;
			setTickerText(context.getString(R.string.out_of_date));
			String content = context.getString(R.string.out_of_date_content);
			// Tapping opens the system wireless settings screen.
			PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), PendingIntent.FLAG_ONE_SHOT);
			setLatestEventInfo(context, tickerText, content, pi);
		}
		show(OUT_OF_DATE, show);
	}
	
	public void showFestivalSolar(String title, String text, boolean show) {
		Log.v(TAG, "Festival notification: " + show);
		if (show) {
			flags |= FLAG_AUTO_CANCEL;
			// The ticker reads "title:text", and the content title is the nm_today_is string
			// followed by the title.
			tickerText = String.format("%s:%s",title, text);
			// The service PendingIntent wraps an empty Intent that names no component.
			PendingIntent pi = PendingIntent.getService(context, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT);
			setLatestEventInfo(context, context.getString(R.string.nm_today_is) + title, text, pi);
		}
		show(FESTIVAL_SOLAR, show);
	}
	
	public void showFestivalLunar(String title, String text, boolean show) {
		Log.v(TAG, "Festival notification: " + show);
		if (show) {
			flags |= FLAG_AUTO_CANCEL;
			tickerText = String.format("%s:%s",title, text);
			PendingIntent pi = PendingIntent.getService(context, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT);
			setLatestEventInfo(context, context.getString(R.string.nm_today_is) + title, text, pi);
		}
		show(FESTIVAL_LUNAR, show);
	}
	
	
	public void showFestivalOthers(String title, String text, boolean show) {
		Log.v(TAG, "FestivalOthers notification: " + show);
		if (show) {
			flags |= FLAG_AUTO_CANCEL;
			tickerText = String.format("%s:%s",title, text);
			PendingIntent pi = PendingIntent.getService(context, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT);
			setLatestEventInfo(context, context.getString(R.string.nm_today_is) + title, text, pi);
		}
		show(FESTIVAL_OTHERS, show);
	}
	public void showSolarTerms(String title, String text, boolean show) {
		Log.v(TAG, "SolarTerms notification: " + show);
		if (show) {
			flags |= FLAG_AUTO_CANCEL;
			tickerText = String.format("%s:%s",title, text);
			PendingIntent pi = PendingIntent.getService(context, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT);
			setLatestEventInfo(context, context.getString(R.string.nm_today_is) + title, text, pi);
		}
		show(SOLAR_TERMS, show);
	}
	/**
	 * Posting to the main looper lets callers use this from any thread; the NotificationManager
	 * call reads this object's fields when the runnable runs, not when it is posted.
	 */
	public void show(final int id, final boolean show) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (show) {
					nm.notify(id, NM.this);
				}else {
					nm.cancel(id);
				}
			}
		});		
	}
}
