/*
 * Shows and edits three animation settings kept in the shared Config: a widget animation toggle,
 * an activity animation toggle, and two options for the 4x1 widget picked in a multi-choice
 * dialog. onCreate routes clicks on three rows to this activity's onClick. onResume calls
 * populateData, so labels and check boxes are reloaded from Config each time the screen comes
 * back. The two toggle rows write the flipped value to Config at once. The 4x1 row holds its
 * choices in the forecast and pm25 fields and writes them only when OK is pressed.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravinex.weather.Config;
import com.dravinex.weather.R;

public class PlayAnimationSettingActivity extends Activity implements View.OnClickListener {
	private Config config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_animation_setting);
		config = Config.getConfig(this);
		((RelativeLayout) this.findViewById(R.id.animation_widget4x2)).setOnClickListener(this);
		((RelativeLayout) this.findViewById(R.id.animation_widget4x1)).setOnClickListener(this);
		((RelativeLayout) this.findViewById(R.id.animation_activity)).setOnClickListener(this);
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

	/**
	 * Each label gets s_on or s_off from the same Config flag that sets its check box, so the two
	 * always agree after a resume.
	 */
	private void populateData() {
		((TextView) this.findViewById(R.id.animation_widget4x2_tv)).setText(config.isWidgetAnimation() ? getString(R.string.s_on)
				: getString(R.string.s_off));
		((TextView) this.findViewById(R.id.animation_activity_tv)).setText(config.isActivityAnimation() ? getString(R.string.s_on)
				: getString(R.string.s_off));

		((CheckBox) this.findViewById(R.id.animation_widget4x2_switch)).setChecked(config.isWidgetAnimation());
		((CheckBox) this.findViewById(R.id.animation_activity_switch)).setChecked(config.isActivityAnimation());
		set_widget4x1text();
	}

	/**
	 * Maps the two flags to one of four labels: both set gives open23, only forecast gives open2,
	 * only pm25 gives open3, and neither gives s_close. It runs from populateData and again after
	 * the dialog's OK.
	 */
	void set_widget4x1text() {
		boolean forecast = config.isMoreForecast();
		boolean pm25 = config.isHint();

		String s;
		if (forecast && pm25) {
			s = getString(R.string.animation_widget4x1_open23);
		} else if (forecast && !pm25) {
			s = getString(R.string.animation_widget4x1_open2);
		} else if (!forecast && pm25) {
			s = getString(R.string.animation_widget4x1_open3);
		} else {
			s = getString(R.string.s_close);
		}
		((TextView) this.findViewById(R.id.animation_widget4x1_tv)).setText(s);
	}

	/**
	 * The staged fields are reloaded from Config on every open, so ticks left by an earlier
	 * cancelled dialog are dropped.
	 */
	private void popWidget4x1() {
		forecast = config.isMoreForecast();
		pm25 = config.isHint();

		new AlertDialog.Builder(this).setTitle(R.string.animation_widget4x1_pop_title)
				.setMultiChoiceItems(R.array.widget4x1_pop, new boolean[] {
						pm25,
						forecast
				}, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Index 0 matches the first entry of the initial boolean array, which is
						// pm25; any other index is taken as forecast. Keep both in the same order.
						if (which == 0) {
							pm25 = isChecked;
						} else {
							forecast = isChecked;
						}
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Config changes only here; Cancel has a null listener, so closing that
						// way discards the staged ticks.
						config.setHint(pm25);
						config.setMoreForecast(forecast);
						set_widget4x1text();
					}
				}).setNegativeButton(R.string.s_cancel, null).show();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		boolean check;
		switch (id) {
		case R.id.animation_widget4x2:
			// Flips the stored value, then sets the label and check box from the local result
			// instead of reading Config again.
			check = !config.isWidgetAnimation();
			config.setWidgetAnimation(check);
			((TextView) this.findViewById(R.id.animation_widget4x2_tv)).setText(check ? getString(R.string.s_on) : getString(R.string.s_off));
			((CheckBox) this.findViewById(R.id.animation_widget4x2_switch)).setChecked(check);
			break;

		case R.id.animation_widget4x1:
			popWidget4x1();
			break;
		case R.id.animation_activity:
			check = !config.isActivityAnimation();
			config.setActivityAnimation(check);
			((TextView) this.findViewById(R.id.animation_activity_tv)).setText(check ? getString(R.string.s_on) : getString(R.string.s_off));
			((CheckBox) this.findViewById(R.id.animation_activity_switch)).setChecked(check);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Staged dialog choices: popWidget4x1 sets them, the multi-choice listener updates them, and
	 * the OK listener reads them.
	 */
	boolean forecast;
	boolean pm25;
}
