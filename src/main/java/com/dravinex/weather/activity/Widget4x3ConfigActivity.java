package com.dravinex.weather.activity;

import com.dravinex.weather.widget.Widget4x3;

/**
 * The configuration screen for the {@link Widget4x3 Widget4x3} AppWidget.
 */
public class Widget4x3ConfigActivity extends WidgetConfigActivity {

	@Override
	protected void finishConfig() {
		// Each size passes its own widget instance to the shared finish step.
		Widget4x3 widget = Widget4x3.getInstance(this, widgetId);
		finishConfig(widget);
	}
}
