/*
 * Drives CityPickActivity under Robolectric. Typing into the search box filters the city grid, and
 * a tap on an item either picks and updates a new city or, for one already in Config, only shows a
 * toast. setUp calls StandIn.start() before each test and keeps the App, so the Config and
 * WeatherDb state the activity changes can be read back.
 */
package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dravinex.util.WeatherDb;
import com.dravinex.weather.activity.CityPickActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CityPickActivityTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    private static TextView tap(GridView grid, int position) {
        // Idling the main looper first lets the grid lay out its children after a filter change,
        // so getChildAt finds the item view.
        shadowOf(Looper.getMainLooper()).idle();
        TextView item = (TextView) grid.getChildAt(position);
        grid.performItemClick(item, position, grid.getItemIdAtPosition(position));
        return item;
    }

    @Test
    public void searchByInitialsListsTheCityAndATapAddsAndUpdatesIt() throws Exception {
        CityPickActivity pick = Robolectric.setupActivity(CityPickActivity.class);
        GridView grid = (GridView) pick.findViewById(android.R.id.list);
        // 33 entries show with an empty search. Typing heb narrows the grid to the single city the
        // initials match.
        assertEquals(33, grid.getCount());
        ((EditText) pick.findViewById(R.id.city_search_edit)).setText("heb");
        assertEquals(1, grid.getCount());
        assertEquals("哈尔滨", tap(grid, 0).getText().toString());
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // Running the started services lets the pick's weather update finish before Config and
        // WeatherDb are checked.
        StandIn.runStartedServices();
        WeatherData added = Config.getConfig(app).getWeatherData();
        assertEquals("哈尔滨", added.city);
        assertEquals(WeatherData.STATE_SUCCESS, added.state);
        assertTrue(WeatherDb.queryWeather(app, "哈尔滨").hasData);
    }

    @Test
    public void anAddedCityShowsRedAndTappingItAgainToasts() {
        WeatherData wd = new WeatherData();
        wd.city = wd.relCity = "北京";
        Config.getConfig(app).addCity(wd);
        CityPickActivity pick = Robolectric.setupActivity(CityPickActivity.class);
        GridView grid = (GridView) pick.findViewById(android.R.id.list);
        ((EditText) pick.findViewById(R.id.city_search_edit)).setText("北京市");
        TextView item = tap(grid, 0);
        assertEquals("北京", item.getText().toString());
        assertEquals(Color.RED, item.getCurrentTextColor());
        assertEquals("该城市已添加", ShadowToast.getTextOfLatestToast());
        // The list still holds one entry: tapping 北京 again added no duplicate.
        assertEquals(1, Config.getConfig(app).data_list.size());
    }
}
