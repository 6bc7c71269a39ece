package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dravinex.weather.widget.Widget;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The minute tick and its reminders, the battery, network, user-present and wallpaper receivers, the crash report. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    // NM's fixed notification ids
    private static final int SOLAR = 2, LUNAR = 3, OTHERS = 4, TERMS = 5;

    /**
     * The running application, which the receivers and Config read.
     */
    private App app;
    private PlacedWidget widget;

    /** A widget placed on the home screen, counting its redraws (its layouts are the widget issue's). */
    static class PlacedWidget extends Widget {
        /**
         * Counted by the overrides instead of calling Widget's own redraws, so the tests can
         * compare exact counts without real layouts.
         */
        int timeRedraws;
        int dataRedraws;

        PlacedWidget(Context context) {
            super(context, 1);
        }

        @Override
        public void updateTime() {
            timeRedraws++;
        }

        @Override
        public void update() {
            dataRedraws++;
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
        widget = new PlacedWidget(app);
        // 8 * 60 = 480 minutes after midnight, 08:00, the time the reminder tests tick at.
        Config.getConfig(app).setRemind_time1(8 * 60);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the phone's clock (forward only) to the local time given, and the minute ticks. */
    private void tick(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar months are zero-based, so tick(2026, 12, 25, 8, 0) builds 25 December
        // 08:00 local time with month index 11.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis());
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
    }

    private Notification shown(int id) {
        // Returns null when no notification with that id is showing, which the midnight check
        // relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void assertShown(int id, String title, int hints, int index) {
        Notification n = shown(id);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // hints is an array resource id; index picks the expected body text out of it.
        assertEquals(app.getResources().getStringArray(hints)[index], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private WeatherData city(String name) {
        Config config = Config.getConfig(app);
        // Assumes the city is already in Config's list; the index from getCityIndex picks its
        // WeatherData.
        return config.data_list.get(config.getCityIndex(name));
    }

    @Test
    public void tickAtReminderTimeRedrawsWidgetsAndShowsTheDaysFestival() {
        // 08:00 equals remind_time1 from setUp, so this tick is a reminder tick.
        tick(2026, 12, 25, 8, 0);
        assertEquals(1, widget.timeRedraws);
        assertShown(SOLAR, "今天是圣诞节", R.array.festival_solar_hint, 15);
        assertTrue(Config.getConfig(app).isWeatherChange);
    }

    @Test
    public void lunarFestivalsMothersDayAndSolarTermsOnTheirDaysMidnightCancels() {
        // 腊月廿九, the last day of lunar 2024's 29-day twelfth month: New Year's Eve with its own text
        tick(2025, 1, 28, 8, 0);
        assertShown(LUNAR, "今天是除夕", R.array.festival_lunar_hint, 1);
        // the second Sunday of May
        tick(2026, 5, 10, 8, 0);
        assertEquals("今天是母亲节", shown(OTHERS).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // 八月十五
        tick(2026, 9, 25, 8, 0);
        assertShown(LUNAR, "今天是中秋节", R.array.festival_lunar_hint, 5);
        tick(2027, 1, 5, 8, 0);
        assertShown(TERMS, "今天是小寒", R.array.solar_terms_hint, 0);
        // Midnight of the next day: both the lunar and the solar-term notifications must be gone.
        tick(2027, 1, 6, 0, 0);
        assertNull(shown(LUNAR));
        assertNull(shown(TERMS));
    }

    @Test
    public void tickUpdatesAtTheIntervalInsideTheWindowOnly() throws Exception {
        // addCity also runs the updates it started, so the service queue is empty before the first
        // tick.
        StandIn.addCity("北京");
        // window 07:00-22:00, every 30 minutes
        tick(2026, 12, 16, 7, 30);
        // getNextStartedService removes the intent it returns, so the later null check sees only
        // starts made after this one.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("北京", update.getStringExtra("city"));
        StandIn.runService(update);
        // 07:40 falls between 30-minute steps and 23:00 lies outside the window, so neither tick
        // may start an update.
        tick(2026, 12, 16, 7, 40);
        tick(2026, 12, 16, 23, 0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static Intent battery(int level) {
        // Sets only the level extra; the receiver is expected to act on that value alone.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level);
    }

    @Test
    public void batteryAtOrBelowThresholdTurnsLowPowerOnAndRedrawsWidgets() {
        broadcast(battery(50));
        assertFalse(Config.getConfig(app).isLowPower);
        // Baseline taken after the 50% broadcast, so only the redraw caused by crossing the
        // threshold is counted.
        int redraws = widget.dataRedraws;
        // low power setting 3: (4 - 3) * 10 %
        broadcast(battery(10));
        assertTrue(Config.getConfig(app).isLowPower);
        assertEquals(redraws + 1, widget.dataRedraws);
        // 11% is one above the 10% threshold, so low power turns off again.
        broadcast(battery(11));
        assertFalse(Config.getConfig(app).isLowPower);
    }

    @Test
    public void reconnectionUpdatesTheCityWhoseUpdateFailed() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the update that addCity runs fails, leaving the city in
        // STATE_FAIL.
        shadowOf(cm).setActiveNetworkInfo(null);
        StandIn.addCity("北京");
        assertEquals(WeatherData.STATE_FAIL, city("北京").state);

        // A broadcast that reports no connectivity must not start any update.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Now online, the plain connectivity broadcast is expected to start an update for the
        // failed city, which runStartedServices runs.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.runStartedServices();
        assertEquals(WeatherData.STATE_SUCCESS, city("北京").state);
    }

    @Test
    public void userPresentAndWallpaperChangedRedrawPlacedWidgets() {
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // User present counts as a time redraw, wallpaper change as a data redraw.
        assertEquals(1, widget.timeRedraws);
        broadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        assertEquals(1, widget.dataRedraws);
    }

    @Test
    public void uncaughtExceptionLeavesCrashFileAndReachesThePreviousHandler() throws Exception {
        // lastCrash is static and outlives a test, so it is cleared before the thread runs.
        PhoneApp.lastCrash = null;
        final RuntimeException boom = new RuntimeException("boom");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw boom;
            }
        });
        thread.start();
        // join returns only after the thread has died, by which point the uncaught-exception
        // handlers have run.
        thread.join();
        // The exact exception reaching PhoneApp's runtime handler shows the app's handler hands it
        // on to the one set before it.
        assertSame(boom, PhoneApp.lastCrash);
        File[] crashes = app.getExternalRoot().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("crash ");
            }
        });
        // Exactly one report is expected in the app's external root, named with a leading "crash
        // ".
        assertEquals(1, crashes.length);
        String report = new String(Files.readAllBytes(crashes[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("java.lang.RuntimeException: boom"));
    }
}
