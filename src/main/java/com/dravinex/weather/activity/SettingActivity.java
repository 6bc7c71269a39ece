/*
 * Main settings screen. Four rows open sub-settings activities, and the low-power row shows a
 * single-choice dialog instead. Each row's summary line is rebuilt from Config in onResume, so
 * changes made in a sub-screen show once the user comes back. getRemindString builds the reminder
 * summary from the city, the enabled reminder kinds and the set times. popLowPower stores the
 * chosen level and, based on the battery level in BatteryReceiver.level, may switch the low-power
 * flag on or off right away.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravinex.weather.BatteryReceiver;
import com.dravinex.weather.Config;
import com.dravinex.weather.R;

public class SettingActivity extends Activity implements View.OnClickListener {
	private Config config;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		((RelativeLayout)this.findViewById(R.id.auto_update)).setOnClickListener(this);
		((RelativeLayout)this.findViewById(R.id.push_remind)).setOnClickListener(this);
		((RelativeLayout)this.findViewById(R.id.play_animation)).setOnClickListener(this);
		((RelativeLayout)this.findViewById(R.id.low_pewer)).setOnClickListener(this);
		((RelativeLayout)this.findViewById(R.id.share)).setOnClickListener(this);
		((RelativeLayout)this.findViewById(R.id.more)).setOnClickListener(this);
		config = Config.getConfig(this);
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

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Stays null for the low-power row and for unknown ids, so nothing is started for them.
		Class<? extends Activity> clazz = null;
		switch(id){
		case R.id.auto_update:
			clazz = AutoUpdateSettingActicity.class;
			break;
		case R.id.push_remind:
			clazz = PushRemindSettingActivity.class;
			break;
		case R.id.play_animation:
			clazz = PlayAnimationSettingActivity.class;
			break;
		case R.id.low_pewer:
			popLowPower();
			break;
		case R.id.share:
			clazz = ShareSettingActivity.class;
			break;
		case R.id.more:
			clazz = MoreSettingActivity.class;
			break;
		default:
			break;
		}
		if(clazz != null){
			Intent intent = new Intent(this,clazz);
			startActivity(intent);
		}
	}
	
	/**
	 * The chosen index is saved first and then sets the threshold (4 - which) * 10. With index 1
	 * the threshold is 30, so a level of 25 turns the flag on. If the level is not at or under
	 * that threshold and is above the threshold computed from getLowPower(), the flag is turned
	 * off. Index 4 is the off entry: its threshold is 0, and its label shows s_close.
	 */
	private void popLowPower() {
		new AlertDialog.Builder(this).
				setSingleChoiceItems(R.array.low_power_update_rate,config.getLowPower(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						config.setLowPower(which);
						if(BatteryReceiver.level <= (4 - which) * 10){
							config.setLowPower(true);
						}else if(BatteryReceiver.level > (4 - config.getLowPower())*10){
							config.setLowPower(false);
						}
						((TextView) SettingActivity.this.findViewById(R.id.low_pewer_tv)).setText(which == 4?getString(R.string.s_close):getString(R.string.setting_low_pewer_hint, getResources().getStringArray(R.array.low_power_update_rate)[which]));
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.s_cancel, null).show();
	}

	private String getRemindString(){
		int time1 = config.getRemind_time1();
		int time2 = config.getRemind_time2();
		String remind;
		// The summary says off when neither time is set, or when all three reminder kinds are off.
		if((time1 == -1 && time2 == -1) || (!config.isRemind_weather() && !config.isRemind_festival() && !config.isRemind_solar_terms())){
			remind = getString(R.string.setting_push_remind_hint, config.getRemindCity(),getString(R.string.s_close));
		}else{
			// Joins the enabled kinds with commas; with weather and solar terms on, the result is
			// s_weather, then a comma, then s_solar_terms.
			String text = "";
			// A comma goes only between items.
			boolean appended = false;
			if(config.isRemind_weather()){
				text = getString(R.string.s_weather);
				appended = true;
			}
			if(config.isRemind_festival()){
				if(appended){
					text = new StringBuilder(text).append(",").append(getString(R.string.s_festival)).toString();
				}else{
					text = getString(R.string.s_festival);
				}
				appended = true;
			}
			// appended is not set again here because no kind comes after this one.
			if(config.isRemind_solar_terms()){
				if(appended){
					text = new StringBuilder(text).append(",").append(getString(R.string.s_solar_terms)).toString();
				}else{
					text = getString(R.string.s_solar_terms);
				}
			}
			String stime = "";
			// Reused for the time list, which joins the set times the same way. With time1 at -1
			// and time2 at 480, only the formatted 480 appears.
			appended = false;
			if(time1 != -1){
				stime = Config.getTimeString(this, time1);
				appended = true;
			}
			if(time2 != -1){
				if(appended)
					stime = new StringBuilder(stime).append(",").append(Config.getTimeString(this, time2)).toString();
				else
					stime = Config.getTimeString(this, time2);
			}
			remind = getString(R.string.setting_push_remind_hint, config.getRemindCity(),getString(R.string.setting_remind_hint, text,stime));
		}
		return remind;
	}
	
	private void populateData(){
		// Update way 1 shows s_close. Any other way shows the start-end window and the interval
		// label from update_rate, indexed by getUpdateIntervalIndex.
		if(config.getUpdate_way() == 1){
			((TextView) this.findViewById(R.id.auto_update_tv)).setText(R.string.s_close);
		}else{
			String time = String.format("%s-%s",Config.getTimeString(this, config.getUpdate_time_start()),Config.getTimeString(this, config.getUpdate_time_end()));
			((TextView) this.findViewById(R.id.auto_update_tv)).setText(getString(R.string.setting_auto_update_hint,time,getResources().getStringArray(R.array.update_rate)[config.getUpdateIntervalIndex()]));
		}
		
		((TextView) this.findViewById(R.id.push_remind_tv)).setText(getRemindString());
		
		((TextView) this.findViewById(R.id.play_animation_tv)).setText(getString(R.string.setting_animation_text, config.isWidgetAnimation()?getString(R.string.s_on):getString(R.string.s_off),config.isActivityAnimation()?getString(R.string.s_on):getString(R.string.s_off)));
		
		((TextView) this.findViewById(R.id.low_pewer_tv)).setText(config.getLowPower() == 4?getResources().getStringArray(R.array.low_power_update_rate)[4]:getString(R.string.setting_low_pewer_hint, getResources().getStringArray(R.array.low_power_update_rate)[config.getLowPower()]));
	}
}
