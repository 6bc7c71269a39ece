/*
 * Drives the settings screens through their rows and dialogs and checks each setting three ways:
 * the text on the screen just changed, the summary on the main settings screen after a pause and
 * resume, and the value a freshly built Config reads back. setUp clears the app's singletons,
 * fixes a 24-hour clock and builds the main settings activity. Helpers open a sub-screen from the
 * intent a tap records, pick list items, set time pickers and press dialog buttons, idling the
 * main looper where a tap is posted. Times are minutes after midnight.
 */
package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dravinex.weather.activity.FaqActivity;
import com.dravinex.weather.activity.SettingActivity;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private App app;
    /**
     * Kept as a controller so summary() can pause and resume the screen.
     */
    private ActivityController<SettingActivity> settings;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        // Fixes 24-hour formatting, so times read like 08:30; the time-string test switches it off
        // itself.
        ShadowSettings.set24HourTimeFormat(true);
        app = (App) RuntimeEnvironment.getApplication();
        settings = Robolectric.buildActivity(SettingActivity.class).setup();
    }

    /** Taps a row of the given screen and starts the screen it asks for, as the phone would. */
    private Activity open(Activity from, int row) throws Exception {
        from.findViewById(row).performClick();
        // Robolectric records the started activity instead of launching it; the class is resolved
        // from the intent's component and built with the same intent, so its extras arrive.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps a row that opens a list dialog and picks an item of it. */
    private static AlertDialog choose(Activity a, int row, int item) {
        a.findViewById(row).performClick();
        // The list dialog the row just opened; clickOnItem acts as a tap on the item at that
        // position.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        return dialog;
    }

    private static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set before the positive button so its listener receives the new hour and
        // minute.
        dialog.updateTime(hour, minute);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, the button's effect, posted to the main looper, would not have happened
        // when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The settings summary as it reads when the user comes back to it. */
    private String summary(int id) {
        // Pause then resume puts the settings screen through coming back to it, and its summary
        // text is read after that.
        settings.pause().resume();
        return text(settings.get(), id);
    }

    /** Config as the app builds it after a restart. */
    private Config restarted() throws Exception {
        // Clearing the static Config makes getConfig build a new one, so values come from what was
        // saved, not from the live object.
        StandIn.reset();
        return Config.getConfig(app);
    }

    @Test
    public void autoUpdateWindowAndRateShowAndSurvive() throws Exception {
        Activity a = open(settings.get(), R.id.auto_update);
        a.findViewById(R.id.start_time).performClick();
        // 8:30 is stored as 8 * 60 + 30 = 510, the value checked after the restart.
        pickTime(8, 30);
        // Item 2 reads 2小时 and its index 2 is what Config keeps.
        choose(a, R.id.interval_time, 2);
        assertEquals("08:30", text(a, R.id.start_time_tv));
        assertEquals("2小时", text(a, R.id.interval_time_tv));
        assertEquals("08:30-22:00，每2小时", summary(R.id.auto_update_tv));
        Config c = restarted();
        assertEquals(510, c.getUpdate_time_start());
        assertEquals(2, c.getUpdateIntervalIndex());
        // The labels and TickUpdate.update_interval must have equal length, since one picked index
        // is used for both.
        assertEquals(TickUpdate.update_interval.length, app.getResources().getStringArray(R.array.update_rate).length);
    }

    @Test
    public void updateWayOffHidesRowsAndReadsClosed() throws Exception {
        Activity a = open(settings.get(), R.id.auto_update);
        // Item 1, manual only, stores update_way 1 and hides the window and rate rows.
        choose(a, R.id.update_way, 1);
        assertEquals("仅手动更新", text(a, R.id.update_way_tv));
        for (int row : new int[] {R.id.start_time, R.id.end_time, R.id.interval_time}) {
            assertEquals(View.GONE, a.findViewById(row).getVisibility());
        }
        assertEquals("关闭", summary(R.id.auto_update_tv));
        assertEquals(1, restarted().getUpdate_way());
    }

    @Test
    public void timeStringFollowsThePhonesClock() {
        // 1290 = 21 * 60 + 30; in 12-hour form 750 (12:30) is afternoon and 15 (00:15) shows as
        // 12:15 morning, so hours 0 and 12 both read 12.
        assertEquals("21:30", Config.getTimeString(app, 1290));
        ShadowSettings.set24HourTimeFormat(false);
        assertEquals("下午9:30", Config.getTimeString(app, 1290));
        assertEquals("上午7:05", Config.getTimeString(app, 425));
        assertEquals("下午12:30", Config.getTimeString(app, 750));
        assertEquals("上午12:15", Config.getTimeString(app, 15));
    }

    @Test
    public void lowPowerChoiceSwitchesAgainstTheBatteryLevel() throws Exception {
        // BatteryReceiver.level is static; 25% lies between the thresholds shown for choice 1
        // (30%) and choice 2 (20%), so choice 1 turns low power on and choice 2 off.
        BatteryReceiver.level = 25;
        Config c = Config.getConfig(app);
        choose(settings.get(), R.id.low_pewer, 1);
        assertTrue(c.isLowPower);
        // Read straight away without a resume: the summary is expected to update when the choice
        // is made.
        assertEquals("电量不足30%时省电：停止动画，每5小时更新", text(settings.get(), R.id.low_pewer_tv));
        choose(settings.get(), R.id.low_pewer, 2);
        assertFalse(c.isLowPower);
        assertEquals("电量不足20%时省电：停止动画，每5小时更新", summary(R.id.low_pewer_tv));
        assertEquals(2, restarted().getLowPower());
    }

    @Test
    public void reminderCityTypesAndTimesShowAndSurvive() throws Exception {
        // Added directly, without running updates, so the reminder city list has two entries and
        // item 1 is 上海.
        for (String city : new String[] {"北京", "上海"}) {
            WeatherData wd = new WeatherData();
            wd.city = city;
            wd.relCity = city;
            Config.getConfig(app).addCity(wd);
        }
        Activity a = open(settings.get(), R.id.push_remind);
        choose(a, R.id.remind_city, 1);
        // Tapping the row toggles its switch, here from on to off.
        a.findViewById(R.id.remind_festival).performClick();
        assertFalse(((CheckBox) a.findViewById(R.id.remind_festival_switch)).isChecked());
        assertEquals("关闭", text(a, R.id.remind_festival_tv));
        // Item 0 of a reminder-time list opens a time picker; item 1 turns that time off, saved as
        // -1.
        choose(a, R.id.remind_time1, 0);
        pickTime(7, 30);
        choose(a, R.id.remind_time2, 0);
        pickTime(21, 30);
        assertEquals("开启07:30", text(a, R.id.remind_time1_tv));
        choose(a, R.id.remind_time1, 1);
        assertEquals("关闭", text(a, R.id.remind_time1_tv));
        // The summary leaves out the time that was switched off and lists only the reminder types
        // still on.
        assertEquals("上海：天气,节气 21:30", summary(R.id.push_remind_tv));
        Config c = restarted();
        assertEquals("上海", c.getRemindCity());
        assertFalse(c.isRemind_festival());
        assertEquals(-1, c.getRemind_time1());
        assertEquals(1290, c.getRemind_time2());
    }

    @Test
    public void reminderSummaryClosedWithoutTimeOrType() {
        Config c = Config.getConfig(app);
        c.setRemindCity("北京");
        // With no reminder time set the summary reads closed; it also reads closed below with
        // times set but every type off.
        assertEquals("北京：关闭", summary(R.id.push_remind_tv));
        c.setRemind_time1(450);
        c.setRemind_time2(1290);
        c.setRemind_festival(false);
        assertEquals("北京：天气,节气 07:30,21:30", summary(R.id.push_remind_tv));
        c.setRemind_weather(false);
        c.setRemind_solar_terms(false);
        assertEquals("北京：关闭", summary(R.id.push_remind_tv));
    }

    @Test
    public void animationSwitchesAndWidgetPagesShowAndSurvive() throws Exception {
        Activity a = open(settings.get(), R.id.play_animation);
        a.findViewById(R.id.animation_widget4x2).performClick();
        assertFalse(((CheckBox) a.findViewById(R.id.animation_widget4x2_switch)).isChecked());
        AlertDialog pages = choose(a, R.id.animation_widget4x1, 0);
        // The positive button keeps the picked item and the row text follows it.
        press(pages, AlertDialog.BUTTON_POSITIVE);
        assertEquals("翻到更多预报和PM2.5", text(a, R.id.animation_widget4x1_tv));
        pages = choose(a, R.id.animation_widget4x1, 1);
        // The negative button drops item 1, so the row text stays as before.
        press(pages, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("翻到更多预报和PM2.5", text(a, R.id.animation_widget4x1_tv));
        assertEquals("桌面插件动画关闭，应用内动画开启", summary(R.id.play_animation_tv));
        Config c = restarted();
        assertFalse(c.isWidgetAnimation());
        assertTrue(c.isHint());
        assertTrue(c.isMoreForecast());
    }

    @Test
    public void shareTextWithGreetingsAndTwoDays() throws Exception {
        StandIn.start();
        StandIn.addCity("北京");
        Activity a = open(settings.get(), R.id.share);
        choose(a, R.id.share_days, 1);
        assertEquals("2天", text(a, R.id.share_days_tv));
        a.findViewById(R.id.share_greetings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText et = (EditText) shadowOf(dialog).getView();
        // Tries 150 copies of one character; the field is expected to cap it at 140.
        et.setText(new String(new char[150]).replace('\0', '好'));
        assertEquals(140, et.length());
        et.setText("新年快乐");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("当前：新年快乐", text(a, R.id.share_greetings_tv));

        WeatherData data = Config.getConfig(app).getWeatherData();
        String[] week = app.getResources().getStringArray(R.array.s_week);
        Date at = data.updateDate;
        // The first forecast entry must fall on today, which the expected text's weekdays rely on.
        assertEquals(new Date().getDay(), data.weathers[WeatherData.TODAY].date.getDay());
        // The expected share text is built from the same data: greeting, city, forecast entries 1
        // and 2 with weekday names from s_week, then the update's month, day and zero-padded time.
        assertEquals("新年快乐北京 周" + week[data.weathers[1].date.getDay()] + " 晴转多云 -5~5℃；周"
                + week[data.weathers[2].date.getDay()] + " 多云 -4~6℃；@" + (at.getMonth() + 1) + "月"
                + at.getDate() + "日" + String.format("%02d:%02d", at.getHours(), at.getMinutes()) + "发布",
                text(a, R.id.share_content_tv));
        Config c = restarted();
        assertEquals(2, c.getShare_days());
        assertEquals("新年快乐", c.getShare_greetings());
    }

    @Test
    public void moreOpensFaqWithItsText() throws Exception {
        Activity more = open(settings.get(), R.id.more);
        Activity faq = open(more, R.id.faq);
        assertTrue(faq instanceof FaqActivity);
        // The FAQ content view's first child is the list; the first child of its first row holds
        // the heading.
        ViewGroup list = (ViewGroup) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("常见问题", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
