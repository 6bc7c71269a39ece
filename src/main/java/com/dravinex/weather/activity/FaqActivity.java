/*
 * Shows the static FAQ layout and does nothing beyond inflating it.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dravinex.weather.R;

public class FaqActivity extends Activity
{
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.faq );
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
