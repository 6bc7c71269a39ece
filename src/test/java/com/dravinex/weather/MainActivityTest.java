/*
 * Runs MainActivity under Robolectric through the first-run guide, a stored city's week view,
 * refresh across pager pages, sharing, and a city whose update fails. Tests either start from
 * nothing, so the guide opens, or store cities through open or StandIn.addCity before building the
 * activity through openMain. StandIn.start() runs before each test.
 */
package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dravinex.util.Db;
import com.dravinex.util.WeatherDb;
import com.dravinex.weather.activity.CityPickActivity;
import com.dravinex.weather.activity.GuideActivity;
import com.dravinex.weather.activity.MainActivity;
import com.dravinex.weather.activity.ShareSettingActivity;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /** A city stored as the phone keeps it; with data, its week runs from Friday 2024-02-09. */
    private MainActivity open(String city, boolean withData) {
        WeatherData wd = new WeatherData();
        wd.city = city;
        wd.relCity = city;
        wd.hasData = withData;
        if (withData) {
            // Date takes years after 1900 and zero-based months. The week below starts one day
            // before the update day, so weathers[1] falls on that day.
            wd.updateDate = wd.publishDate = new Date(124, 1, 10, 8, 5);
            wd.temperatureNow = -17;
            // An empty wind string is shown as the no-steady-wind text.
            wd.windNow = "";
            wd.weathers = new WeatherData.Weather[7];
            for (int i = 0; i < 7; i++) {
                WeatherData.Weather w = wd.weathers[i] = new WeatherData.Weather();
                w.date = new Date(124, 1, 9 + i);
                // Only index 2 is rainy, so the second bottom slot gets the light-rain icon.
                w.description = w.dayDescription = w.nightDescription = i == 2 ? "小雨" : "晴";
                w.maxTemperature = 10 + i;
                w.minTemperature = i;
                w.meantemperature = 5 + i;
            }
        }
        WeatherDb.saveWeather(app, wd);
        return openMain();
    }

    /** Opens the main screen past the guide, with today's update check already done. */
    private MainActivity openMain() {
        // Both keys are committed before the activity is built, so they are in place when it is
        // created.
        app.getSharedPreferences("MyPref", 0).edit().putInt("versionCode", app.getVersionCode())
                .putLong("updateTime", System.currentTimeMillis()).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Object in, int id) {
        // Accepts either a View or an Activity, because both offer findViewById but share no type
        // for it.
        View v = in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    @Test
    public void firstRunGuideStoresVersionAndReturnsOkThenCityPickOpens() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        IntentForResult guideIntent = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(GuideActivity.class.getName(), guideIntent.intent.getComponent().getClassName());
        // The city database is extracted here so that the check after the guide starts can see it
        // is gone again.
        Db.extractDatabase(app, CityPickActivity.DB_NAME);
        main.pause().stop();

        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, guideIntent.intent).setup();
        assertFalse(app.getDatabasePath(CityPickActivity.DB_NAME).exists());
        View finish = guide.get().findViewById(R.id.btnFinish);
        ViewPager pages = (ViewPager) guide.get().findViewById(R.id.guidePages);
        // The finish button stays hidden on pages 0 to 2 and appears once index 3 is reached.
        for (int page = 1; page < 4; page++) {
            assertEquals(View.GONE, finish.getVisibility());
            StandIn.swipe(pages, page);
        }
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        guide.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(guide.get()).getResultCode());
        assertEquals(app.getVersionCode(), app.getSharedPreferences("MyPref", 0).getInt("versionCode", 0));

        // The guide's OK result is handed back to the main activity by hand. After restart, the
        // activity must stay open and start the city picker for a result.
        shadowOf(main.get()).receiveResult(guideIntent.intent, Activity.RESULT_OK, null);
        main.restart().resume();
        assertFalse(main.get().isFinishing());
        assertEquals(CityPickActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void showsStoredCityWeekWithWeekdayAndLunarDate() {
        MainActivity main = open("北京", true);
        View page = ((ViewPager) main.findViewById(R.id.MainItems)).getChildAt(0);
        assertEquals("北京", text(main, R.id.textView1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.temMinus).getVisibility());
        // A temperature of -17 appears as the minus sign plus the t1 and t7 digit images.
        assertEquals(R.drawable.t1, shadowOf(((ImageView) page.findViewById(R.id.temTens)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.t7, shadowOf(((ImageView) page.findViewById(R.id.temUnit)).getDrawable()).getCreatedFromResId());
        // The first detail shown is weathers[1], the update day, not weathers[0].
        assertEquals("周六 02/10", text(page, R.id.detailData));
        // The lunar text for this day names the first day of the first lunar month.
        assertEquals("农历正月初一", text(page, R.id.detailLunar));
        assertEquals("无持续风向", text(page, R.id.detailWind));
        assertEquals("周六 周日 周一 周二", text(main, R.id.todayWeek) + " " + text(main, R.id.SecondWeek) + " "
                + text(main, R.id.thirdWeek) + " " + text(main, R.id.forthWeek));
        assertEquals(R.drawable.icon_rainy_light,
                shadowOf(((ImageView) main.findViewById(R.id.SecondImg)).getDrawable()).getCreatedFromResId());
        View video = main.findViewById(R.id.videoView1);
        assertEquals(View.VISIBLE, video.getVisibility());
        // Firing the VideoView's error listener must hide the video and show the static background
        // image instead.
        shadowOf((VideoView) video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageBG).getVisibility());

        // The second bottom slot switches the detail to weathers[2]: range 12°/2°, with 7 shown
        // alone and no minus sign or tens image.
        main.findViewById(R.id.bottomSecond).performClick();
        assertEquals("周日 02/11", text(page, R.id.detailData));
        assertEquals("农历正月初二", text(page, R.id.detailLunar));
        assertEquals("12°/2°", text(page, R.id.temRange));
        assertEquals(View.GONE, page.findViewById(R.id.temMinus).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.temTens).getVisibility());
        assertEquals(R.drawable.t7, shadowOf(((ImageView) page.findViewById(R.id.temUnit)).getDrawable()).getCreatedFromResId());
        // The selection highlight moves from bottom slot 1 to slot 2.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomimageBG2).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bottomimageBG1).getVisibility());
    }

    @Test
    public void refreshWorksAgainAfterItsResultCameOnAnotherPage() throws Exception {
        StandIn.addCity("北京", "上海");
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MainActivity main = openMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.MainItems);
        // imageView5 starts a refresh for 北京, and its result then arrives while page 1 is showing.
        main.findViewById(R.id.imageView5).performClick();
        StandIn.swipe(pager, 1);
        StandIn.runStartedServices();
        StandIn.swipe(pager, 0);
        // Back on page 0, the refresh must start again, as the city extra of the next started
        // service shows.
        main.findViewById(R.id.imageView5).performClick();
        assertEquals("北京", shadowOf(app).getNextStartedService().getStringExtra("city"));
    }

    @Test
    public void shareSendsTheCurrentCitysText() {
        MainActivity main = open("北京", true);
        // The greeting is set after the activity is open, so sharing must read it when the tap
        // happens.
        Config.getConfig(app).setShare_greetings("新年好！");
        main.findViewById(R.id.layout_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("新年好！北京 "));
        // The sent text must equal getShareText for the current city, called with the last
        // argument 1.
        assertEquals(ShareSettingActivity.getShareText(app, "新年好！", Config.getConfig(app).getWeatherData(), 1), text);
    }

    @Test
    public void cityWithoutDataUpdatesAndShowsFailureWithNoDataToast() throws Exception {
        MainActivity main = open("拉萨", false);
        // A city without data starts an update at once. Running the services turns the status to
        // failed and shows the no-data toast.
        assertEquals("正在更新…", text(main, R.id.textView2));
        StandIn.runStartedServices();
        assertEquals("更新失败", text(main, R.id.textView2));
        assertEquals("暂无该城市的天气数据", ShadowToast.getTextOfLatestToast());
        // Sharing without data is refused with a toast instead of opening a chooser.
        main.findViewById(R.id.layout_share).performClick();
        assertEquals("暂无天气数据，无法分享", ShadowToast.getTextOfLatestToast());
    }
}
