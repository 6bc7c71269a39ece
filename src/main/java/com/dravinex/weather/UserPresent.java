/*
 * Refreshes the time shown on widgets whenever this receiver gets a broadcast, logging the action
 * first and then calling updateTime on each widget that Widget.each visits.
 */
package com.dravinex.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravinex.weather.widget.Widget;

public class UserPresent extends BroadcastReceiver {

	private static final String TAG = "UserPresent";

	@Override
	public void onReceive(Context context, Intent intent) {
		 Log.v(TAG,"User present: "+intent.getAction());
		Widget.each(context, new Widget.IOperation() {
			
			@Override
			public boolean work(Widget widget) {
				widget.updateTime();
				return false;
			}
		});
	}

}
