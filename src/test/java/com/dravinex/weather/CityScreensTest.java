/*
 * Exercises CityManageActivity, TrendActivity and AqiActivity under Robolectric against cities
 * added through StandIn.addCity. Each test adds its cities before building an activity, so the
 * screen reads them when it is created. The one test that adds a city later pauses and resumes the
 * controller instead. Results are read back from Config, WeatherDb and toasts, and the trend tests
 * inspect pixels of the chart bitmap.
 */
package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravinex.util.WeatherDb;
import com.dravinex.weather.activity.AqiActivity;
import com.dravinex.weather.activity.CityManageActivity;
import com.dravinex.weather.activity.CityPickActivity;
import com.dravinex.weather.activity.TrendActivity;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** City management, trend chart and air-quality screens, with cities updated from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CityScreensTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
        // The phone's clock (read by DateUtils.isToday) shows the same time as the app's own.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * Order matters: the first city lands in slot layout1 and is the one shown as selected.
     */
    private void add(String... cities) throws Exception {
        StandIn.addCity(cities);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int imageRes(View root, int id) {
        // Reads the drawable's resource id through Robolectric's shadow, because the Drawable
        // itself does not expose which resource it came from.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private CityManageActivity manage() {
        return manageController().get();
    }

    private ActivityController<CityManageActivity> manageController() {
        return Robolectric.buildActivity(CityManageActivity.class).setup();
    }

    /** Long-taps a city slot and picks an entry of city_manage_operate. */
    private static void operate(Activity activity, int slot, int which) {
        activity.findViewById(slot).performLongClick();
        // The which argument indexes the dialog's items: the tests use 1 to change a city and 2 to
        // delete one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void manageListsCitiesAndTapSelects() throws Exception {
        add("北京", "上海");
        CityManageActivity activity = manage();
        View beijing = activity.findViewById(R.id.layout1);
        assertEquals("北京", text(beijing, R.id.tv_city));
        assertEquals("3°", text(beijing, R.id.tv_temperature));
        // The expected text switches after hour 16, so the assertion follows the clock rather than
        // a fixed value.
        assertEquals(new Date().getHours() > 16 ? "多云" : "晴", text(beijing, R.id.tv_weather));
        assertTrue(text(beijing, R.id.tv_update_time).startsWith("更新于"));
        // Only the current city's slot shows the selection marker, and 北京 was added first.
        assertEquals(View.VISIBLE, beijing.findViewById(R.id.iv_seclected).getVisibility());
        assertEquals("12°", text(activity.findViewById(R.id.layout2), R.id.tv_temperature));

        // With two cities, layout3 is the first empty slot, and tapping it opens the picker to add
        // a city.
        activity.findViewById(R.id.layout3).performClick();
        assertEquals(CityPickActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Tapping another city makes it the current one in Config and closes the manager.
        activity.findViewById(R.id.layout2).performClick();
        assertEquals("上海", Config.getConfig(app).getCity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingRefusesTheOnlyCityAndMovesSelection() throws Exception {
        add("北京");
        ActivityController<CityManageActivity> controller = manageController();
        // Item 2 (delete) on the only city is refused with a toast, and the list keeps its one
        // entry.
        operate(controller.get(), R.id.layout1, 2);
        assertEquals("至少要保留一个城市", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Config.getConfig(app).data_list.size());

        // Pausing before the add and resuming after it makes the same activity show 上海 without
        // building a new one.
        controller.pause();
        add("上海");
        controller.resume();
        CityManageActivity activity = controller.get();
        // Deleting the selected first city moves the selection to 上海, which then fills layout1 and
        // shows the marker.
        operate(activity, R.id.layout1, 2);
        assertEquals("上海", Config.getConfig(app).getCity());
        View first = activity.findViewById(R.id.layout1);
        assertEquals("上海", text(first, R.id.tv_city));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_seclected).getVisibility());
    }

    @Test
    public void changeOpensPickerWithTheCityIndex() throws Exception {
        add("北京", "上海");
        CityManageActivity activity = manage();
        operate(activity, R.id.layout2, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CityPickActivity.class.getName(), intent.getComponent().getClassName());
        // The picker receives the zero-based index of the changed slot under CITY_CHANGE, which is
        // 1 for layout2. The default of -1 would show that the extra was missing.
        assertEquals(1, intent.getIntExtra(CityPickActivity.CITY_CHANGE, -1));
    }

    @Test
    public void updateAllNeedsNetworkAndReportsFailedCities() throws Exception {
        add("北京", "拉萨");
        CityManageActivity activity = manage();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the update button only shows a toast and starts no service. The
        // saved NetworkInfo is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.update_btn).performClick();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.update_btn).performClick();
        // While the update runs, the button is not clickable and the slots show the updating text.
        // It turns clickable again once the services have run.
        assertFalse(activity.findViewById(R.id.update_btn).isClickable());
        assertEquals("正在更新…", text(activity.findViewById(R.id.layout2), R.id.tv_update_time));
        StandIn.runStartedServices();
        // The toast names the city whose update failed, which here is 拉萨.
        assertEquals("拉萨更新失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.update_btn).isClickable());
    }

    @Test
    public void updateAllWithTenCitiesUpdatesTheTenthWithoutASlot() throws Exception {
        // The tenth city, 重庆, has no slot on the screen, yet update_btn still marks it as updating
        // in UpdateHandler and reports its result by toast.
        add("北京", "上海", "广州", "深圳", "天津", "哈尔滨", "拉萨", "西安", "成都", "重庆");
        CityManageActivity activity = manage();
        activity.findViewById(R.id.update_btn).performClick();
        assertTrue(UpdateHandler.getSelf(app).isupdating("重庆"));
        StandIn.runStartedServices();
        assertEquals("重庆更新失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.update_btn).isClickable());
    }

    private Bitmap trendChart(View page) {
        // The chart is drawn into a bitmap set on trend_image, so its pixels can be read back.
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.trend_image)).getDrawable()).getBitmap();
    }

    /** Counts the pixels of one colour in a column of the chart. */
    private static int count(Bitmap chart, int x, int color) {
        int n = 0;
        for (int y = 0; y < chart.getHeight(); y++) {
            if (chart.getPixel(x, y) == color) {
                n++;
            }
        }
        return n;
    }

    /**
     * These are the day and night curve colours as ARGB ints, compared exactly with getPixel
     * results.
     */
    private static final int DAY = 0xfffea407;
    private static final int NIGHT = 0xff03b6e3;
    /** The centre column of the fourth day (index 3) on the 428 px board. */
    private static final int COLUMN_3 = 299;

    @Test
    public void trendDrawsTheChartAndLabelsFiveDays() throws Exception {
        add("北京", "上海");
        TrendActivity activity = Robolectric.buildActivity(TrendActivity.class).setup().get();
        View page = ((ViewPager) activity.findViewById(R.id.TrendItems)).getChildAt(0);
        assertEquals("北京", text(page, R.id.trend_city));
        WeatherData data = Config.getConfig(app).data_list.get(0);
        // This array is indexed by Date.getDay(), which counts Sunday as 0.
        String[] week = { "日", "一", "二", "三", "四", "五", "六" };
        int[] weekIds = { R.id.trend_week_0, R.id.trend_week_1, R.id.trend_week_2, R.id.trend_week_3, R.id.trend_week_4 };
        int[] dateIds = { R.id.trend_date_0, R.id.trend_date_1, R.id.trend_date_2, R.id.trend_date_3, R.id.trend_date_4 };
        for (int i = 0; i < 5; i++) {
            Date d = data.weathers[i].date;
            // Each of the five columns is labelled with 周 plus the weekday, and with month.day,
            // where the month is shifted by one because Date months start at 0.
            assertEquals("周" + week[d.getDay()], text(page, weekIds[i]));
            assertEquals((d.getMonth() + 1) + "." + d.getDate(), text(page, dateIds[i]));
        }
        // The index 1 labels check the second column's day text, night text and night icon.
        assertEquals("晴", text(page, R.id.trend_day_1));
        assertEquals("多云", text(page, R.id.trend_night_1));
        assertEquals(R.drawable.icon_cloudy_night, imageRes(page, R.id.trend_image_night_1));

        Bitmap chart = trendChart(page);
        // The fourth day's column must cross both the day curve and the night curve.
        assertEquals(428, chart.getWidth());
        assertTrue(count(chart, COLUMN_3, DAY) > 0);
        assertTrue(count(chart, COLUMN_3, NIGHT) > 0);
    }

    @Test
    public void trendWithAMissingTemperatureStillDraws() throws Exception {
        add("北京");
        // Only the fourth day's maximum is removed, so the day curve must skip column 3 while the
        // night curve still crosses it.
        Config.getConfig(app).data_list.get(0).weathers[3].maxTemperature = WeatherData.INVALID_TEMPERATURE;
        TrendActivity activity = Robolectric.buildActivity(TrendActivity.class).setup().get();
        Bitmap chart = trendChart(activity.findViewById(R.id.TrendItems));
        assertEquals(0, count(chart, COLUMN_3, DAY));
        assertTrue(count(chart, COLUMN_3, NIGHT) > 0);
    }

    @Test
    public void aqiShowsTheCityPm25DigitsAndLevel() throws Exception {
        add("北京");
        Activity activity = Robolectric.buildActivity(AqiActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("北京", text(root, R.id.aqi_city));
        // A PM2.5 value of 85 has two digits, so the first digit image is hidden and the other two
        // show 8 and 5.
        assertEquals(View.GONE, activity.findViewById(R.id.aqi_num_1).getVisibility());
        assertEquals(R.drawable.aqi_8, imageRes(root, R.id.aqi_num_2));
        assertEquals(R.drawable.aqi_5, imageRes(root, R.id.aqi_num_3));
        assertEquals(R.drawable.aqi_pm25_tree_2, imageRes(root, R.id.aqi_tree));
        assertEquals(R.drawable.aqi_hint_2, imageRes(root, R.id.aqi_hint));
        assertEquals("85", text(root, R.id.aqi_pm25));
        assertEquals("N/A", text(root, R.id.aqi_pm10));
        assertEquals("N/A", text(root, R.id.aqi_so2));
        assertEquals("空气质量良，可以正常户外活动", text(root, R.id.aqi_long_hint));
        // The publish time is matched by pattern because it depends on when the data was fetched.
        assertTrue(text(root, R.id.aqi_update_time).matches("\\d+月\\d+日 \\d\\d:\\d\\d 发布"));
    }

    @Test
    public void aqiLevelStaysAtABoundAndRisesJustAboveIt() throws Exception {
        add("北京");
        WeatherData data = WeatherDb.queryWeather(app, "北京");
        // 50 and 51 sit on either side of a level bound: 50 keeps tree 1 and 51 moves to tree 2.
        String[] pm25 = { "50", "51" };
        int[] trees = { R.drawable.aqi_pm25_tree_1, R.drawable.aqi_pm25_tree_2 };
        for (int i = 0; i < 2; i++) {
            // The AQI screen reads weathers[1]. It is saved back through WeatherDb before each new
            // activity is built, so that activity loads the new value.
            data.weathers[1].setPm25(pm25[i]);
            WeatherDb.updateWeather(app, "北京", data);
            Activity activity = Robolectric.buildActivity(AqiActivity.class).setup().get();
            assertEquals(trees[i], imageRes(activity.getWindow().getDecorView(), R.id.aqi_tree));
        }
    }
}
