/*
 * Downloads an update APK on a background thread while held in the foreground, then opens the
 * package installer. A START_UPDATE_ACTION intent carries the URL as its data plus the version
 * code and app name extras. startUpdate records these, shows the notification and starts run on a
 * new thread. run writes to <appName>.<versionCode> under the app's external root, resumes from
 * that file's current length with an HTTP Range request, and renames it with an .apk suffix once
 * complete. CANCEL_UPDATE_ACTION clears isRunning, which the download loop checks after each
 * chunk.
 */
package com.dravinex.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import com.dravinex.util.log.Log;
import com.dravinex.weather.App;
import com.dravinex.weather.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads an update APK in the foreground, resuming a partially downloaded file,
 * and starts its installation when complete.
 */
public class UpdateService extends Service implements Runnable {
    public static final String START_UPDATE_ACTION = "com.dravinex.update.start";

    public static final String EXTRA_VERSION_CODE = "version_code";

    public static final String EXTRA_APP_NAME = "app_name";

    public static final String CANCEL_UPDATE_ACTION = "com.dravinex.update.cancel";

    private static final String TAG = "UpdateService";

    /**
     * The notification's pending intent starts the service with this action. onStart matches
     * neither branch for it, so tapping the notification changes nothing.
     */
    public static final String DUMMY_UPDATE_ACTION = "com.dravinex.update.dummy";

    /**
     * One id for every startForeground call, so each progress update replaces the same
     * notification.
     */
    private static final int NF_ID = 1;

    /**
     * Set to the most recently started instance on each onStart.
     */
    public static UpdateService self;

    /**
     * Written on the main thread by cancelUpdate and read on the download thread, hence volatile.
     */
    private volatile boolean isRunning;

    private Thread downloadThread;

    private URL url;

    private String versionCode;

    private String appName;

    private Handler handler;

    /**
     * Last percentage shown. run resets it to -1 so the first computed percentage always differs
     * and is displayed.
     */
    private int progress;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.v(TAG, "onStart: " + intent);
        self = this;
        // A null intent, as on a service restart, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (START_UPDATE_ACTION.equals(action)) {
                startUpdate(intent);
            } else if (CANCEL_UPDATE_ACTION.equals(action)) {
                cancelUpdate(intent);
            }

        }
    }

    private void cancelUpdate(Intent intent) {
        isRunning = false;
    }

    private void startUpdate(Intent intent) {
        Uri uri = intent.getData();
        versionCode = intent.getStringExtra(EXTRA_VERSION_CODE);
        appName = intent.getStringExtra(EXTRA_APP_NAME);
        // Both the data URI and the version code are required. Without them nothing starts and no
        // notification is shown.
        if (uri != null && versionCode != null) {
            try {
                // Bound to the main looper so the download thread can post toasts onto the UI
                // thread.
                handler = new Handler(Looper.getMainLooper());
                url = new URL(uri.toString());
                downloadThread = new Thread(this);
                isRunning = true;
                // Enters the foreground with an empty content text before the download thread
                // begins.
                beforeRun(null);
                downloadThread.start();
            } catch (MalformedURLException e) {
                Log.e(TAG, "Invalid url.", e);
            }
        } else {
            Log.v(TAG, "uri or version code not set.");
        }
    }

    /**
     * Returns null if the package lookup fails; callers then fall back to the package name and
     * icon 0.
     */
    private ApplicationInfo getAppInfo() {
        PackageManager packageManager = getPackageManager();
        ApplicationInfo appInfo = null;
        String packageName;
        try {
            packageName = getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appInfo = packageInfo.applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can not find this application, really strange.", e);
        }
        return appInfo;
    }

    /**
     * Shows or updates the foreground notification.
     */
    private void beforeRun(CharSequence contentText) {
        ApplicationInfo appInfo = getAppInfo();

        String title;
        if (appInfo == null) {
            title = getPackageName();
        } else {
            title = getString(appInfo.labelRes);
        }

        Notification notification = new Notification(appInfo == null ? 0 : appInfo.icon, title,
                System.currentTimeMillis());
        Intent intent = new Intent(this, getClass());
        intent.setAction(DUMMY_UPDATE_ACTION);
        PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
        notification.setLatestEventInfo(this, title, contentText, pi);
        // Calling startForeground again with the same id refreshes the notification already shown.
        startForeground(NF_ID, notification);
    }

    private void afterRun() {
        isRunning = false;
        // Removes the notification. The service itself is not stopped here.
        stopForeground(true);
    }

    @Override
    public void run() {
        progress = -1;
        if (url != null) {
            File root = App.getApp().getExternalRoot();
            if (root != null) {
                // E.g. app name Weather and version code 12 give Weather.12.apk; the partial
                // download is Weather.12 without the suffix.
                File checkExisted = new File(root, appName + "." + versionCode + ".apk");
                if (checkExisted.exists()) { // apk is ready
                    // progress(1, 1) computes 100 and shows 100%.
                    progress(1, 1); // 100%
                    // install now
                    install(checkExisted);
                } else {
                    try {
                        File tempFile = new File(root, appName + "." + versionCode);
                        // Mode "rw" creates the file if it is missing. If the file cannot be
                        // opened, FileNotFoundException is thrown and caught at the outer level.
                        RandomAccessFile tempRandomFile = new RandomAccessFile(tempFile, "rw");
                        try {
                            // Resuming: e.g. 300000 bytes already on disk makes writing continue
                            // at that offset and requests "bytes=300000-".
                            int receivedLength = (int) tempRandomFile.length();
                            tempRandomFile.seek(receivedLength);
                            HttpURLConnection http = (HttpURLConnection) url.openConnection();
                            http.setRequestProperty("range", "bytes=" + receivedLength + "-");
                            http.setConnectTimeout(30000);
                            http.getHeaderFields(); // sends the request and reads the response headers
                            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) { // range ignored: the whole file comes again
                                receivedLength = 0;
                                tempRandomFile.setLength(0);
                            }
                            // For a 206 partial response this is the length of the remaining part
                            // only. It is -1 when the server sends no length.
                            int contentLength = http.getContentLength();
                            if (!App.getApp().isExternalStorageEnough(contentLength)) {
                                // RemoteException serves only as a signal for too little storage
                                // and is caught below.
                                throw new RemoteException();
                            }
                            // E.g. 300000 bytes resumed plus a 700000-byte response gives 1000000.
                            // When the length is unknown the total stays -1 and no percentage is
                            // shown.
                            int totalLength = contentLength == -1 ? -1 : contentLength + receivedLength;
                            InputStream in = http.getInputStream();
                            int length;

                            byte[] buf = new byte[8192];
                            boolean complete = true;
                            while (-1 != (length = in.read(buf))) {
                                receivedLength += length;
                                tempRandomFile.write(buf, 0, length);
                                progress(receivedLength, totalLength);
                                // Cancelling stops after the current chunk and leaves the partial
                                // file in place, so the next start resumes from it.
                                if (!isRunning) {
                                    complete = false;
                                    break;
                                }
                            }
                            in.close();
                            tempRandomFile.close();
                            http.disconnect();
                            if (complete) {
                                // With an unknown total, any completed stream counts as the whole
                                // file.
                                if (totalLength == -1 || totalLength == receivedLength) {
                                    File file = new File(tempFile.getAbsolutePath() + ".apk");
                                    tempFile.renameTo(file);
                                    install(file);
                                } else {
                                    Log.e(TAG, "Received data length conflicts with Content-Length header.");
                                }
                            }
                        } catch (IOException e) {
                            // The partial file stays on disk for a later resume.
                            Log.v(TAG, "Network error.", e);
                            afterRun();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(App.getApp().getApplicationContext(),
                                            R.string.check_update_network_error, Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (RemoteException e) {
                            // 空间不足
                            Log.v(TAG, "ExternalStorage not enough!");
                            afterRun();
                            isRunning = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(App.getApp().getApplicationContext(),
                                            R.string.error_sdcard_overflow, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (FileNotFoundException e) {
                        Log.w(TAG, "Open file error.", e);
                    }
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getApp().getApplicationContext(), R.string.error_no_sdcard,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        // Reached on every path, including after the caught errors, so the foreground notification
        // is always removed when the thread ends.
        afterRun();
        isRunning = false;
    }

    /**
     * Updates the notification when the download percentage changes.
     */
    private void progress(int receivedLength, int totalLength) {
        String progressMsg = null;
        if (totalLength != -1) {
            // The multiplication is done in long so that large byte counts times 100 cannot
            // overflow an int. E.g. 500000 of 1000000 gives 50. The notification is rebuilt only
            // when the whole percentage changes, at most 101 times per download.
            int newProgress = (int) (receivedLength * 100L / totalLength);
            if (progress != newProgress) {
                progress = newProgress;
                progressMsg = progress + "%";
            }
        }
        if (progressMsg != null) {
            // Looks up the update_downloading string by name in this package at run time, then
            // formats it with the percentage text such as "50%".
            int dlResId = getResources().getIdentifier(getPackageName() + ":string/" + "update_downloading", null, null);
            String contentText = getString(dlResId, progressMsg);
            beforeRun(contentText);
        }
    }

    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from a service, which has no task of
        // its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(file);
        // The package archive MIME type makes the view intent go to the system package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * True from startUpdate until cancel or afterRun.
     */
    public boolean isRunning() {
        return isRunning;
    }

}
