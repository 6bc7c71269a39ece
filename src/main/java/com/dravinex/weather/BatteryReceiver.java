/*
 * Tracks the battery level from ACTION_BATTERY_CHANGED broadcasts and switches the Config
 * low-power flag when the level crosses a threshold computed from the config's own low-power
 * setting. register and unregister keep at most one receiver instance registered.
 */
package com.dravinex.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryReceiver extends BroadcastReceiver{
	private static final String TAG = "BatteryReceiver";
	public static int level;
	/**
	 * 0 means not yet known, 1 means above the threshold and 2 means at or below it. Config is
	 * written only when this state changes.
	 */
	private static int state = 0;
	@Override
	public void onReceive(Context context, Intent intent) {
		level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
		Log.v(TAG,"level:"+level);
		Config cfg = Config.getConfig(context);
		// The threshold is (4 - getLowPower()) × 10; for example, a setting of 1 gives 30, so
		// level 30 turns low power on and 31 turns it off.
		if((level<=((4-cfg.getLowPower())*10))&&(state != 2)){
			state = 2;
			cfg.setLowPower(true);
		} else if((level>((4-cfg.getLowPower())*10))&&(state != 1)){
			state = 1;
			cfg.setLowPower(false);
		}
	}
	
	private static BatteryReceiver batteryReceiver;
	
	public static void register(Context context) {
        // The null check and the registration share one lock, so concurrent calls register a
        // single receiver.
        synchronized(TickUpdate.class) {
            if (batteryReceiver == null) {
            	batteryReceiver = new BatteryReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                context.registerReceiver(batteryReceiver, filter);
            }
        }
    }

    public static void unregister(Context context) {
        synchronized(TickUpdate.class) {
            if (batteryReceiver != null) {
                context.unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
        }
    }
}
