/*
 * Installs itself as the process-wide handler for uncaught exceptions: on a crash it writes a full
 * logcat dump and the stack trace to a timestamped file in a package-named folder on external
 * storage, then passes the exception to the handler it replaced. onCreate reads the device ID and
 * registers the tick and battery receivers, which onTerminate unregisters. startLocate builds and
 * starts a Baidu location client on the main thread, with a listener that wraps the caller's
 * object, and stopLocate stops that client. Static dialog helpers and version and storage queries
 * round it out.
 */
package com.dravinex.weather;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationClient;
import com.dravinex.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class App extends Application implements Thread.UncaughtExceptionHandler{

    private static final String TAG = "quicktalk.App";

    private Thread.UncaughtExceptionHandler originalHandler;

    /**
     * Set in the constructor, so getApp returns the instance the framework created; it is null
     * until then.
     */
    private static App app;

    public static App getApp(){
        return app;
    }

    public App(){
        app = this;
    }


    /**
     * Returns the external storage directory plus a child folder named after the package, creating
     * that folder if needed. Returns null when the storage directory is null or mkdir fails; mkdir
     * creates only the last level of the path.
     */
    public File getExternalRoot() {
        File retVal = Environment.getExternalStorageDirectory();
        if (retVal != null) {
            retVal = new File(retVal, getPackageName());
            if (retVal.exists() || retVal.mkdir()) {
                ; // OK
            } else {
                retVal = null; // Fail
            }
        }
        return retVal;
    }
    /**
     * Filled once in onCreate from TelephonyManager and read statically elsewhere.
     */
    public static String deviceID;

    public void onCreate() {
        super.onCreate();
        // The previous default handler is saved before this one replaces it, so uncaughtException
        // can chain to it rather than swallow crashes.
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        deviceID=tm.getDeviceId();
        // Both receivers are static singletons, and onTerminate undoes these registrations.
        TickUpdate.register(App.this);
        BatteryReceiver.register(App.this);

    }

    private static final boolean DEBUG = true;
    public LocationClient mLocationClient;
    public Location lastLocation;
    /**
     * The setup is posted to the main looper, so the client is built and started on the main
     * thread whichever thread calls this. Each call replaces mLocationClient with a new client,
     * and stopLocate stops only the latest one.
     */
    public void startLocate(final Object object){ 
    	Handler handler = new Handler(Looper.getMainLooper());
    	handler.post(new Runnable() {
			public void run() {
				mLocationClient = new LocationClient(App.this);;
				Locate.BaiduListener lisener = new Locate.BaiduListener(object);
		    	mLocationClient.addLocationChangedlistener(lisener);
		    	mLocationClient.addRecerveListener(lisener);
		    	mLocationClient.setCoorType("bd09ll");
		        mLocationClient.setProdName(getPackageName());
		        mLocationClient.setServiceMode(LocServiceMode.Background);
		        // 600000 ms asks for one location fix every ten minutes.
		        mLocationClient.setTimeSpan(600000);
		        // GPS use follows the user's config setting each time locating starts.
		        if(!Config.getConfig(App.this).isUseGps()){
		    		mLocationClient.closeGPS();
		    	}else {
		    		mLocationClient.openGPS();
				}
		        mLocationClient.setAddrType("&addr=city|detail");
		        mLocationClient.start();
			}
		});
    }
    
    public void stopLocate(){
    	mLocationClient.stop();
    }

    public void onTerminate(){
    	TickUpdate.unregister(App.this);
    	BatteryReceiver.unregister(App.this);
    	super.onTerminate();
    }

    /**
     * title and msg are string resource IDs, and 0 means leave that part out. The dialog is
     * already showing when it is returned, so the caller keeps it in order to dismiss it.
     */
    public static ProgressDialog showProgress(Context context, 
            int title, int msg, DialogInterface.OnCancelListener listener) {
        ProgressDialog retVal = new ProgressDialog(context);
        retVal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (title != 0) {
            retVal.setTitle(title);
        }
        if (msg != 0) {
            retVal.setMessage(context.getString(msg));
        }
        if (listener != null) {
            retVal.setOnCancelListener(listener);
        }
        
        retVal.show();
        return retVal;
    }
    
    /**
     * A null title or message is left out. Only the "yes" button gets the listener; "no" just
     * closes the dialog.
     */
    public static void showAlertDialog(Context context, 
            String title, String msg, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (msg != null) {
            builder.setMessage(msg);
        }
        
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, null);
        
        AlertDialog dlg = builder.create();
        dlg.show();
    }
    
    // Saves the logcat dump and stack trace to a crash file, then passes the exception on
    public void uncaughtException(Thread thread, Throwable ex) {
        // The file name is "crash " plus a timestamp with dots in place of colons. Millisecond
        // precision keeps two crashes in the same second from sharing a file.
        try{
            File fold = getExternalRoot();
            SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS");
            String fileName = "crash " + sdf.format(new Date());
            File file = new File(fold, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            PrintWriter ps = new PrintWriter(fos);
            logcat(ps);
            ex.printStackTrace(ps);
            ps.close();
        } catch (Exception e){
            Log.e(App.class.getName(), "Can not save exception.", e);
        } finally {
            // This runs whether or not the file was saved. With no previous handler the crash is
            // logged and the process exits with status 1.
            if (this.originalHandler != null) {
                this.originalHandler.uncaughtException(thread, ex);
            } else {
                Log.e(getPackageName(), 
                        "Thread " + thread.getName() + " exit with uncaught exception.",
                        ex);
                System.exit(1);
            }
        }
    }

    /**
     * Runs "logcat -d -v long *:V", which dumps the whole buffer at verbose level for every tag
     * and then exits, and copies each line to the writer. An IOException is only logged, so the
     * caller still writes the stack trace afterwards.
     */
    private void logcat(PrintWriter ps) {
        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-v");
            commandLine.add("long");
            commandLine.add("*:V");
            Process process = Runtime.getRuntime().exec(
                    commandLine.toArray(new String[commandLine.size()]));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String lineSeparator = System.getProperty("line.separator");
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                ps.append(line).append(lineSeparator);
            }
            bufferedReader.close();
        } catch (IOException e) {
            Log.e(TAG, "Dump log failed", e);
        }
    }
    /**
     * Builds versionName + "/" + versionCode followed by the fixed revision marker. If the package
     * lookup fails, only the marker is returned.
     */
    public String getVersion() {
        String retVal = "$Revision: df3d962eabe7 $";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            retVal = pi.versionName + "/" + pi.versionCode + retVal;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Can not find this application, really strange.", ex);
        }
        return retVal;
    }
    
    /**
     * Returns true only when storage is mounted and free space is strictly greater than desSize
     * bytes. The product is taken as a long because, for example, 1,000,000 blocks × 4096 bytes =
     * 4,096,000,000, which would overflow an int.
     */
    public boolean isExternalStorageEnough(int desSize){
        boolean retval = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File root = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(root.getPath());
            int bSize = sf.getBlockSize();//每个分区块字节数
            int bAvaliableCount = sf.getAvailableBlocks();//可用分区块个数
            if(desSize < (long)bAvaliableCount * bSize){
                retval = true;
            } else {
                retval = false;
            }
        }
        return retval;
    }
    /**
     * Returns 0 when the package cannot be found.
     */
    public int getVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
