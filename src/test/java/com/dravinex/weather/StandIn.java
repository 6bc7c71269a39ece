package com.dravinex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dravinex.stub.StandInServer;
import com.dravinex.util.UpdateService;
import com.dravinex.weather.widget.Widget;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: starts the stand-in server once and points the JVM's proxy at it, resets the app's
 * singletons that Robolectric keeps between tests (for PhoneApp), and plays the phone's part for
 * the services the app starts.
 */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    /**
     * Starts the stand-in server (once) and points http:// at it. The app's singletons are cleared
     * by PhoneApp before each test's App.onCreate.
     */
    public static StandInServer start() throws Exception {
        if (server == null) {
            server = new StandInServer(0, new File("stubs/data"));
        }
        server.useAsProxy();
        return server;
    }

    /**
     * Adds the cities as the city picker does (Config.addCity, which starts their updates) and
     * runs the started updates against the stand-in.
     */
    public static void addCity(String... cities) throws Exception {
        Config config = Config.getConfig(RuntimeEnvironment.getApplication());
        for (String city : cities) {
            WeatherData wd = new WeatherData();
            wd.city = city;
            wd.relCity = city;
            config.addCity(wd);
        }
        runStartedServices();
    }

    /** Clears the static singletons that outlive a test under Robolectric. */
    public static void reset() throws Exception {
        setStatic(Config.class, "config", null);
        setStatic(UpdateHandler.class, "self", null);
        setStatic(TickUpdate.class, "tickUpdate", null);
        setStatic(BatteryReceiver.class, "batteryReceiver", null);
        setStatic(Widget.class, "widgets", new HashMap<Integer, Widget>());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs every service the app has started, as the phone would: IntentServices handle their
     * intent on a worker thread while the main looper runs; then the main looper is idled.
     */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one started service for its intent. */
    public static Service runService(final Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(WidgetService.class.getName())) {
            final IntentService service = Robolectric.buildService(WidgetService.class, intent).create().get();
            final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            final Exception[] failure = new Exception[1];
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        handle.invoke(service, intent);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            });
            worker.start();
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (failure[0] != null) {
                throw failure[0];
            }
            return service;
        }
        if (name.equals(UpdateService.class.getName())) {
            return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
        }
        throw new IllegalArgumentException("No phone part for " + name);
    }

    /**
     * Turns a pager to a page as a swipe ends: it scrolls there over the following second of
     * frames, each of which draws the screen (where the pager moves on), then it comes to rest.
     */
    public static void swipe(ViewPager pager, int page) {
        pager.setCurrentItem(page);
        View screen = pager.getRootView();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            screen.draw(frame);
        }
    }
}
