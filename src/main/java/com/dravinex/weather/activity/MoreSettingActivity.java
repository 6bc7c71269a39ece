/*
 * Presents a settings screen whose rows open the FAQ, the about screen, or an update check.
 * checkUpdate fetches update metadata off the main thread with an AsyncTask and compares it
 * through UpdateMeta.needUpdate. When the user agrees, it calls startUpdate, which passes the
 * download address and version code to UpdateService. The isDialog flag separates an interactive
 * check, which shows progress and every outcome, from a quiet one that only surfaces the
 * new-version prompt. A running UpdateService skips the check entirely.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravinex.util.UpdateMeta;
import com.dravinex.util.UpdateService;
import com.dravinex.util.log.Log;
import com.dravinex.weather.App;
import com.dravinex.weather.R;

public class MoreSettingActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MoreSettingActivity";
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.more_setting );
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.check_update);
        layout.setOnClickListener(this);
        layout = (RelativeLayout)findViewById(R.id.faq);
        layout.setOnClickListener(this);
        layout = (RelativeLayout)findViewById(R.id.about);
        layout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Only logs when meta.url is null; otherwise the URL travels as the intent data and the
     * service is started with START_UPDATE_ACTION.
     */
    static void startUpdate(final Context ctx, UpdateMeta meta){
    	if(meta.url != null){
			Intent intent = new Intent(ctx, UpdateService.class);
			
			intent.setData(Uri.parse(meta.url));
	        intent.putExtra(UpdateService.EXTRA_VERSION_CODE, meta.versionCode);
	        intent.putExtra(UpdateService.EXTRA_APP_NAME, "com.dravinex.weather");
	        intent.setAction(UpdateService.START_UPDATE_ACTION);
	        ctx.startService(intent);
    	}else{
    		Log.v(TAG, "apk file url not properly set.");
    	}
    }
    
    private final static String UPDATE_URL_BASE = "http://update.example/updatesoft.aspx?id=";
    
    /**
     * Static and given the activity as a parameter, so it can run from any activity; that activity
     * supplies the dialogs and strings, and its isFinishing state is checked before prompting.
     */
    public static void checkUpdate(final Activity activity, final boolean isDialog){    
    	// While a download is running, no new check starts; the interactive case only tells the
    	// user, passing an empty argument into the downloading text.
    	if(UpdateService.self != null  &&  UpdateService.self.isRunning()){
    		if(isDialog){
	    		String updateInfo = activity.getString(R.string.update_downloading, "");
	    		Toast.makeText( activity, updateInfo, Toast.LENGTH_SHORT ).show();
    		}
    	}else{
	    	// The dialog is created in both modes but shown only for an interactive check, and
	    	// onPostExecute dismisses it only in that mode.
	    	final ProgressDialog pd = new ProgressDialog( activity );
	    	if(isDialog){
		    	String checkingUpdate = activity.getString( R.string.checking_update );
		    	pd.setMessage( checkingUpdate );
		    	pd.show();
	    	}
	    	final AsyncTask<?,?,?> at = new AsyncTask<String, Integer, UpdateMeta>() { 
	    		
	    		@Override
				protected UpdateMeta doInBackground( String... params ){
	    			// Runs on a worker thread; params[0] is the full query URL built in execute
	    			// below, and a null return is handled as a failed check.
	    			return UpdateMeta.parse( params[0], this );
				}
	            
				@Override
				protected void onPostExecute( final UpdateMeta result ){
					
					if( isDialog ){
					    pd.dismiss(); // 关闭ProgressDialog
					}
	                if( result != null ){
	                	if( result.needUpdate( activity )){
	                		// If the activity is finishing when the result arrives, no dialog is
	                		// built, since it would need a live activity window.
	                		if( activity.isFinishing()){
	                			Log.e(TAG, "activity is finish");
	                			
	                			return;
	                		}
	                		String updateTitle = activity.getString( R.string.new_version_availabe, result.versionName );
	                		// Literal backslash-n pairs in the features text become real line
	                		// breaks, so each feature shows on its own line.
	                		String features = activity.getString( R.string.new_version_features, 
	                				result.features.replace( "\\n", "\n" ));
	                		AlertDialog.Builder ad = new AlertDialog.Builder( activity );
	                		ad.setTitle( updateTitle );
	                		ad.setMessage( features );
	                		ad.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener(){

								@Override
								public void onClick( DialogInterface dialog, int which ){
									startUpdate(activity, result);
								}
	                		});
	                		ad.setNegativeButton( R.string.no, new DialogInterface.OnClickListener(){

								@Override
								public void onClick( DialogInterface dialog, int which ){}
								
	                		});
	                		AlertDialog aldg = ad.create();
	                		aldg.show();
	                	}else if(isDialog){
		                	String newestVersion = activity.getString( R.string.updated );
		                	Toast.makeText( activity, newestVersion, Toast.LENGTH_SHORT ).show();
	                	}
	                }else{
	                	// A null result is treated as a network problem; only the interactive
	                	// check shows a dialog, whose button opens the system wireless settings
	                	// screen.
	                	if(isDialog){
		                	App.showAlertDialog( activity
		                			, activity.getString( R.string.network_setting )
			                		, activity.getString( R.string.check_update_network_error )
			                		, new DialogInterface.OnClickListener(){
					        	 	 @Override
					        	  	 public void onClick( DialogInterface dialog, int which ) {

					        	   		 Intent intent = new Intent( Intent.ACTION_VIEW );
					        	   		 ComponentName cpn =
					        	   				 new ComponentName( "com.android.settings", "com.android.settings.WirelessSettings" );
					        	   		 intent.setComponent( cpn );
					        	   		 activity.startActivity( intent );
					        	   	 	}
				        		 	});
	                	}
	                }
	            }
	        }.execute( UPDATE_URL_BASE + "com.dravinex.yunmiWeather" );
	    	
	    	// The cancel listener is attached after execute. Cancelling the progress dialog calls
	    	// cancel(true), which interrupts the worker and keeps onPostExecute from running.
	    	if(isDialog){
	            pd.setOnCancelListener( new DialogInterface.OnCancelListener() {
	                
	                @Override
	                public void onCancel( DialogInterface dialog ) {
	                    at.cancel( true );
	                    dialog.dismiss();
	                }
	            } );
	    	}
    	}
    }

    @Override
    public void onClick( View v ) {
        // check_update runs an interactive check and the other two rows choose an activity class;
        // any other id leaves class_ null, so nothing starts.
        int id = v.getId();
        Class<? extends Activity> class_ = null;
        switch( id ){
            case R.id.check_update:
            	checkUpdate(this, true);
                break;
            case R.id.faq:
                class_ = FaqActivity.class;
                break;
            case R.id.about :
            	class_ = AboutActivity.class;
                break;
        }
        if( class_ != null ){
            Intent intent = new Intent(this, class_  );
            startActivity( intent );
        }
    }
}
