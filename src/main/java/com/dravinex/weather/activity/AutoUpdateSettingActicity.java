/*
 * Edits the automatic-update settings kept in Config: the update way, a start and end time of day,
 * and an interval choice. Times are stored as minutes since midnight and split into hours and
 * minutes for the labels and the TimePickerDialog. Each row's click opens a dialog whose callback
 * writes Config at once and refreshes that row's label. onResume rereads every value, and the time
 * and interval rows are shown only while the update way is 0.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dravinex.util.log.Log;
import com.dravinex.weather.Config;
import com.dravinex.weather.R;

public class AutoUpdateSettingActicity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "AutoUpdateSetting";
	private Config config;

	private TextView update_way_tv;
	private TextView start_time_tv;
	private TextView end_time_tv;
	private TextView interval_time_tv;
	/**
	 * Holds the time picker last opened, so its own listener can dismiss it.
	 */
	private TimePickerDialog tpd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_update_setting);
		config = Config.getConfig(this);

		((RelativeLayout) findViewById(R.id.update_way)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.start_time)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.end_time)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.interval_time)).setOnClickListener(this);

		update_way_tv = (TextView) findViewById(R.id.update_way_tv);
		start_time_tv = (TextView) findViewById(R.id.start_time_tv);
		end_time_tv = (TextView) findViewById(R.id.end_time_tv);
		
		interval_time_tv = (TextView) findViewById(R.id.interval_time_tv);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refilled on every resume so the labels match Config whenever the screen returns to the
		// front.
		populateData();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	private void populateData() {
		initLayout();
		// The stored way and interval values are used directly as indexes into their string
		// arrays, so they must lie within those arrays.
		update_way_tv.setText(getResources().getStringArray(R.array.update_way)[config.getUpdate_way()]);
		// Minutes since midnight split for display: a stored 615 gives 10 hours and 15 minutes.
		int hour_srart = config.getUpdate_time_start() / 60;
		int minute_start = config.getUpdate_time_start() % 60;
		int hour_end = config.getUpdate_time_end() / 60;
		int minute_end = config.getUpdate_time_end() % 60;
		Log.v(TAG, "hour_srart:" + hour_srart + ",minute_start:"
				+ minute_start + ",hour_end:" + hour_end + ",minute_end"
				+ minute_end);
		setTextTime(start_time_tv, hour_srart, minute_start);
		setTextTime(end_time_tv, hour_end, minute_end);
		interval_time_tv.setText(getResources().getStringArray(R.array.update_rate)[config.getUpdateIntervalIndex()]);

	}

	private void initLayout() {
		// Way 0 shows the start, end and interval rows; every other way hides them.
		if (config.getUpdate_way() == 0) {

			((RelativeLayout) findViewById(R.id.start_time))
					.setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.end_time))
					.setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.interval_time))
					.setVisibility(View.VISIBLE);


		} else {
			((RelativeLayout) findViewById(R.id.start_time))
					.setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.end_time))
					.setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.interval_time))
					.setVisibility(View.GONE);

		}

	}

	void setTextTime(TextView tv, int hour, int minute) {
		tv.setText(Config.getTimeString(this, hour * 60 + minute));
	}

	private void popUpdateTime() {
		// The list opens on the stored choice; picking an item saves its index, updates the label
		// and closes, while Cancel leaves Config unchanged.
		new AlertDialog.Builder(this)
				.setTitle(R.string.update_interval_pop_title)
				.setSingleChoiceItems(R.array.update_rate,config.getUpdateIntervalIndex(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						config.setUpdateIntervalIndex(which);
						interval_time_tv.setText(getResources().getStringArray(R.array.update_rate)[which]);
						dialog.dismiss();

					}
				}).setNegativeButton(R.string.s_cancel, null).show();

	}

	private void popUpdateWay() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.update_way_pop_title)
				.setSingleChoiceItems(R.array.update_way,config.getUpdate_way(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						config.setUpdate_way(which);
						update_way_tv.setText(getResources().getStringArray(R.array.update_way)[which]);
						// Rerun so the time and interval rows appear or vanish as soon as the way
						// changes.
						initLayout();
						dialog.dismiss();

					}
				}).setNegativeButton(R.string.s_cancel, null).show();

	}

	private void popSetStartTime() {
		TimePickerDialog.OnTimeSetListener otsl = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Saved as minutes since midnight: 22:30 becomes 1350.
				config.setUpdate_time_start(hourOfDay * 60
						+ minute);
				setTextTime(start_time_tv, hourOfDay, minute);
				tpd.dismiss();
			}
		};

		int time = config.getUpdate_time_start();
		// The picker opens on the stored time in 24-hour mode.
		tpd = new TimePickerDialog(this, otsl, time / 60,
				time % 60, true);
		tpd.show();
	}

	private void popSetEndTime() {
		TimePickerDialog.OnTimeSetListener otsl = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				config.setUpdate_time_end(hourOfDay * 60
						+ minute);
				setTextTime(end_time_tv, hourOfDay, minute);
				tpd.dismiss();
			}
		};

		int time = config.getUpdate_time_end();
		tpd = new TimePickerDialog(this, otsl, time / 60, time % 60, true);
		tpd.show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each settings row opens its own dialog; clicks from other views do nothing.
		switch (id) {
		case R.id.update_way:
			popUpdateWay();
			break;
		case R.id.start_time:
			popSetStartTime();
			break;
		case R.id.end_time:
			popSetEndTime();
			break;
		case R.id.interval_time:
			popUpdateTime();
			break;
		}
	}

}
