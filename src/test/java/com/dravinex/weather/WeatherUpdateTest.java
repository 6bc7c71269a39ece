/*
 * Tests city weather updates, location lookups and the weather-change notice through the
 * UpdateHandler singleton and Config. setUp registers an observer that records each notify
 * argument, so tests can count finished updates. A city is added with StandIn.addCity, and the
 * test reads its WeatherData back from Config. Location tests steer the answer through the
 * location.city system property, which is cleared after each test, and run the started services so
 * that an answer arrives.
 */
package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.dravinex.util.WeatherDb;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateTest {
    private App app;
    /**
     * Arguments UpdateHandler passed to its observers, one per finished update.
     */
    private final List<Object> notified = new ArrayList<Object>();
    /**
     * Location results in arrival order; null stands for onFail.
     */
    private final List<Object> located = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
        UpdateHandler.getSelf(app).addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                notified.add(arg);
            }
        });
    }

    @After
    public void tearDown() {
        System.clearProperty("location.city");
    }

    private WeatherData add(String city) throws Exception {
        StandIn.addCity(city);
        // Reads the same WeatherData object Config holds, so its state shows the result of the
        // update just run.
        return Config.getConfig(app).data_list.get(Config.getConfig(app).getCityIndex(city));
    }

    /** Keeps each location result: the city, or null for onFail. */
    private final UpdateHandler.ICallback keepLocated = new UpdateHandler.ICallback() {
        public void onSuccess(Object result) {
            located.add(result);
        }

        public void onFail() {
            located.add(null);
        }
    };

    private void locate() throws Exception {
        UpdateHandler.getSelf(app).locat(keepLocated);
        // The lookup is answered only when the started services run, so they are run right after
        // asking.
        StandIn.runStartedServices();
    }

    @Test
    public void updateStoresTheWeekAndNotifiesSuccess() throws Exception {
        WeatherData data = add("北京");
        assertEquals(WeatherData.STATE_SUCCESS, data.state);
        assertEquals(1, notified.size());
        // Exactly one notification, with argument 0, for the one update.
        assertEquals(0, notified.get(0));
        WeatherData stored = WeatherDb.getAllWeather(app).get(0);
        assertTrue(stored.hasData);
        assertEquals("晴转多云", stored.weathers[WeatherData.TODAY].description);
        assertEquals(5, stored.weathers[WeatherData.TODAY].maxTemperature);
        // Only the day of the month is compared, so the stored week must start today.
        assertEquals(new Date().getDate(), stored.weathers[WeatherData.TODAY].date.getDate());
    }

    @Test
    public void cityWithoutDataEndsInState4() throws Exception {
        WeatherData data = add("拉萨");
        assertEquals(WeatherData.STATE_NO_DATA, data.state);
        assertFalse(WeatherDb.getAllWeather(app).get(0).hasData);
    }

    @Test
    public void noActiveNetworkEndsInState3() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the update must end in STATE_FAIL yet still notify observers once.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(WeatherData.STATE_FAIL, add("北京").state);
        assertEquals(1, notified.size());
    }

    @Test
    public void locateCallsBackWithTheCityWithoutItsSuffix() throws Exception {
        // The located city carries its suffix. The callback must get it without the suffix, while
        // the app's last location keeps it.
        System.setProperty("location.city", "上海市");
        locate();
        assertEquals("上海", located.get(0));
        assertEquals("上海市", ((Locate.LocationEx) app.lastLocation).getCity());
    }

    @Test
    public void noFixCallsOnFail() throws Exception {
        // With no location.city set, no fix comes and onFail is called exactly once.
        locate();
        assertEquals(1, located.size());
        assertNull(located.get(0));
    }

    @Test
    public void locateCancelledAfterTheResultIsPostedCallsNothing() throws Exception {
        UpdateHandler handler = UpdateHandler.getSelf(app);
        handler.locat(keepLocated);
        // The result is delivered through the main looper, so cancelling before the idle drops it
        // and the callback never runs.
        handler.locatCallBack("上海"); // as WidgetService answers
        handler.cancellocat();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(located.isEmpty());
    }

    /** A listener that keeps the providers whose status it is told. */
    private static LocationListener statusListener(final List<String> told) {
        return new LocationListener() {
            public void onLocationChanged(Location location) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                told.add(provider);
            }
        };
    }

    @Test
    public void gpsWatchdogTellsOnlyARegisteredListenerThatHadNoFix() throws Exception {
        // Shrinks Locate's GPS timeout to 50 so that the 500 ms sleep below outlasts it.
        Field timeout = Locate.class.getDeclaredField("GPS_TIMEOUT");
        timeout.setAccessible(true);
        timeout.set(null, 50);
        app.startLocate(null);
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, registering a listener succeeds.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<String> fixed = new ArrayList<String>();
        List<String> removed = new ArrayList<String>();
        List<String> waiting = new ArrayList<String>();
        assertTrue(Locate.requestLocationUpdates(statusListener(fixed)));
        // The first listener gets a fix before the timeout, so the watchdog must leave it alone.
        shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        LocationListener gone = statusListener(removed);
        // The second listener is removed before the timeout, so the watchdog must skip it.
        Locate.requestLocationUpdates(gone);
        Locate.removeLocationUpdates(gone);
        // The third is still waiting when the timeout passes and must be the only one told a GPS
        // status.
        Locate.requestLocationUpdates(statusListener(waiting));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fixed.isEmpty());
        assertTrue(removed.isEmpty());
        assertTrue(waiting.contains(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void autoLocatedCityIsLocatedAtUpdate() throws Exception {
        System.setProperty("location.city", "上海市");
        // Adding the auto-locate entry makes the update locate first and store the city, without
        // its suffix, in relCity.
        WeatherData data = add(app.getString(R.string.auto_locate));
        assertEquals(WeatherData.STATE_SUCCESS, data.state);
        assertEquals("上海", data.relCity);
    }

    @Test
    public void rainyTomorrowAfterDryTodayPostsTheWeatherChange() throws Exception {
        // The flag enables the change notice; after the notice is posted the flag reads false, so
        // it fires once.
        Config.getConfig(app).isWeatherChange = true;
        add("广州");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The change notice uses notification id 1, and its ticker names the city.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("天气变化提醒 - 广州", n.tickerText.toString());
        assertEquals(app.getString(R.string.weather_change_rain), shadowOf(n).getContentText());
        assertFalse(Config.getConfig(app).isWeatherChange);
    }
}
