package com.dravinex.weather.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dravinex.util.log.Log;
import com.dravinex.weather.Config;
import com.dravinex.weather.widget.Widget;

/**
 * The configuration screen for the {@link Widget Widget} AppWidget.
 */
public abstract class WidgetConfigActivity extends Activity {
    
    private final String TAG = "WidgetConfig";
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no extras.
     */
    protected int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    public WidgetConfigActivity() {
        super();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
		
		// Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        Config config = Config.getConfig(this);
        
        // With a city already stored, configuration ends at once; otherwise the user must pick one
        // first.
        if (config.getCity() != null) {
            finishConfig();
        } else {
        	Intent pickCityIntent = new Intent(this, CityPickActivity.class);        	
            startActivityForResult(pickCityIntent, 0);
        }
	}
	
	/**
	 * Subclasses create their widget for widgetId and pass it to finishConfig(Widget).
	 */
	protected abstract void finishConfig();
	
	protected void finishConfig(Widget widget) {
		Log.v(TAG, "Finish config widget: "+widget);
		
		// Make sure we pass back the original appWidgetId
        if (widget != null) {
        	widget.saveConfig();
	        Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	        setResult(RESULT_OK, resultValue);
        }
        finish();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
            // The picker returns the chosen city as the intent action.
            String city = data.getAction();

            // save city to config file.
            SharedPreferences.Editor editor = getSharedPreferences(
                    Config.PREF, MODE_PRIVATE).edit();
            // Stored under "city" in the "Config" preferences before the widget saves its own
            // config.
            editor.putString(Config.CITY, city);
            editor.commit();

            finishConfig();
        } else {
        	// Cancelling the picker finishes with the CANCELED result set in onCreate.
        	finish();
        }
	}
}
