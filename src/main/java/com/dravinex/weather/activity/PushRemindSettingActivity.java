/*
 * Edits push reminder settings kept in Config: the reminder city, three on/off reminder kinds, and
 * two reminder times. A time is stored as minutes since midnight, and -1 means that slot is off.
 * populateData runs on every resume and turns these values into labels. Each dialog writes its
 * change to Config at once and updates only its own label. A time row first shows a list that
 * either turns the slot off or opens a 24-hour time picker, and the tpd field lets that picker's
 * listener close it.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dravinex.weather.Config;
import com.dravinex.weather.R;

import java.util.Calendar;
import java.util.TimeZone;

public class PushRemindSettingActivity extends Activity implements View.OnClickListener {
	private Config config;
	/**
	 * Read once in onCreate; the city dialog lists these names and saves citys[which] for the
	 * chosen row.
	 */
	String[] citys;
	/**
	 * Shared by popSetTime1 and popSetTime2, and replaced each time either one opens a picker. The
	 * listener closes the picker through this field.
	 */
	private TimePickerDialog tpd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_remind_setting);
		config = Config.getConfig(this);
		citys = config.getCitysArray();
		((RelativeLayout) this.findViewById(R.id.remind_city)).setOnClickListener(this);
		((RelativeLayout) this.findViewById(R.id.remind_weather)).setOnClickListener(this);
		((RelativeLayout) this.findViewById(R.id.remind_festival)).setOnClickListener(this);
		((RelativeLayout) this.findViewById(R.id.remind_solar_terms)).setOnClickListener(this);
		((RelativeLayout) this.findViewById(R.id.remind_time1)).setOnClickListener(this);
		((RelativeLayout) this.findViewById(R.id.remind_time2)).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void populateData() {
		((TextView) this.findViewById(R.id.remind_city_tv)).setText(config.getRemindCity());
		((TextView) this.findViewById(R.id.remind_weather_tv)).setText(config.isRemind_weather() ? getString(R.string.s_on)
				: getString(R.string.s_off));
		((TextView) this.findViewById(R.id.remind_festival_tv)).setText(config.isRemind_festival() ? getString(R.string.s_on)
				: getString(R.string.s_off));
		((TextView) this.findViewById(R.id.remind_solar_terms_tv)).setText(config.isRemind_solar_terms() ? getString(R.string.s_on)
				: getString(R.string.s_off));

		((CheckBox) this.findViewById(R.id.remind_weather_switch)).setChecked(config.isRemind_weather());
		((CheckBox) this.findViewById(R.id.remind_festival_switch)).setChecked(config.isRemind_festival());
		((CheckBox) this.findViewById(R.id.remind_solar_terms_switch)).setChecked(config.isRemind_solar_terms());

		// -1 shows s_close. Any other value shows the s_open text followed by Config.getTimeString
		// of the stored minutes.
		int time = config.getRemind_time1();
		if (time != -1) {
			((TextView) this.findViewById(R.id.remind_time1_tv)).setText(new StringBuilder(getString(R.string.s_open)).append(
					Config.getTimeString(this, config.getRemind_time1())).toString());
		} else {
			((TextView) this.findViewById(R.id.remind_time1_tv)).setText(getString(R.string.s_close));
		}
		if (config.getRemind_time2() != -1) {
			((TextView) this.findViewById(R.id.remind_time2_tv)).setText(new StringBuilder(getString(R.string.s_open)).append(
					Config.getTimeString(this, config.getRemind_time2())).toString());
		} else {
			((TextView) this.findViewById(R.id.remind_time2_tv)).setText(getString(R.string.s_close));
		}
	}

	/**
	 * The current city, taken from getRemindCityIndex, is preselected. Tapping a row saves that
	 * city and closes the dialog; Cancel leaves Config unchanged.
	 */
	private void popRemindCity() {
		new AlertDialog.Builder(this).setTitle(R.string.remind_city_pop_title)
				.setSingleChoiceItems(citys, config.getRemindCityIndex(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						config.setRemindCity(citys[which]);
						((TextView) PushRemindSettingActivity.this.findViewById(R.id.remind_city_tv)).setText(citys[which]);
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.s_cancel), null).show();
	}

	private void popSetTime1() {
		TimePickerDialog.OnTimeSetListener otsl = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// For example, picking 07:30 stores 7 * 60 + 30 = 450.
				config.setRemind_time1(hourOfDay * 60 + minute);
				((TextView) PushRemindSettingActivity.this.findViewById(R.id.remind_time1_tv)).setText(new StringBuilder(
						PushRemindSettingActivity.this.getString(R.string.s_open)).append(
						Config.getTimeString(PushRemindSettingActivity.this, config.getRemind_time1())).toString());
				tpd.dismiss();
			}
		};
		int time = config.getRemind_time1();
		// A stored time is split back for the picker: 450 / 60 = 7 hours and 450 % 60 = 30
		// minutes. For -1, the picker starts at the current local time instead. The final true
		// selects the 24-hour view.
		if (time != -1) {
			tpd = new TimePickerDialog(this, otsl, time / 60, time % 60, true);
		} else {
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			tpd = new TimePickerDialog(this, otsl, hourOfDay, minute, true);
		}
		tpd.show();
	}

	/**
	 * Same flow as popSetTime1, but it reads and writes the second reminder slot and its label.
	 */
	private void popSetTime2() {
		TimePickerDialog.OnTimeSetListener otsl = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				config.setRemind_time2(hourOfDay * 60 + minute);
				((TextView) PushRemindSettingActivity.this.findViewById(R.id.remind_time2_tv)).setText(new StringBuilder(
						PushRemindSettingActivity.this.getString(R.string.s_open)).append(
						Config.getTimeString(PushRemindSettingActivity.this, config.getRemind_time2())).toString());
				tpd.dismiss();
			}
		};
		int time = config.getRemind_time2();
		if (time != -1) {
			tpd = new TimePickerDialog(this, otsl, time / 60, time % 60, true);
		} else {
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			tpd = new TimePickerDialog(this, otsl, hourOfDay, minute, true);
		}
		tpd.show();
	}

	/**
	 * The list comes from setting_push_remind_time. Index 1 turns the slot off by storing -1; any
	 * other index opens the time picker.
	 */
	private void popRemindTime1() {
		new AlertDialog.Builder(this).setTitle(R.string.remind_time1_pop_title)
				.setItems(R.array.setting_push_remind_time, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 1) {
							config.setRemind_time1(-1);
							((TextView) PushRemindSettingActivity.this.findViewById(R.id.remind_time1_tv)).setText(PushRemindSettingActivity.this
									.getString(R.string.s_close));
						} else {
							// The picker opens first, and only then is this list dialog dismissed.
							popSetTime1();
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.s_cancel), null).show();
	}

	private void popRemindTime2() {
		new AlertDialog.Builder(this).setTitle(R.string.remind_time2_pop_title)
				.setItems(R.array.setting_push_remind_time, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 1) {
							config.setRemind_time2(-1);
							((TextView) PushRemindSettingActivity.this.findViewById(R.id.remind_time2_tv)).setText(PushRemindSettingActivity.this
									.getString(R.string.s_close));
						} else {
							popSetTime2();
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.s_cancel), null).show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Boolean check;
		switch (id) {
		case R.id.remind_city:
			popRemindCity();
			break;
		case R.id.remind_weather:
			// Each toggle flips the stored flag and updates just its own check box and label,
			// without calling populateData.
			check = !config.isRemind_weather();
			config.setRemind_weather(check);
			((CheckBox) this.findViewById(R.id.remind_weather_switch)).setChecked(check);
			((TextView) this.findViewById(R.id.remind_weather_tv)).setText(check ? getString(R.string.s_on) : getString(R.string.s_off));
			break;
		case R.id.remind_festival:
			check = !config.isRemind_festival();
			config.setRemind_festival(check);
			((CheckBox) this.findViewById(R.id.remind_festival_switch)).setChecked(check);
			((TextView) this.findViewById(R.id.remind_festival_tv)).setText(check ? getString(R.string.s_on) : getString(R.string.s_off));
			break;
		case R.id.remind_solar_terms:
			check = !config.isRemind_solar_terms();
			config.setRemind_solar_terms(check);
			((CheckBox) this.findViewById(R.id.remind_solar_terms_switch)).setChecked(check);
			((TextView) this.findViewById(R.id.remind_solar_terms_tv)).setText(check ? getString(R.string.s_on) : getString(R.string.s_off));
			break;
		case R.id.remind_time1:
			popRemindTime1();
			break;
		case R.id.remind_time2:
			popRemindTime2();
			break;
		default:
			break;
		}
	}
}
