/*
 * Fills an about screen with the installed version name and an update date, and closes when the
 * about view is tapped; onCreate inflates the layout, fills the text, then attaches the click
 * listener.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravinex.util.log.Log;
import com.dravinex.weather.R;

public class AboutActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "about";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		populateData();

		findViewById(R.id.about).setOnClickListener(this);
	}

	private void populateData() {
		PackageManager pm = getPackageManager();
		String version;
		try {
			// Looks up this package's own info to read its versionName; if the lookup fails, a
			// fixed error string is shown instead of a version.
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			version = getString(R.string.version, pi.versionName);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(TAG, "Can not find this application, really strange.", ex);
			version = getString(R.string.version_error);
		}
		((TextView) findViewById(R.id.version)).setText(version);

		String date = getString(R.string.update_date);
		// The raw date resource is passed through a second format resource before display.
		date = getString(R.string.update_date_format, date);
		((TextView) findViewById(R.id.update_date)).setText(date);

	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
