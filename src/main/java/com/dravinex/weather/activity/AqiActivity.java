/*
 * Shows air-quality details for the city set in Config. It loads that city's stored weather record
 * from WeatherDb and, when the record has data, draws today's PM2.5 reading as up to three digit
 * images, chooses a tree picture and a hint image by level, and fills the pollutant and hint
 * texts. onCreate reads the city, binds the time label, loads the record, then draws. The activity
 * joins UpdateHandler's observers on create and leaves them on destroy.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravinex.util.WeatherDb;
import com.dravinex.util.log.Log;
import com.dravinex.weather.Config;
import com.dravinex.weather.R;
import com.dravinex.weather.UpdateHandler;
import com.dravinex.weather.WeatherData;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class AqiActivity extends Activity implements Observer {
	private static final String TAG = "Aqi";
	protected WeatherData aqiData = null;
	private String strCity = null;
    private boolean mIsUpdating = false;
	private TextView tvUpdateTime = null;

	/**
	 * Hint images, one per pollution level found in populateData; that level indexes this array
	 * directly, as it does aqiImageIds.
	 */
	int[] aqiHintIds = { R.drawable.aqi_hint_1, R.drawable.aqi_hint_2,
			R.drawable.aqi_hint_3, R.drawable.aqi_hint_4,
			R.drawable.aqi_hint_5, R.drawable.aqi_hint_6, };
	int[] aqiImageIds = { R.drawable.aqi_pm25_tree_1,
			R.drawable.aqi_pm25_tree_2, R.drawable.aqi_pm25_tree_3,
			R.drawable.aqi_pm25_tree_4, R.drawable.aqi_pm25_tree_5,
			R.drawable.aqi_pm25_tree_6, };
	/**
	 * Digit images in order, so entry n draws the digit n.
	 */
	int[] aqiNumIds = { R.drawable.aqi_0, R.drawable.aqi_1, R.drawable.aqi_2,
			R.drawable.aqi_3, R.drawable.aqi_4, R.drawable.aqi_5,
			R.drawable.aqi_6, R.drawable.aqi_7, R.drawable.aqi_8,
			R.drawable.aqi_9 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aqi);

		
		// The city must be read before update(), which queries the database by strCity.
		strCity = Config.getConfig(this).getCity();
		TextView tvCity = (TextView) findViewById(R.id.aqi_city);
		tvCity.setText(strCity);

		// Assigned before update() because update() writes the 'updating' text into it.
		tvUpdateTime = (TextView) findViewById(R.id.aqi_update_time);

		update();
		// Without stored data nothing is drawn and the 'updating' text stays on screen.
		if (aqiData != null && aqiData.hasData) {
			populateData();
		}
		UpdateHandler.getSelf(this).addObserver(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UpdateHandler.getSelf(this).deleteObserver(this);
	}

	private void populateData() {
		Log.v(TAG, "---Set AQI Start---");
		
		WeatherData.Weather aqiCurData = aqiData.weathers[WeatherData.TODAY];
		
        // The time shown is the device clock at the moment of drawing.
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
		
		int aqiIndex = aqiCurData._getPm25();
		// The level is the first index whose bound is at or above the reading; for example, with
		// bounds 50, 100 and 150 a reading of 120 gives level 2.
		int[] boundary = getResources().getIntArray(R.array.hint_bound);
		int level;
		for (level = 0; level < boundary.length; level++) {
			if (aqiIndex <= boundary[level]) {
				break;
			}
		}

		ImageView ivNum1 = (ImageView) findViewById(R.id.aqi_num_1);
		ImageView ivNum2 = (ImageView) findViewById(R.id.aqi_num_2);
		ImageView ivNum3 = (ImageView) findViewById(R.id.aqi_num_3);
		// The reading is split into hundreds, tens and units: 123 draws 1, 2, 3, while 45 draws 0,
		// 4, 5 and the hundreds digit is then hidden.
		ivNum1.setImageResource(aqiNumIds[aqiIndex / 100]);
		ivNum2.setImageResource(aqiNumIds[aqiIndex % 100 / 10]);
		ivNum3.setImageResource(aqiNumIds[aqiIndex % 10]);
		if (aqiIndex < 100) {
			ivNum1.setVisibility(View.GONE);
		}
		if (aqiIndex < 10) {
			ivNum2.setVisibility(View.GONE);
		}
		tvUpdateTime.setText(getString(R.string.aqi_update_time,month, day, hour, minute));
		
		ImageView ivImage = (ImageView) findViewById(R.id.aqi_tree);
		ivImage.setImageResource(aqiImageIds[level]);
		ImageView ivHint = (ImageView) findViewById(R.id.aqi_hint);
		ivHint.setImageResource(aqiHintIds[level]);

		TextView tvPm25 = (TextView) findViewById(R.id.aqi_pm25);
		tvPm25.setText(aqiCurData.getPm25() == null ? "N/A" : aqiCurData.getPm25());
		TextView tvPm10 = (TextView) findViewById(R.id.aqi_pm10);
		tvPm10.setText("N/A"); // the weather data carries PM2.5 alone
		TextView tvNo2 = (TextView) findViewById(R.id.aqi_no2);
		tvNo2.setText("N/A");
		TextView tvSo2 = (TextView) findViewById(R.id.aqi_so2);
		tvSo2.setText("N/A");

		TextView tvLongHint = (TextView) findViewById(R.id.aqi_long_hint);
		if (aqiCurData.pm25Hint != null) {
			tvLongHint.setText(aqiCurData.pm25Hint);
		} else {
			tvLongHint.setText(R.string.aqi_no_data);
		}
		Log.v(TAG, "---Set AQI End---");
	}

	private void update() {
        // Only the first call queries the database and shows the 'updating' text.
        if(!mIsUpdating){
            aqiData = WeatherDb.queryWeather(this, strCity);
            mIsUpdating = true;
            tvUpdateTime.setText(R.string.data_is_updating);
        }
	}
	@Override
	public void update(Observable observable, Object data) {
		// Notifications are only logged; the screen is not redrawn.
		Log.v(TAG, "update:" + observable);

	}
}
