package com.dravinex.weather.activity;

import com.dravinex.weather.widget.Widget4x2;

/**
 * The configuration screen for the {@link Widget4x2 Widget4x2} AppWidget.
 */
public class Widget4x2ConfigActivity extends WidgetConfigActivity {
		
	@Override
	protected void finishConfig() {
		// Each size passes its own widget instance to the shared finish step.
		Widget4x2 widget = Widget4x2.getInstance(this, widgetId);
		finishConfig(widget);
	}
}
