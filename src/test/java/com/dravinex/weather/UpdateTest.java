/*
 * Tests the app's update check and APK download under Robolectric, with the SD card played by a
 * temporary folder that setUp reports as mounted and gives free space. A check is started by a
 * click on the settings screen. Its progress dialog must close before the answer is read. A
 * started UpdateService is run until its download thread ends. Each download test then checks the
 * next started activity: it must be an install intent whose file matches the served APK byte for
 * byte.
 */
package com.dravinex.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.dravinex.util.UpdateService;
import com.dravinex.weather.activity.MoreSettingActivity;
import com.dravinex.weather.activity.ToolsActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The release URL the check offers. The file served for it sits under apkDir at
     * update.example/download/yunmiWeather_2.2.0.apk, the URL's host and path.
     */
    private static final String APK_URL = "http://update.example/download/yunmiWeather_2.2.0.apk";

    /**
     * setUp points external storage at this folder, so downloads land under its root in a folder
     * named after the package and are gone after each test.
     */
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();
    private Application app;
    /**
     * Folder of the APK files the downloads are compared against, laid out as host/path.
     */
    private File apkDir;

    @Before
    public void setUp() throws Exception {
        apkDir = new File(StandIn.start().getDataDir(), "apk");
        app = RuntimeEnvironment.getApplication();
        // Drops any UpdateService instance left in the static field by an earlier test.
        UpdateService.self = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        // Total, free and available blocks are all 1000, the space the download tests run with;
        // tooLittleSpaceStopsTheDownload registers 0 free instead.
        ShadowStatFs.registerStats(sdcard.getRoot(), 1000, 1000, 1000);
    }

    /** Idles the main looper until the dialog is gone (the app's AsyncTask has answered). */
    static void waitDismissed(Dialog dialog) throws InterruptedException {
        // Waits at most 1000 rounds of 10 ms, about ten seconds. The sleep gives the background
        // task time, and the idle runs what it posted to the main thread, which is what dismisses
        // the dialog.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no answer", dialog.isShowing());
    }

    private Dialog checkUpdate() {
        MoreSettingActivity activity = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
        activity.findViewById(R.id.check_update).performClick();
        Dialog pd = ShadowDialog.getLatestDialog();
        // The click must first show the progress dialog; returning it lets the caller wait for its
        // dismissal.
        assertEquals("正在检查更新…", shadowOf((ProgressDialog) pd).getMessage().toString());
        return pd;
    }

    /** Runs a started UpdateService until its download thread ends, as the phone would. */
    private void download(Intent intent) throws Exception {
        // The download runs on a separate thread held in the service's downloadThread field, read
        // here by reflection so the test can join it.
        Service service = StandIn.runService(intent);
        Field thread = UpdateService.class.getDeclaredField("downloadThread");
        thread.setAccessible(true);
        ((Thread) thread.get(service)).join(10000);
        // After the join the service must report it stopped; idling then runs what the thread
        // posted to the main thread, such as the toast or the install intent.
        assertFalse("download still running", ((UpdateService) service).isRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the update dialog's yes sends (checked in newerReleaseIsOfferedAndYesStartsTheDownload). */
    private Intent startUpdate() {
        // Version code "13" and the weather package name match the partial file name,
        // com.dravinex.weather.13, that partialDownload leaves.
        return new Intent(UpdateService.START_UPDATE_ACTION, Uri.parse(APK_URL), app, UpdateService.class)
                .putExtra("version_code", "13").putExtra("app_name", "com.dravinex.weather");
    }

    private void assertInstalls(File apk, File served) throws Exception {
        // A finished download must start a view intent for the saved file as a package archive.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        // Comparing bytes proves the whole file arrived, not just a file of that name.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void newerReleaseIsOfferedAndYesStartsTheDownload() throws Exception {
        waitDismissed(checkUpdate());
        // Once the check's dialog is gone, the latest alert is the offer, titled with the release
        // version and listing its changes.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.2.0", shadowOf(offer).getTitle().toString());
        assertEquals("更新内容：\n新增空气质量详情页\n修复桌面小部件不刷新的问题", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started service carries the action, the APK URL as its data and the version code.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.START_UPDATE_ACTION, start.getAction());
        assertEquals(APK_URL, start.getDataString());
        assertEquals("13", start.getStringExtra(UpdateService.EXTRA_VERSION_CODE));
    }

    @Test
    public void noNewerReleaseToastsUpdatedAndNoAnswerOffersNetworkSettings() throws Exception {
        // Installed version 13 equals the offered version_code 13, so the check finds nothing
        // newer and only shows a toast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 13;
        waitDismissed(checkUpdate());
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // Binding port 0 gets a free port; closing it leaves a port that nothing listens on.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Pointing the HTTP proxy port there makes the second check's request fail, which must end
        // in the network-settings dialog rather than a toast.
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        waitDismissed(checkUpdate());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络设置", shadowOf(dialog).getTitle().toString());
        assertEquals("网络连接失败，请检查网络设置", shadowOf(dialog).getMessage().toString());
        // The positive button opens the system wireless settings screen, checked by class name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.settings.WirelessSettings",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Leaves the served APK's first 50 bytes as an unfinished download; returns its folder. */
    private File partialDownload(File served) throws Exception {
        // Downloads go to <SD card>/<package name>; an unfinished file is named <package>.<version
        // code>, without the .apk suffix.
        File root = new File(sdcard.getRoot(), app.getPackageName());
        root.mkdir();
        // Only the first 50 bytes of the served file, so the rest is still to fetch.
        Files.write(new File(root, "com.dravinex.weather.13").toPath(), Arrays.copyOf(Files.readAllBytes(served.toPath()), 50));
        return root;
    }

    @Test
    public void downloadResumesPartialFileAndStartsInstaller() throws Exception {
        // The file served for APK_URL, found under apkDir by the URL's host and path.
        File served = new File(apkDir, "update.example/download/yunmiWeather_2.2.0.apk");
        File root = partialDownload(served);

        download(startUpdate());
        // Once complete, the partial name is gone and the file exists only under its .apk name.
        assertFalse(new File(root, "com.dravinex.weather.13").exists());
        assertInstalls(new File(root, "com.dravinex.weather.13.apk"), served);
    }

    @Test
    public void partialFileStartsOverWhenTheServerIgnoresTheRange() throws Exception {
        File served = new File(apkDir, "update.example/download/yunmiWeather_2.2.0.apk");
        final byte[] data = Files.readAllBytes(served.toPath());
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Answers every request with 200 and the whole file, whatever Range header it
                // carries. The result can only match if the service drops its 50 saved bytes
                // instead of appending to them.
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
                exchange.close();
            }
        });
        whole.start();
        // Sends the service's HTTP traffic to this server through the proxy port property.
        System.setProperty("http.proxyPort", String.valueOf(whole.getAddress().getPort()));
        File root = partialDownload(served);

        download(startUpdate());
        // Stopped only after the join, when the download is over; 0 means no grace period.
        whole.stop(0);
        assertInstalls(new File(root, "com.dravinex.weather.13.apk"), served);
    }

    @Test
    public void tooLittleSpaceStopsTheDownload() throws Exception {
        // Zero free and zero available blocks make the space check refuse the download.
        ShadowStatFs.registerStats(sdcard.getRoot(), 1000, 0, 0);
        download(startUpdate());
        assertEquals("SD卡空间不足，无法下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void toolsDownloadsTheCalendarWhenMissingAndLaunchesItWhenInstalled() throws Exception {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        GridView grid = (GridView) tools.findViewById(R.id.gridView1);
        // Idling lets the grid lay out its cells before child 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("万年历", ((TextView) grid.getChildAt(0).findViewById(R.id.tool_text)).getText().toString());
        // With the calendar package not installed, a click asks whether to download it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该工具尚未安装，是否下载安装？", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The yes button's service intent is run as a download, saved as <package>.1.0.0.0.apk in
        // the SD card's app folder.
        download(shadowOf(app).getNextStartedService());
        assertInstalls(new File(sdcard.getRoot(), app.getPackageName() + "/com.dravinex.perpetualcalendar.1.0.0.0.apk"),
                new File(apkDir, "tools.example/manager/upload/PerpetualCalendar_V1.0.0.0.apk"));

        PackageInfo calendar = new PackageInfo();
        calendar.packageName = "com.dravinex.perpetualcalendar";
        // Once the package is registered with the shadow package manager, the same click launches
        // the calendar's activity instead of asking.
        shadowOf(app.getPackageManager()).installPackage(calendar);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("com.dravinex.perpetualcalendar.PerpetualCalendarActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
