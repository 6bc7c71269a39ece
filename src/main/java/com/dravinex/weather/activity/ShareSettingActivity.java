/*
 * Lets the user choose how many forecast days and which greeting go into shared weather text, and
 * shows a live preview of that text. onCreate loads the shared Config, wires the two setting rows
 * to this activity's click handler and fills every label through populateData. Each dialog writes
 * its choice straight into Config and then refreshes only the labels and preview that depend on
 * it. The static getShareText builds the preview text from the greeting, stored weather data and
 * day count.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravinex.weather.Config;
import com.dravinex.weather.R;
import com.dravinex.weather.WeatherData;

/**
 * Acts as the click listener for both setting rows itself and dispatches on view id in onClick.
 */
public class ShareSettingActivity extends Activity implements View.OnClickListener {
    
    /**
     * Settings holder that is read for every label and written by both dialogs; it is set in
     * onCreate before any other method reads it.
     */
    private Config config;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_setting);
        
        // Must be assigned before populateData, which reads the greeting, weather data and day
        // count from it.
        config = Config.getConfig(this);

        ((RelativeLayout) findViewById(R.id.share_days)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.share_greetings)).setOnClickListener(this);

        populateData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the preview text, sets the day label by putting the stored count into the
     * share_days_text format, and leaves the greeting label to setGreetings.
     */
    private void populateData() {
        ((TextView) findViewById(R.id.share_content_tv)).setText(
                getShareText(this, config.getShare_greetings(), config.getWeatherData(), config.getShare_days()));
        ((TextView) findViewById(R.id.share_days_tv)).setText(
                getString(R.string.share_days_text, config.getShare_days()));

        setGreetings();
    }

    private void setGreetings() {
        String greetings;
        // Null and empty greetings both show the no_greetings text; anything else is shown after
        // the current_greetings label.
        if (config.getShare_greetings() == null || config.getShare_greetings().equals("")) {
            greetings = getString(R.string.no_greetings);
        } else {
            greetings = getString(R.string.current_greetings) + config.getShare_greetings();
        }
        ((TextView) findViewById(R.id.share_greetings_tv)).setText(
                getString(R.string.share_greetings_text, greetings));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.share_days:
            popShareDays();
            break;
        case R.id.share_greetings:
            popShareGreetings();
            break;
        }
    }

    /**
     * The single-choice list is zero-based while the stored count starts at 1, so a stored 3
     * checks the third row. Picking a row saves at once with no confirm step, and Cancel closes
     * without changes.
     */
    private void popShareDays() {
                new AlertDialog.Builder(this).setTitle(R.string.share_days_pop_title).setSingleChoiceItems(
                                R.array.share_days, config.getShare_days() - 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Row index to day count: picking row 0 stores 1 day.
                                config.setShare_days(which + 1);
                                ((TextView) findViewById(R.id.share_days_tv)).setText(getString(
                                        R.string.share_days_text, config.getShare_days()));
                                ((TextView) findViewById(R.id.share_content_tv)).setText(getShareText(
                                        ShareSettingActivity.this, config.getShare_greetings(), config.getWeatherData(),
                                        config.getShare_days()));
                        // Dismissed only after both labels are refreshed, because a single-choice
                        // list stays open on its own.
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.s_cancel, null).show();
    }

    /**
     * Edits the greeting in a text field prefilled with the current value and capped at 140
     * characters. OK saves whatever is typed, including an empty string, which setGreetings then
     * shows as no greeting; Cancel discards the edit.
     */
    private void popShareGreetings() {
        final EditText et = new EditText(this);
        et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });
        et.setText(config.getShare_greetings());
        et.setHint(R.string.share_greetings_pop_hint);
        new AlertDialog.Builder(this).setTitle(R.string.share_greetings_pop_title).setIcon(
                android.R.drawable.ic_dialog_info).setView(et).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String answer = et.getText().toString();
                        config.setShare_greetings(answer);
                        setGreetings();
                        ((TextView) findViewById(R.id.share_content_tv)).setText(getShareText(
                                ShareSettingActivity.this, config.getShare_greetings(), config.getWeatherData(),
                                config.getShare_days()));
                    }

                }).setNegativeButton(R.string.s_cancel, null).show();
    }
    
    /**
     * Appends the greeting with no separator, then, if data exists and hasData is set, the city
     * and a space, one day string per day and an update time. Days are read from indices 1 to
     * days, so days=2 uses weathers[1] and weathers[2]. A null greeting with null or empty data
     * gives an empty string.
     */
    public static String getShareText(Context context, String greetings, WeatherData data, int days) {
        StringBuilder sb = new StringBuilder();

        if (greetings != null) sb.append(greetings);

        if (data != null && data.hasData) {
            sb.append(data.relCity).append(" ");
            for (int i = 1; i <= days ; i++) {
                sb.append(getDataString(context, data.weathers[i]));
            }
            // The resource pattern is prefixed with "@" and filled with month, day, hour and
            // minute; getMonth is zero-based, so +1 turns 0 into January's 1.
            String time = String.format("@" + context.getString(R.string.share_data_at), data.updateDate.getMonth() + 1,
                    data.updateDate.getDate(), data.updateDate.getHours(), data.updateDate.getMinutes());
            sb.append(time);
        }
        
        return sb.toString();
    }

    /**
     * The day name is looked up by getDay, which returns 0 for Sunday through 6 for Saturday, so
     * s_week is indexed in that order.
     */
    private static String getDataString(Context context, WeatherData.Weather weather) {
        String week[] = context.getResources().getStringArray(R.array.s_week);
        return context.getString(R.string.share_data, week[weather.date.getDay()], weather.maxTemperature,
                weather.minTemperature, weather.description); 
    }

}
