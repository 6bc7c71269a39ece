/*
 * Tests the home-screen widgets by placing them through Robolectric's AppWidgetManager shadow and
 * reading the views they draw. The initial layout and configure activity come from each provider's
 * own appwidget-provider XML. Cities are added with StandIn before placing, so the widgets draw
 * that city's weather. Config setters and broadcasts redraw placed widgets in place, so tests
 * either read the view again or keep a child view to see the change. The static
 * Widget4x3.dayOffset and the Widget.widgets cache carry state between draws.
 */
package com.dravinex.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dravinex.weather.Config;
import com.dravinex.weather.R;
import com.dravinex.weather.StandIn;
import com.dravinex.weather.WeatherData;
import com.dravinex.weather.activity.CityPickActivity;
import com.dravinex.weather.activity.MainActivity;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

/** The home-screen widgets as Robolectric's home screen places them, with weather from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Namespace of the android: attributes read from the provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private Application app;
    private ShadowAppWidgetManager home;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // The 4x3 widget keeps its selected day in this static field, so it is reset to today
        // before each test.
        Widget4x3.dayOffset = 0;
        app = RuntimeEnvironment.getApplication();
        home = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The appwidget-provider description the home screen reads for a provider. */
    private XmlResourceParser info(Class<?> provider) throws Exception {
        PackageManager pm = app.getPackageManager();
        // Reads the provider's appwidget-provider meta-data, as the home screen does.
        XmlResourceParser xml = pm.getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips to the first start tag, the root element, whose attributes name the layout and the
        // configure activity.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        return xml;
    }

    /** Places a widget with the provider's initial layout; returns its id. */
    private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        // Falls back to 0 when the XML has no initialLayout.
        return home.createWidget(provider, info(provider).getAttributeResourceValue(ANDROID, "initialLayout", 0));
    }

    private void add(String city) throws Exception {
        StandIn.addCity(city);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int image(View v, int id) {
        // Returns the resource id the drawable was made from, so images compare as drawable ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String week(int daysFromToday) {
        // getDay counts from Sunday as 0, and mod 7 wraps the offset: a Friday (5) with offset 3
        // gives index 1.
        return app.getResources().getStringArray(R.array.widget_weeks)[(new Date().getDay() + daysFromToday) % 7];
    }

    private static void assertTemperature(View v, boolean minus, int tens, int ones) {
        assertEquals(minus ? View.VISIBLE : View.GONE, v.findViewById(R.id.minus).getVisibility());
        if (minus) {
            assertEquals(R.drawable.widget_temp_minus, image(v, R.id.minus));
        }
        // Digit images are widget_temp_0 plus the digit. So 12 reads as tens 1 and ones 2, and -15
        // as the minus sign, then 1 and 5.
        assertEquals(R.drawable.widget_temp_0 + tens, image(v, R.id.tnum1));
        assertEquals(R.drawable.widget_temp_0 + ones, image(v, R.id.tnum2));
        assertEquals(R.drawable.widget_temp_degree, image(v, R.id.degree));
    }

    @Test
    public void fourByOneShowsTodayAndOpensTheApp() throws Exception {
        add("上海");
        View v = home.getViewFor(place(WidgetProvider4x1.class));

        assertEquals("上海", text(v, R.id.city_text));
        // Today's temperature is 12, with no minus sign.
        assertTemperature(v, false, 1, 2);
        assertEquals("13°~9°", text(v, R.id.temperature_range_text));
        assertEquals("小雨", text(v, R.id.weather_text));
        assertEquals(R.drawable.widget_icon_rainy_light, image(v, R.id.weather_icon));
        assertEquals(R.drawable.widget_bg_4x1, image(v, R.id.info_bg));
        // the forecast page: today first
        assertEquals(week(0), text(v, R.id.day0_week_text));
        assertEquals(R.drawable.widget_sicon_rainy_light, image(v, R.id.day0_weather_img));
        // The forecast page also lists day 3's range.
        assertEquals("12°~5°", text(v, R.id.day3_temp_range_text));

        // Clicking anywhere on the widget opens the main screen.
        v.findViewById(R.id.layout_4x1).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fourByOnePagesFollowForecastAndHint() throws Exception {
        add("天津");
        int id = place(WidgetProvider4x1.class);
        ViewFlipper flipper = home.getViewFor(id).findViewById(R.id.flipper);
        // Without hints the flipper has two pages and flips every 7000 ms.
        assertEquals(2, flipper.getChildCount());
        assertEquals(7000, flipper.getFlipInterval());

        // Turning hints on redraws the placed widget in place: the same flipper now holds a third
        // page, for PM2.5.
        Config.getConfig(app).setHint(true);
        View v = home.getViewFor(id);
        assertEquals(3, flipper.getChildCount());
        // PM2.5 160 is over 50, 100 and 150: the fourth level
        assertEquals("160", text(v, R.id.pm25));
        assertEquals("中度污染", text(v, R.id.pm25_hint));
        // colors and long_hints are indexed from 0, so the fourth level is index 3, while the tree
        // and point drawables are numbered from 1, as _4.
        assertEquals(app.getResources().getIntArray(R.array.colors)[3],
                ((TextView) v.findViewById(R.id.pm25_hint)).getCurrentTextColor());
        assertEquals(R.drawable.widget_pm25_tree_4, image(v, R.id.pm25_tree_image));
        assertEquals(R.drawable.widget_pm25_point_4, image(v, R.id.pm25_point_image));
        assertEquals(app.getResources().getStringArray(R.array.long_hints)[3], text(v, R.id.pm25_long_hint));

        // Dropping the extra forecast leaves two pages, and the second is the PM2.5 page.
        Config.getConfig(app).setMoreForecast(false);
        assertEquals(2, flipper.getChildCount());
        assertTrue(flipper.getChildAt(1).findViewById(R.id.pm25) != null);

        Config.getConfig(app).setHint(false);
        assertEquals(1, flipper.getChildCount());
        // With one page left, the interval becomes Integer.MAX_VALUE, so the flipper never turns
        // in practice.
        assertEquals(Integer.MAX_VALUE, flipper.getFlipInterval());
    }

    @Test
    public void withoutDataTheWidgetsShowNa() throws Exception {
        // A city without data gets a single page, the NA icon and a hidden temperature, but still
        // shows its name.
        add("拉萨");
        View v1 = home.getViewFor(place(WidgetProvider4x1.class));
        assertEquals(1, ((ViewGroup) v1.findViewById(R.id.flipper)).getChildCount());
        assertEquals(R.drawable.widget_icon_na, image(v1, R.id.weather_icon));
        assertEquals(View.INVISIBLE, v1.findViewById(R.id.temperature_info).getVisibility());
        assertEquals("拉萨", text(v1, R.id.city_text));

        View v2 = home.getViewFor(place(WidgetProvider4x2.class));
        // The 4x2 widget hides both the weather and temperature blocks and leaves the date empty.
        assertEquals(View.GONE, v2.findViewById(R.id.weather_info).getVisibility());
        assertEquals(View.GONE, v2.findViewById(R.id.temperature_info).getVisibility());
        assertEquals("", text(v2, R.id.date_text));
        ViewGroup anim = v2.findViewById(R.id.weather_anim);
        assertEquals(1, anim.getChildCount());
        // The animation area holds one frame, and its first image is the NA icon.
        View na = ((ViewGroup) anim.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.widget_icon_na, shadowOf(((ImageView) na).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fourByTwoDrawsAnimatedThenStaticAndKeepsTime() throws Exception {
        add("上海");
        int id = place(WidgetProvider4x2.class);
        View v = home.getViewFor(id);
        Date today = new Date();
        // Date months start at 0, hence the +1; the text is MM/dd followed by the week name.
        assertEquals(String.format("%02d/%02d", today.getMonth() + 1, today.getDate()) + week(0),
                text(v, R.id.date_text));
        assertEquals("上海", text(v, R.id.city_text));
        assertTemperature(v, false, 1, 2);
        assertEquals("13°/9°", text(v, R.id.temperature_range_text));
        assertEquals("东风2级", text(v, R.id.wind_text));
        // With animation on, the animated layout holds the light-rain frame and the dark cloud.
        ViewGroup anim = v.findViewById(R.id.weather_anim);
        assertEquals(1, anim.getChildCount());
        assertEquals(R.drawable.widget_anim_rainy_light_1, image(anim, R.id.widget_rainy_light_1));
        assertEquals(R.drawable.widget_anim_cloud_dark, image(anim, R.id.widget_cloud_dark));

        // the phone wakes: every widget's clock is redrawn
        ((TextView) v.findViewById(R.id.time_text)).setText("");
        // The clock was blanked just above, so only a redraw on this broadcast can refill it.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // The clock is redrawn as two-digit hours and minutes.
        assertTrue(text(v, R.id.time_text).matches("\\d\\d:\\d\\d"));

        // With animation off, a static layout takes its place: one image shows the first
        // light-rain frame.
        Config.getConfig(app).setWidgetAnimation(false);
        v = home.getViewFor(id);
        anim = v.findViewById(R.id.weather_anim);
        assertEquals(1, anim.getChildCount());
        assertNull(anim.findViewById(R.id.widget_rainy_light_1));
        assertEquals(R.drawable.widget_anim_rainy_light_1, image(anim, R.id.widget_rainy_light));

        Widget.showWidgetInfo(app, id, "正在更新", null);
        // The info text's id is looked up by name at runtime.
        assertEquals("正在更新", text(home.getViewFor(id), app.getResources().getIdentifier("info_text", "id", app.getPackageName())));
    }

    @Test
    public void fourByThreeDayButtonsSwitchTheDay() throws Exception {
        add("哈尔滨");
        int id = place(WidgetProvider4x3.class);
        View v = home.getViewFor(id);
        // Today is -15: the minus is visible, with digits 1 and 5.
        assertTemperature(v, true, 1, 5);
        // At first today's button has the focus and day 2 keeps its plain background.
        assertEquals(R.drawable.widget_btn_focus_left, image(v, R.id.day0_bg));
        assertEquals(R.drawable.widget_btn_bg_center, image(v, R.id.day2_bg));
        // Day 3's label is built as in week(): 周 plus the weekday character, indexed from Sunday.
        assertEquals("周" + "日一二三四五六".charAt((new Date().getDay() + 3) % 7), text(v, R.id.day3_week_text));
        assertEquals("-13°~-25°", text(v, R.id.day3_temp_range_text));

        // Clicking day 2 switches the widget to that day once the main looper has run, so the view
        // is read again afterwards.
        v.findViewById(R.id.day2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        v = home.getViewFor(id);
        assertEquals("大雪", text(v, R.id.weather_text));
        // (-16 + -26) / 2 = -21 is the large temperature checked next.
        assertEquals("-16°/-26°", text(v, R.id.temperature_range_text));
        // the day's mean, -21
        assertTemperature(v, true, 2, 1);
        assertTrue(text(v, R.id.date_text).endsWith(week(2)));
        // The focus has moved from today's button to day 2's.
        assertEquals(R.drawable.widget_btn_bg_left, image(v, R.id.day0_bg));
        assertEquals(R.drawable.widget_btn_focus_center, image(v, R.id.day2_bg));
        assertEquals(R.drawable.widget_anim_snow,
                image(v.findViewById(R.id.weather_anim), R.id.widget_snow_1));
    }

    @Test
    public void deletingAWidgetDropsOnlyItsCacheEntry() throws Exception {
        add("上海");
        int id = place(WidgetProvider4x2.class);
        // Placing a widget caches its Widget object under its id.
        assertTrue(Widget.widgets.get(id) instanceof Widget4x2);
        new WidgetProvider4x2().onDeleted(app, new int[] {id});
        // onDeleted removes only that id's entry; the saved city preference stays.
        assertFalse(Widget.widgets.containsKey(id));
        assertEquals("上海", app.getSharedPreferences("Config", 0).getString("city", null));
    }

    /** Opens the configuration screen the provider names, as the home screen does on placing it. */
    private Activity configure(Class<?> provider, int id) throws Exception {
        // The configure attribute names the activity class the home screen would open.
        Class<? extends Activity> type = Class.forName(info(provider).getAttributeValue(ANDROID, "configure"))
                .asSubclass(Activity.class);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Only onCreate runs; the tests read the outcome right after it.
        return Robolectric.buildActivity(type, intent).create().get();
    }

    @Test
    public void configWithASavedCityFinishesAtOnce() throws Exception {
        WeatherData wd = new WeatherData();
        wd.city = "北京";
        // With a city already in Config, configuration finishes without asking.
        Config.getConfig(app).addCity(wd);
        Activity config = configure(WidgetProvider4x1.class, 7);
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The skin preference is set to the app's own package name.
        assertEquals(app.getPackageName(), app.getSharedPreferences("Config", 0).getString("skin", null));
        // Configuring also caches a 4x1 Widget under id 7.
        assertTrue(Widget.widgets.get(7) instanceof Widget4x1);
    }

    @Test
    public void configWithoutACityPicksOneFirst() throws Exception {
        Activity config = configure(WidgetProvider4x2.class, 8);
        ShadowActivity phone = shadowOf(config);
        // Without a city, the city picker is started for a result and the configure screen stays
        // open.
        Intent pick = phone.getNextStartedActivityForResult().intent;
        assertEquals(CityPickActivity.class.getName(), pick.getComponent().getClassName());
        assertFalse(config.isFinishing());
        // The picked city travels as the result intent's action.
        phone.receiveResult(pick, Activity.RESULT_OK, new Intent("广州"));
        assertEquals("广州", app.getSharedPreferences("Config", 0).getString("city", null));
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, phone.getResultCode());
        assertEquals(8, phone.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        config = configure(WidgetProvider4x3.class, 9);
        phone = shadowOf(config);
        // Cancelling the pick finishes the configure screen with RESULT_CANCELED.
        phone.receiveResult(phone.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, phone.getResultCode());
    }
}
