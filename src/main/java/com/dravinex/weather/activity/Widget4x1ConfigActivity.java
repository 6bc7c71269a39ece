package com.dravinex.weather.activity;

import com.dravinex.weather.widget.Widget4x1;

/**
 * The configuration screen for the {@link Widget4x1 Widget4x1} AppWidget.
 */
public class Widget4x1ConfigActivity extends WidgetConfigActivity {

	@Override
	protected void finishConfig() {
		// Each size passes its own widget instance to the shared finish step.
		Widget4x1 widget = Widget4x1.getInstance(this, widgetId);		
		finishConfig(widget);
	}
}
