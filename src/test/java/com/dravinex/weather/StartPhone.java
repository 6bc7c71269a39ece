/*
 * Walks the phone through first start by looping over the activities MainActivity starts for a
 * result: each is built with the recorded intent, driven as the user would, finished, and its
 * result code and intent fed back to MainActivity, which is then restarted. The loop ends when
 * MainActivity asks for nothing further. Then the weather updates that were started are run, a
 * video playback error is raised if the background video shows, and the visible text of the view
 * tree is printed before the screen is drawn to a bitmap and saved.
 */
package com.dravinex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dravinex.weather.activity.CityPickActivity;
import com.dravinex.weather.activity.GuideActivity;
import com.dravinex.weather.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * README's start: the app on a new phone, from the home screen to the main screen. It plays the
 * phone's and the user's part: the guide is swiped to its last page and finished, the city given
 * by -Dcity (default 北京) is typed into the city picker and its first result tapped, the started
 * weather update runs against the stand-in server. Then it prints the texts the main screen shows
 * and saves target/main-screen.png. Run: mvn -q -B test -Dtest=StartPhone [-Dcity=上海]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPhone {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup runs create, start and resume; activities MainActivity starts are recorded, not
        // launched.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        IntentForResult next;
        // Each call removes the request it returns, so a result handled below may record the next
        // one, the guide leading to the city picker.
        while ((next = shadowOf(main.get()).getNextStartedActivityForResult()) != null) {
            // MainActivity goes to the background as it would when another screen covers it.
            main.pause().stop();
            ActivityController<? extends Activity> started;
            // Any target other than the guide is treated as the city picker.
            if (next.intent.getComponent().getClassName().equals(GuideActivity.class.getName())) {
                started = Robolectric.buildActivity(GuideActivity.class, next.intent).setup();
                ViewPager pages = (ViewPager) started.get().findViewById(R.id.guidePages);
                // Page 0 already shows, so swiping starts at page 1 and stops on the last page.
                for (int page = 1; page < pages.getAdapter().getCount(); page++) {
                    StandIn.swipe(pages, page);
                }
                Button finish = (Button) started.get().findViewById(R.id.btnFinish);
                say("引导页：翻到第 " + (pages.getCurrentItem() + 1) + " 页，点击「" + finish.getText() + "」");
                // The finish button must be visible on the last page, else the run fails with a
                // Chinese message.
                if (!finish.isShown()) {
                    throw new AssertionError("引导页：最后一页没有出现完成按钮");
                }
                finish.performClick();
            } else {
                started = Robolectric.buildActivity(CityPickActivity.class, next.intent).setup();
                String city = System.getProperty("city", "北京");
                ((EditText) started.get().findViewById(R.id.city_search_edit)).setText(city);
                // Idling lets the typed text's search run so the result grid fills before it is
                // read.
                shadowOf(Looper.getMainLooper()).idle();
                GridView grid = (GridView) started.get().findViewById(android.R.id.list);
                if (grid.getChildCount() == 0) {
                    throw new AssertionError("城市选择：没有找到 " + city);
                }
                say("城市选择：输入 " + city + "，点击 " + ((TextView) grid.getChildAt(0)).getText());
                // Position 0 with its item id stands in for tapping the first result.
                grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
            }
            started.pause().stop().destroy();
            // The finished activity's result code and intent are handed to MainActivity as the
            // result of the recorded request, then it is restarted and resumed as on returning.
            shadowOf(main.get()).receiveResult(next.intent, shadowOf(started.get()).getResultCode(),
                    shadowOf(started.get()).getResultIntent());
            main.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs the weather update that choosing the city started.
        StandIn.runStartedServices();
        VideoView video = (VideoView) main.get().findViewById(R.id.videoView1);
        if (video.getVisibility() == View.VISIBLE) {
            // Robolectric decodes no video: the phone reports a playback error.
            say("背景视频：Robolectric 无法播放，按播放出错处理");
            // The listener is called with a null player, so it must not use that argument.
            shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.get().getWindow().getDecorView();
        say("主界面：");
        printTexts(root);
        // Sized to the laid-out decor view; native graphics mode makes the drawing produce real
        // pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        say("截图：" + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Skips views not shown or with no part on screen; returning here also skips every child
        // of such a group.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            say("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
