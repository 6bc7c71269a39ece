/*
 * Builds AboutActivity through create, start and resume under Robolectric, checks the version and
 * update-date texts it shows, and checks that a tap closes it.
 */
package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dravinex.weather.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndDateAndClosesOnTap() {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity activity = controller.get();
        assertEquals("版本 2.1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertEquals("更新日期：2013-06-18", ((TextView) activity.findViewById(R.id.update_date)).getText().toString());
        // The click goes to the R.id.about view. isFinishing turns true once finish() has been
        // called, which is all the test can observe of the close.
        activity.findViewById(R.id.about).performClick();
        assertTrue(activity.isFinishing());
    }
}
