package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravinex.util.WeatherDb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateTest {
    private App app;
    private final List<Object> notified = new ArrayList<Object>();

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

    private WeatherData add(String city) throws Exception {
        WeatherData wd = new WeatherData();
        wd.city = city;
        wd.relCity = city;
        Config.getConfig(app).addCity(wd);
        StandIn.runStartedServices();
        return Config.getConfig(app).data_list.get(Config.getConfig(app).getCityIndex(city));
    }

    @Test
    public void updateStoresTheWeekAndNotifiesSuccess() throws Exception {
        WeatherData data = add("北京");
        assertEquals(WeatherData.STATE_SUCCESS, data.state);
        assertEquals(1, notified.size());
        assertEquals(0, notified.get(0));
        WeatherData stored = WeatherDb.getAllWeather(app).get(0);
        assertTrue(stored.hasData);
        assertEquals("晴转多云", stored.weathers[WeatherData.TODAY].description);
        assertEquals(5, stored.weathers[WeatherData.TODAY].maxTemperature);
        assertEquals(new Date().getDate(), stored.weathers[WeatherData.TODAY].date.getDate());
    }

    @Test
    public void cityWithoutDataEndsInState4() throws Exception {
        WeatherData data = add("拉萨");
        assertEquals(WeatherData.STATE_NO_DATA, data.state);
        assertFalse(WeatherDb.getAllWeather(app).get(0).hasData);
    }
}
