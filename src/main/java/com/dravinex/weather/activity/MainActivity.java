/*
 * Runs the main weather screen, with one swipeable page per city in the config's data list. Each
 * page shows a detail area for the selected day, a shared four-day strip and a background video or
 * image. onResume picks a path: the guide screen when the stored version code differs from the
 * app's, the city picker when there are no cities, or a rebuild of every page. UpdateHandler
 * reports finished updates through update() with a city index, and only the visible page is
 * redrawn. The drawing methods read the shared fields weatherData, currView and mDateIndex, so
 * showCity or initEachView must set them before drawing.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravinex.util.log.Log;
import com.dravinex.weather.App;
import com.dravinex.weather.Config;
import com.dravinex.weather.LauarUtil;
import com.dravinex.weather.R;
import com.dravinex.weather.UpdateHandler;
import com.dravinex.weather.WeatherData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the click, touch and observer listener for its own views, so every callback lands in
 * this one object and shares its fields.
 */
public class MainActivity extends Activity implements View.OnClickListener, Observer, View.OnTouchListener {
    static final String M_TAG = "MainActivity";
    TextView cityTV;
    private Animation aniOut, aniIn;
    private WeatherData weatherData;
    private Config config;
    
    ArrayList<WeatherData> weatherDatas;
    private Animation loadingAnimation;
    static final int REQUEST_GUIDE = 0; 
    static final int REQUEST_PICK_CITY= 1;
    /**
     * Index into weatherData.weathers of the selected day; 1 is today, and bottom slots 1..4 map
     * to weathers[1..4], so weathers[0] is never drawn here.
     */
    private int mDateIndex = 1;
    /**
     * Tracks whether the bottom menu frame is visible; onTouch flips it on each tap.
     */
    private boolean mMenuShowed = true;
    /**
     * Starts true, so the first onMenuPushed call runs the hide branch before any show.
     */
    private boolean mSideMenuShowed = true;
    private int mGuidedVersion = 0;
    
    /** Weather icon resources*/    
    int[] weatherIcons = new int[] {
    		R.drawable.icon_sunny_day,          	 // SUNNY_DAY
    		R.drawable.icon_sunny_night, 			 // SUNNY_NIGHT
    		R.drawable.icon_cloudy_day,	 	 		 // CLOUDY_DAY
    		R.drawable.icon_cloudy_night,	         // CLOUDY_NIGHT
    		R.drawable.icon_rainy_light,        	 // RAINY_LIGHT
    		R.drawable.icon_rainy_heavy, 		 	 // RAINY_HEAVY
    		R.drawable.icon_rainy_thunder, 		 	 // RAINY_THUNDER
    		R.drawable.icon_snowy,      	 		 // SNOWY
    		R.drawable.icon_fog,  	  		 		 // FOG
    		R.drawable.icon_dust, 		 		 	 // DUST
    		R.drawable.icon_overcast_day,		 	 // OVERCAST_DAY
    		R.drawable.icon_overcast_night,         // OVERCAST_NIGHT
    };    
    
    /** Weather animation resources*/    
    int[] weatherAniID = new int[] {
    		R.raw.sunny,          	 // SUNNY_DAY
    		R.raw.sunny, 			 // SUNNY_NIGHT
    		R.raw.cloudy,	 	 	 // CLOUDY_DAY
    		R.raw.cloudy,	         // CLOUDY_NIGHT
    		R.raw.rainy,        	 // RAINY_LIGHT
    		R.raw.rainy,         	 // RAINY_HEAVY
    		R.raw.rainy_thunder, 	 // RAINY_THUNDER
    		R.raw.snowy,      	 	 // SNOWY
    		R.raw.fog,  	  		 // FOG
    		R.raw.sandstorm, 		 // DUST
    		R.raw.overcast,		 	 // OVERCAST_DAY
    		R.raw.overcast,         // OVERCAST_NIGHT
    };
    
    /** Weather background resources*/
    int[] weatherBGID = new int[] { 
    		R.drawable.sunny_bg,          	 // SUNNY_DAY
    		R.drawable.sunny_night_bg, 		 // SUNNY_NIGHT
    		R.drawable.cloudy_bg,	 	 	 // CLOUDY_DAY
    		R.drawable.cloudy_night_bg,	     // CLOUDY_NIGHT
    		R.drawable.rainy_bg,         	 // RAINY_LIGHT
    		R.drawable.rainy_bg,         	 // RAINY_HEAVY
    		R.drawable.rainy_thunder_bg, 	 // RAINY_THUNDER
    		R.drawable.snowy_bg,      	 	 // SNOWY
    		R.drawable.snowy_bg,  	  		 // FOG
    		R.drawable.snowy_bg, 			 // DUST
    		R.drawable.overcast_bg,		 	 // OVERCAST_DAY
    		R.drawable.overcast_bg,          // OVERCAST_NIGHT
    };    
    
	/**
	 * Digit images 0 to 9, indexed by digit value when setDetailInfo draws the temperature.
	 */
	int[] weatherTempID = {R.drawable.t0, R.drawable.t1, R.drawable.t2, R.drawable.t3, R.drawable.t4,
			R.drawable.t5, R.drawable.t6, R.drawable.t7, R.drawable.t8, R.drawable.t9,};
	
	/**0:todayWeek 1:todayImg 2:todayWeather 3:todayTem 4:todayBG  */ 
	int[][] BottomID = {{R.id.todayWeek, R.id.todayImg, R.id.todayWeather, R.id.todayTem, R.id.bottomimageBG1},
						{R.id.SecondWeek, R.id.SecondImg, R.id.SecondWeather, R.id.SecondTem, R.id.bottomimageBG2},
						{R.id.thirdWeek, R.id.thirdImg, R.id.thirdWeather, R.id.thirdTem, R.id.bottomimageBG3},
						{R.id.forthWeek, R.id.forthImg, R.id.forthWeather, R.id.forthTem, R.id.bottomimageBG4}
	}; 
	
	private boolean mIsUpdating = false;
	
	/**
	 * pageViews holds one inflated page per city, in the same order as weatherDatas, and the pager
	 * adapter serves these views directly.
	 */
	private ViewPager viewPager=null;
	private ArrayList<View> pageViews=null;
	private int    currentPage = 0;
	/**
	 * Page that showCity last drew; the idle scroll handler compares it with currentPage so a city
	 * is redrawn only when the page really changed.
	 */
	private int lastpage = 0;
	private View currView = null;
	/**
	 * Set when a drag starts; onTouch reads it so that lifting the finger after a swipe is not
	 * treated as a tap.
	 */
	boolean mHasDragged = false;
	boolean ischeckUpdate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		
		config = Config.getConfig(this);
		
		initViewWigdet();
		// Seeds lastpage with the saved city index, so onResume can tell whether the restored page
		// still needs drawing.
		lastpage = config.getCityIndex();
	}
	
	@Override
	protected void onResume() {
		Log.v(M_TAG, "onResume");
		// Paired with deleteObserver in onPause, so update() callbacks arrive only while the
		// screen is resumed.
		UpdateHandler.getSelf(this).addObserver(this);
		// Each return to the screen selects today again.
		mDateIndex = 1;
		
		SharedPreferences pref = this.getSharedPreferences("MyPref",
				MODE_PRIVATE);
		mGuidedVersion = pref.getInt("versionCode", 0);
		currentPage = 0;
		// The stored versionCode defaults to 0, so on a first run this differs from the app's
		// version and the guide opens; onActivityResult closes this screen if the guide does not
		// return RESULT_OK.
		if (mGuidedVersion != App.getApp().getVersionCode()) {
			Intent intentGuide = new Intent(this, GuideActivity.class);
			this.startActivityForResult(intentGuide, REQUEST_GUIDE);
			Log.v(M_TAG, "should enter guide activity");
		} else {
			// Holds the config's own list object, not a copy, so later reads see changes made to
			// that list.
			weatherDatas = this.config.data_list;
			// With no cities the picker opens; if the list is still empty when it returns,
			// onActivityResult finishes this activity.
			if (weatherDatas == null || weatherDatas.size() == 0) {
				Intent intentPick = new Intent(this, CityPickActivity.class);
				this.startActivityForResult(intentPick, REQUEST_PICK_CITY);
				Log.v(M_TAG, "No city, should enter city pick activity");
			} else {
				LayoutInflater inflater=getLayoutInflater();  
				viewPager.setAdapter(new MainPageAdapter());  
	            // Pages are rebuilt on every resume, so the city count can change between visits.
	            pageViews.clear();
	            for (int index = 0; index < weatherDatas.size(); index++) { 
	            	View v = inflater.inflate(R.layout.main_item, null); 
		        	pageViews.add(v);
	            }  
	            // Set after inflation because initEachView and the pager both need the full page
	            // list.
	            currentPage = config.getCityIndex();
	            // Fills the detail area of every page with today's values; it leaves weatherData
	            // and currView pointing at the last city until showCity resets them.
	            initEachView();

	            // A fresh adapter after the rebuild makes the pager read the new count and views
	            // again; the adapter's getItemPosition keeps the default result, so an existing
	            // adapter would keep its old pages.
	            viewPager.setAdapter(new MainPageAdapter());
	            viewPager.setCurrentItem(currentPage); 
				// When the restored page is nonzero and differs from lastpage, drawing is left to
				// the idle branch of MainPageChangeListener, which compares the same two fields.
				if (currentPage == 0 || lastpage == currentPage) {
					showCity(currentPage);
				}
				
				ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// Runs the app update check at most once per calendar day and only with an active
				// network; a missing updateTime reads as 0, which is never today, so the first run
				// with a network always checks.
				if (ni != null && !DateUtils.isToday(pref.getLong("updateTime", 0)) ) {
					Log.v(M_TAG, "checkUpdate");
					MoreSettingActivity.checkUpdate(this, false);
					SharedPreferences.Editor editor = pref.edit();
					// Recorded right after the check starts, whatever the check's outcome, so a
					// failed check is not retried the same day.
					editor.putLong("updateTime", System.currentTimeMillis());
					editor.commit();
				}
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		UpdateHandler.getSelf(this).deleteObserver(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.imageViewLL:
			onMenuPushed();
			break;
		case R.id.layout_share:
			onShare(weatherData);
			break;
		case R.id.linearLayout1:
			intent = new Intent(this, CityManageActivity.class);
			startActivity(intent);							
			break;
		// Each bottom slot passes its weathers index, 1 for today through 4, which also becomes
		// mDateIndex.
		case R.id.bottomToday:
			handleBottomClick(1);
			break;
		case R.id.bottomSecond:
			handleBottomClick(2);
			break;
		case R.id.bottomThird:
			handleBottomClick(3);
			break;
		case R.id.bottomForth:
			handleBottomClick(4);
			break;
		case R.id.imageView5:
	        // Ignores the refresh icon while a request for the visible city is in progress, so
	        // taps do not queue duplicate updates.
	        if (!mIsUpdating) {
	        	updateWeather();
	        }
			break;
		case R.id.sideTrend:
			Intent intentTrend = new Intent(this, TrendActivity.class);
			startActivity(intentTrend);
			break;
		case R.id.sideTools:
			Intent intentTools = new Intent(this, ToolsActivity.class);
			startActivity(intentTools);
			break;			
		case R.id.sideSetting:
			Intent intentSetting = new Intent(this, SettingActivity.class);
			startActivity(intentSetting);
			break;
		case R.id.sideAdvise:
			Intent intentAdvise = new Intent(this, SuggestActivity.class);
			startActivity(intentAdvise);
			break;
		
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {			
		// The hardware menu key toggles the same side menu as the on-screen button, and the event
		// still goes on to the superclass.
		case KeyEvent.KEYCODE_MENU:
	        onMenuPushed();
			break;
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	void initViewWigdet() {
		RelativeLayout r = (RelativeLayout)findViewById(R.id.relativeLayout2);
		r.setOnClickListener(this);
		LinearLayout cityLL = (LinearLayout)findViewById(R.id.linearLayout1);
		cityLL.setOnClickListener(this);
		cityTV = (TextView)findViewById(R.id.textView1);
		
		LinearLayout menuBtn = (LinearLayout)findViewById(R.id.imageViewLL);
		menuBtn.setOnClickListener(this);
        LinearLayout shareLayout=(LinearLayout)findViewById(R.id.layout_share);
        shareLayout.setOnClickListener(this);
		// The bottom menu's hide and show animations are loaded once and reused on every tap in
		// onTouch.
		aniOut = AnimationUtils.loadAnimation(this, R.anim.bottom_disappear);
		aniIn = AnimationUtils.loadAnimation(this, R.anim.bottom_appear);
		
		LinearLayout sideAll = (LinearLayout)findViewById(R.id.sideAll);
		sideAll.setOnClickListener(this);
		LinearLayout sideTrend = (LinearLayout)findViewById(R.id.sideTrend);
		sideTrend.setOnClickListener(this);		
		LinearLayout sideTools = (LinearLayout)findViewById(R.id.sideTools);
		sideTools.setOnClickListener(this);
		LinearLayout sideSetting = (LinearLayout)findViewById(R.id.sideSetting);
		sideSetting.setOnClickListener(this);
		LinearLayout sideAdvise = (LinearLayout)findViewById(R.id.sideAdvise);
		sideAdvise.setOnClickListener(this);
		
		loadingAnimation = AnimationUtils.loadAnimation(MainActivity.this, 
				R.anim.my_custom_pb);
		// A linear interpolator keeps the loading animation at a constant rate, so repeats join
		// without easing.
		LinearInterpolator lir = new LinearInterpolator();
		loadingAnimation.setInterpolator(lir);
		
        //将要分页显示的View装入数组中  
		pageViews = new ArrayList<View>();
		viewPager = (ViewPager)findViewById(R.id.MainItems);
		viewPager.setAdapter(new MainPageAdapter());  
		viewPager.setOnPageChangeListener(new MainPageChangeListener());
		// The touch listener only watches for taps; it lets the pager keep handling swipes.
		viewPager.setOnTouchListener(this);
		
		FrameLayout bottomMenu = (FrameLayout)findViewById(R.id.frameLayout3);
		bottomMenu.setOnClickListener(this);
		
		LinearLayout l1 = (LinearLayout)findViewById(R.id.bottomToday);
		l1.setOnClickListener(this);
		LinearLayout l2 = (LinearLayout)findViewById(R.id.bottomSecond);
		l2.setOnClickListener(this);
		LinearLayout l3 = (LinearLayout)findViewById(R.id.bottomThird);
		l3.setOnClickListener(this);
		LinearLayout l4 = (LinearLayout)findViewById(R.id.bottomForth);
		l4.setOnClickListener(this);
		
		ImageView ivIcon= (ImageView)findViewById(R.id.imageView5);
		ivIcon.setOnClickListener(this);
	}
	
	private void setBackGround() {
		final ImageView bg = (ImageView) findViewById(R.id.imageBG);
		final fullScreenVideoView bgViewVideo = (fullScreenVideoView)findViewById(R.id.videoView1);		
		// Cities without data always get the static no-data image, whatever the animation setting.
		if(weatherData.hasData) {
			// The video is used only when the animation setting is on and low-power mode is off;
			// otherwise the static background for the same weather type is shown.
			if(config.isActivityAnimation() && !config.isLowPower) {
				if(bgViewVideo.getVisibility() != View.VISIBLE) {
					bgViewVideo.setVisibility(View.VISIBLE);
				}
				// Builds an android.resource URI from the raw video chosen by the selected day's
				// weather type.
				bgViewVideo.setVideoURI(Uri.parse("android.resource://com.dravinex.weather/" + weatherAniID[weatherData.weathers[mDateIndex].getType(MainActivity.this)]));
				bgViewVideo.requestFocus();
				// The static image is hidden only once the video is prepared, so something stays
				// on screen while the video loads.
				bgViewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {				
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {								
						bgViewVideo.start();
						bg.setVisibility(View.GONE);
				
					}
				});
				// Restarting on completion loops the video without end.
				bgViewVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {				
						bgViewVideo.start();
						
					}
				});		
				// On a playback error the static background for the same type replaces the video;
				// returning true marks the error handled, so MediaPlayer does not go on to call
				// the completion listener.
				bgViewVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.e(M_TAG, "ViewVideo onError");
						bgViewVideo.setVisibility(View.GONE);
						bg.setBackgroundResource(weatherBGID[weatherData.weathers[mDateIndex].getType(MainActivity.this)]);
						bg.setVisibility(View.VISIBLE);
						return true;
					}
				});
			} else {		
				bgViewVideo.setVisibility(View.GONE);	
				bg.setBackgroundResource(weatherBGID[weatherData.weathers[mDateIndex].getType(MainActivity.this)]);
				bg.setVisibility(View.VISIBLE);
			}		
		}
		else {
			bg.setBackgroundResource(R.drawable.no_data_bg);
			bg.setVisibility(View.VISIBLE);
			bgViewVideo.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Draws into the page held in currView from the shared weatherData, so callers must set both
	 * first; iDateIndex must be a valid index into weathers.
	 */
	void setDetailInfo(int iDateIndex){
		LinearLayout detailInfo = (LinearLayout)currView.findViewById(R.id.detailInfo);
		detailInfo.setVisibility(View.VISIBLE);
		ImageView ivMinus = (ImageView)currView.findViewById(R.id.temMinus);
		ImageView ivTens = (ImageView)currView.findViewById(R.id.temTens);		
		ImageView ivUnit = (ImageView)currView.findViewById(R.id.temUnit);		
		int curTep;
		// Today shows the live temperatureNow; other days show their mean temperature.
		if(1 == iDateIndex){
			curTep = weatherData.temperatureNow;
		}else{
			curTep = weatherData.weathers[iDateIndex].meantemperature;
		}
		if ( curTep < 0) {
			ivMinus.setVisibility(View.VISIBLE);
		} else {
			ivMinus.setVisibility(View.GONE);
		}	
		// The sign is drawn separately and the magnitude as up to two digit images; for -17 the
		// minus shows, the tens image is t1 and the unit image is t7, while for 5 the tens image
		// is hidden and the unit is t5.
		int degree = Math.abs(curTep);
		if ( degree < 10) {
			ivTens.setVisibility(View.GONE);
			ivUnit.setImageResource(weatherTempID[degree]);
		} else {
			ivTens.setVisibility(View.VISIBLE);
			ivTens.setImageResource(weatherTempID[degree / 10]);
			ivUnit.setImageResource(weatherTempID[degree % 10]);

		}		
		TextView tvRange = (TextView)currView.findViewById(R.id.temRange);
		tvRange.setText(weatherData.weathers[iDateIndex].maxTemperature + "°/"
				+ weatherData.weathers[iDateIndex].minTemperature + "°");
		
		TextView tvCurWeather = (TextView)currView.findViewById(R.id.curWeather);
		tvCurWeather.setText(weatherData.weathers[iDateIndex].description);
		
		TextView tvDetailData = (TextView)currView.findViewById(R.id.detailData);
		// java.util.Date counts years from 1900 and months from 0, so both are shifted to calendar
		// values; getDay gives 0 for Sunday and indexes the weeks array.
		int year = weatherData.weathers[iDateIndex].date.getYear() + 1900;
		int month = weatherData.weathers[iDateIndex].date.getMonth() + 1;
		int day = weatherData.weathers[iDateIndex].date.getDate();
		int week = weatherData.weathers[iDateIndex].date.getDay();
		tvDetailData.setText(String.format("%s %02d/%02d", 
				getResources().getStringArray(R.array.weeks)[week], month, day));

		TextView tvDetailLunar = (TextView)currView.findViewById(R.id.detailLunar);
			
		// Only the elements at indices 1, 2 and 6 of the returned array are used: 1 selects the
		// lunar month name, 6 equal to 1 adds the leap prefix, and 2 goes to getchina for the day
		// text.
		long[] lauar = LauarUtil.calElement(year, month, day);		
		String monthStr = getResources().getStringArray(R.array.lunar_month)[(int)lauar[1]];
		if (lauar[6] == 1) {
			monthStr = getString(R.string.leap) + monthStr;
		}		
		tvDetailLunar.setText(getString(R.string.lunar) + monthStr 
				+ LauarUtil.getchina(this, (int)lauar[2]));
		
		TextView tvDetailWind = (TextView)currView.findViewById(R.id.detailWind);
		// Today uses the live windNow; other days use their own wind field; a null or empty value
		// shows the no_persistent_wind string.
		if(iDateIndex == 1) {
			if(weatherData.windNow == null || weatherData.windNow.length() == 0){
				tvDetailWind.setText(R.string.no_persistent_wind);
			} else {
				tvDetailWind.setText(weatherData.windNow);
				}
		} else {
			if( weatherData.weathers[iDateIndex].wind == null || weatherData.weathers[iDateIndex].wind.length() == 0){
				tvDetailWind.setText(R.string.no_persistent_wind);
			} else {
				tvDetailWind.setText(weatherData.weathers[iDateIndex].wind);
			}
		}       
		
		TextView tvDetailHumdity = (TextView)currView.findViewById(R.id.detailHumidity);
		// Humidity and the rays line are hidden, not left blank, when their value is null or
		// empty.
		if( weatherData.weathers[iDateIndex].shidu == null || weatherData.weathers[iDateIndex].shidu.length() == 0){
			tvDetailHumdity.setVisibility(View.GONE);
		}else{
			tvDetailHumdity.setText(getString(R.string.humidity) + weatherData.weathers[iDateIndex].shidu);
			tvDetailHumdity.setVisibility(View.VISIBLE);
		}
		TextView tvDetailUR = (TextView)currView.findViewById(R.id.detailUR);
		if( weatherData.weathers[iDateIndex].rays == null || weatherData.weathers[iDateIndex].rays.length() == 0){
			tvDetailUR.setVisibility(View.GONE);
		}else{
			tvDetailUR.setText(getString(R.string.main_rays) + weatherData.weathers[iDateIndex].rays);
			tvDetailUR.setVisibility(View.VISIBLE);
		}		
	}
	
	private void setFourdaysWeather(){
		// Fills slots 0 to 3 from weathers[1] through weathers[4], so weathers must hold at least
		// five entries.
		for(int i = 1; i <= 4; ++i ) {
			int week = weatherData.weathers[i].date.getDay();			
			TextView tvWeek = (TextView) findViewById(BottomID[i-1][0]);
			tvWeek.setVisibility(View.VISIBLE);
			tvWeek.setText(getResources().getStringArray(R.array.weeks)[week]);
			
			ImageView ivIcon= (ImageView)findViewById(BottomID[i-1][1]);
			ivIcon.setImageResource(weatherIcons[weatherData.weathers[i].getType(this)]);
			
			TextView tvWeather = (TextView) findViewById(BottomID[i-1][2]);
			tvWeather.setVisibility(View.VISIBLE);
			tvWeather.setText(weatherData.weathers[i].getShortDescription());
			
			TextView tvTem = (TextView) findViewById(BottomID[i-1][3]);
			tvTem.setVisibility(View.VISIBLE);
			tvTem.setText(weatherData.weathers[i].maxTemperature + "°/"
					+ weatherData.weathers[i].minTemperature + "°");
		}
		
		// The last-updated line takes hour, minute, month and day in that order, as the
		// last_updated_time format string expects.
		if(weatherData != null && weatherData.updateDate!=null) {		    
    	    Date date = weatherData.updateDate;
    	    String str = String.format(getString(R.string.last_updated_time), 
    	    		date.getHours(), date.getMinutes(), date.getMonth() + 1, date.getDate());    	    
    	    ((TextView)findViewById(R.id.textView2)).setText(str);
	    } else {
	    	((TextView)findViewById(R.id.textView2)).setText(R.string.update_failed);
	    }
	}
	
	/**
	 * Redraws the visible city after a successful update and re-enables the bottom slots that
	 * showCity disables for cities without data.
	 */
	void handleUpdateSucceed() {
		setBackGround();
		setDetailInfo(mDateIndex);
		setFourdaysWeather();
		LinearLayout l1 = (LinearLayout)findViewById(R.id.bottomToday);
		l1.setClickable(true);
		LinearLayout l2 = (LinearLayout)findViewById(R.id.bottomSecond);
		l2.setClickable(true);
		LinearLayout l3 = (LinearLayout)findViewById(R.id.bottomThird);
		l3.setClickable(true);
		LinearLayout l4 = (LinearLayout)findViewById(R.id.bottomForth);
		l4.setClickable(true);
		highlighterCurDay(false);
	}
	
	void handleUpdateFailed() {
		// A city with earlier data keeps its last update time shown; a city with none shows the
		// failure text and its day slots stop responding.
		if (weatherData == null || !weatherData.hasData) {
			((TextView)findViewById(R.id.textView2)).setText(R.string.update_failed);
			LinearLayout l1 = (LinearLayout)findViewById(R.id.bottomToday);
			l1.setClickable(false);
			LinearLayout l2 = (LinearLayout)findViewById(R.id.bottomSecond);
			l2.setClickable(false);
			LinearLayout l3 = (LinearLayout)findViewById(R.id.bottomThird);
			l3.setClickable(false);
			LinearLayout l4 = (LinearLayout)findViewById(R.id.bottomForth);
			l4.setClickable(false);
		} else {
			Date date = weatherData.updateDate;
			String str = String.format(getString(R.string.last_updated_time), 
					date.getHours(), date.getMinutes(), date.getMonth() + 1, 
					date.getDate());
			((TextView)findViewById(R.id.textView2)).setText(str);
		}
		// STATE_NO_DATA gets a short toast; any other failure gets a dialog whose button opens the
		// wireless settings screen through an explicit component name.
		if (weatherData.state == WeatherData.STATE_NO_DATA) {
			Toast.makeText(this, getString(R.string.nodata_yet), Toast.LENGTH_LONG).show();
		} else {
			App.showAlertDialog(this, getString(R.string.network_setting), 
					getString(R.string.failed_check), 
					new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);  
							ComponentName cpn = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
							intent.setComponent(cpn);
							startActivity(intent);							
						}
					});
			Log.v(M_TAG, "update failed, show the dialog!");
		}
	}
	
	
	/**
	 * Hides the detail area of currView without removing its space and blanks all four bottom
	 * slots with the main_na icon.
	 */
	void noDataDraw() {		
		LinearLayout detailInfo = (LinearLayout)currView.findViewById(R.id.detailInfo);
		detailInfo.setVisibility(View.INVISIBLE);		
			
		for(int i = 0; i < 4; ++i ) {
			TextView tvWeek = (TextView) findViewById(BottomID[i][0]);
			tvWeek.setVisibility(View.GONE);			
			ImageView ivIcon= (ImageView)findViewById(BottomID[i][1]);			
			ivIcon.setImageResource(R.drawable.main_na);			
			TextView tvWeather = (TextView) findViewById(BottomID[i][2]);
			tvWeather.setVisibility(View.GONE);			
			TextView tvTem = (TextView) findViewById(BottomID[i][3]);
			tvTem.setVisibility(View.GONE);
		}
	
	}
	
	/**
	 * mIsUpdating stays true until update() receives a result for the current page, or showCity
	 * shows a city that is not updating.
	 */
	private void updateWeather() {
		// The result comes back later through update(), with the index of the city that was
		// refreshed.
		UpdateHandler.getSelf(MainActivity.this).update(weatherData.city);
	    mIsUpdating = true;
	    ((ImageView)findViewById(R.id.imageView5)).startAnimation(loadingAnimation);
	    ((TextView)findViewById(R.id.textView2)).setText(R.string.data_is_updating);	    
	}
	
	
	/**
	 * Hides every slot highlight first, so at most one is ever visible; mDateIndex 1..4 maps to
	 * slots 0..3.
	 */
	private void highlighterCurDay(boolean allInvisible){
		for(int i=0 ; i<4; ++i) {
			((ImageView)findViewById(BottomID[i][4])).setVisibility(View.INVISIBLE);
		}
		// Callers pass true for cities without data, leaving every slot unhighlighted.
		if (!allInvisible) {
			((ImageView)findViewById(BottomID[mDateIndex - 1][4])).setVisibility(View.VISIBLE);
		}
	}
	
	private void handleBottomClick(int index) {
		// Compared before mDateIndex changes, so the video is not reloaded for the same look.
		// Light and heavy rain count as the same because they share the rainy video and background.
		boolean same = isWeatherSameType(weatherData.weathers[mDateIndex]
				.getType(this), weatherData.weathers[index]
				.getType(this));
		// Set before redrawing, because setBackGround and setDetailInfo both read mDateIndex.
		mDateIndex = index;		
		if (!same) {
			setBackGround();
		}
		highlighterCurDay(false);
		setDetailInfo(mDateIndex);
	}
	
	/**
	 * Light and heavy rain count as a match in either order; RAINY_LIGHT with RAINY_HEAVY returns
	 * true, while RAINY_THUNDER with RAINY_LIGHT returns false.
	 */
	private boolean isWeatherSameType(int type1, int type2){
		return (type1 == type2) || (((WeatherData.RAINY_LIGHT == type1) || (WeatherData.RAINY_HEAVY == type1)) && 
				((WeatherData.RAINY_LIGHT == type2) || (WeatherData.RAINY_HEAVY == type2)));
	}
	
	private void setGPSIcon() {
		ImageView gps = (ImageView)findViewById(R.id.imageView3);
		// The location marker appears only when the stored city name equals the localized
		// auto_local string.
		if (MainActivity.this.getString(R.string.auto_local).equals(weatherData.city)) {
			gps.setVisibility(View.VISIBLE);
		} else {
			gps.setVisibility(View.GONE);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		Log.v(M_TAG, "update:" + observable);
		// data is a city index into weatherDatas. Results for cities other than the visible page
		// are ignored.
		int index = (Integer)data;
		if(index == currentPage){
			// Reloads the city from the list so the redraw uses the object UpdateHandler just
			// filled; mDateIndex is kept, so the selected day stays selected.
			weatherData = weatherDatas.get(index);
	        if (weatherData.state == WeatherData.STATE_SUCCESS) {
	        	// Both branches clear mIsUpdating, so a failed request never blocks the next
	        	// refresh tap.
	        	mIsUpdating = false;
	        	handleUpdateSucceed();
	        	Log.v(M_TAG, "udpate weather data succeed!");
	        } else {
	        	mIsUpdating = false;
	        	handleUpdateFailed();
	        	((ImageView)findViewById(R.id.imageView5)).clearAnimation();
	        	Log.v(M_TAG, "udpate weather data failed!");
	        } 
	        ((ImageView)findViewById(R.id.imageView5)).clearAnimation();
		}
	}
    
	
	/**
	 * Shares only cities with data; the text comes from ShareSettingActivity using the greeting
	 * and day count saved in config, and a chooser lets the user pick the target app.
	 */
	public void onShare(WeatherData data) {
        if (data != null && data.hasData) {
            Intent intent=new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.s_share));
            intent.putExtra(Intent.EXTRA_TEXT,ShareSettingActivity.getShareText(this, this.config.getShare_greetings(), data, this.config.getShare_days()));
            // NEW_TASK is set on the share intent itself, which the chooser intent wraps.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent,  getString(R.string.s_share)));
        } else {
            Toast.makeText(this, R.string.share_no_data, Toast.LENGTH_SHORT).show();
        }
	}
	
    private void onMenuPushed(){
		// The show branch starts five 200 ms animations, each offset 100 ms after the one before,
		// so the items appear in a cascade.
		if(!mSideMenuShowed) {
			Animation aniOut1 = AnimationUtils.loadAnimation(this, R.anim.side_appear);
			aniOut1.setDuration(200);
			aniOut1.setStartOffset(0);
			LinearLayout sideAll = (LinearLayout)findViewById(R.id.sideAll);
			Animation aniOut2 = AnimationUtils.loadAnimation(this, R.anim.side_appear);
			aniOut2.setDuration(200);
			aniOut2.setStartOffset(100);
			LinearLayout sideTrend = (LinearLayout)findViewById(R.id.sideTrend);
			Animation aniOut3 = AnimationUtils.loadAnimation(this, R.anim.side_appear);
			aniOut3.setDuration(200);
			aniOut3.setStartOffset(200);
			LinearLayout sideTools = (LinearLayout)findViewById(R.id.sideTools);
			Animation aniOut4 = AnimationUtils.loadAnimation(this, R.anim.side_appear);
			aniOut4.setDuration(200);
			aniOut4.setStartOffset(300);
			LinearLayout sideSetting = (LinearLayout)findViewById(R.id.sideSetting);
			Animation aniOut5 = AnimationUtils.loadAnimation(this, R.anim.side_appear);
			aniOut5.setDuration(200);
			aniOut5.setStartOffset(400);
			LinearLayout sideAdvise = (LinearLayout)findViewById(R.id.sideAdvise);
			
			sideAll.startAnimation(aniOut1);
			sideTrend.startAnimation(aniOut2);
			sideTools.startAnimation(aniOut3);
			sideSetting.startAnimation(aniOut4);
			sideAdvise.startAnimation(aniOut5);
			
			// Visibility is set right after the animations start; the animations play on the
			// now-visible views.
			sideAll.setVisibility(View.VISIBLE);			
		} else {
			// Hiding animates only the container for 500 ms and sets it GONE at once.
			Animation aniIn = AnimationUtils.loadAnimation(this, R.anim.side_disappear);
			aniIn.setDuration(500);
			LinearLayout sideAll = (LinearLayout)findViewById(R.id.sideAll);
			sideAll.startAnimation(aniIn);
			sideAll.setVisibility(View.GONE);
		}
		// The flag flips on every call, so it is the only record of which branch runs next.
		mSideMenuShowed = !mSideMenuShowed;    	
    }
    
    //初始化每一页的View  
    void initEachView() {  

        for (int index=0; index<weatherDatas.size(); index++) {
        	// setDetailInfo reads the shared fields, so each city and its page are set before
        	// drawing it.
        	weatherData = weatherDatas.get(index);
        	currView = pageViews.get(index);
            if(!weatherData.hasData) {
            	((LinearLayout)currView.findViewById(R.id.detailInfo)).setVisibility(View.INVISIBLE); 
            }else{
            	setDetailInfo(mDateIndex); 
            }
        }  
    } 
    	    
    class MainPageAdapter extends PagerAdapter{  
  
        @Override  
        public int getCount() {  
            // The count follows pageViews, so the list must be rebuilt before a new adapter is
            // set.
            return pageViews.size();  
        }  
  
        @Override  
        public boolean isViewFromObject(View arg0, Object arg1) {  
            // instantiateItem returns the page view itself as its key, so identity is enough to
            // match a key to its view.
            return arg0 == arg1;  
        }  
  
        @Override  
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);  
        }  
  
        @Override  
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(pageViews.get(arg1));  
              
        }  
  
        @Override  
        public void finishUpdate(View arg0) {  
              
        }  
  
        @Override  
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager)arg0).addView(pageViews.get(arg1));  
            return pageViews.get(arg1);  
        }  
  
        @Override  
        public void restoreState(Parcelable arg0, ClassLoader arg1) {  
              
        }  
  
        @Override  
        public Parcelable saveState() {  
            // Returns null, so the pager saves no adapter state; pages are rebuilt in onResume
            // instead.
            return null;  
        }  
  
        @Override  
        public void startUpdate(View arg0) {  
              
        }}
    
    // 滚动后触发  
    class MainPageChangeListener implements ViewPager.OnPageChangeListener{  
        @Override  
        public void onPageScrollStateChanged(int arg0) {
        	// The city is redrawn only once scrolling stops, not on every page selection.
        	switch(arg0) {
        	case ViewPager.SCROLL_STATE_IDLE:
        		// Switching pages only records the new index; the full redraw runs here once
        		// scrolling comes to rest on a different page.
        		if(lastpage != currentPage) {
        			lastpage = currentPage;
        			showCity(currentPage);
        		}
        		Log.v(M_TAG, "ViewPager.SCROLL_STATE_IDLE");
        		break;
        	case ViewPager.SCROLL_STATE_DRAGGING:
        		// Tells onTouch that the finger-up closing this gesture belongs to a swipe.
        		mHasDragged = true;
        		Log.v(M_TAG, "ViewPager.SCROLL_STATE_DRAGGING");
        		break;
        	case ViewPager.SCROLL_STATE_SETTLING:
        		Log.v(M_TAG, "ViewPager.SCROLL_STATE_SETTLING");
        	default:
        		break;
        	}
        }  
  
        @Override  
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }  
  
        @Override  
        public void onPageSelected(int arg0) {
        	Log.v(M_TAG, "ViewPager.onPageSelected");
            // Both currentPage and currView change here at once, so drawing after selection
            // targets the new page.
            currentPage=arg0;  
            currView = pageViews.get(currentPage);
          //存当前选择的城市
            config.setCity(weatherDatas.get(currentPage).city);
        }  
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ( R.id.MainItems == v.getId()) {
			// A finger-up on the pager with no drag in between counts as a tap and toggles the
			// bottom menu.
			if (MotionEvent.ACTION_UP == event.getAction()) {
				if ( !mHasDragged) {
					if ( mMenuShowed ) {
						((FrameLayout)findViewById(R.id.frameLayout3)).startAnimation(aniOut);
						((FrameLayout)findViewById(R.id.frameLayout3)).setVisibility(View.GONE);
						Log.v(M_TAG, "hide the bottom menu");
					} else {
						((FrameLayout)findViewById(R.id.frameLayout3)).startAnimation(aniIn);
						((FrameLayout)findViewById(R.id.frameLayout3)).setVisibility(View.VISIBLE);
						Log.v(M_TAG, "show the bottom menu");
					}
					mMenuShowed = !mMenuShowed;
				}
				// Reset on every finger-up, so each gesture is judged on its own.
				mHasDragged = false;
			}
		}
		// Returning false leaves the event unconsumed, so the pager still receives it and can
		// scroll.
		return false;
	}
    
    private void showCity(int index) {
        weatherData = weatherDatas.get(index);
        currView = pageViews.get(index);
        // Taken from UpdateHandler for this city, so a request started on another page does not
        // block refresh here.
        mIsUpdating = UpdateHandler.getSelf(this).isupdating(weatherData.city);
	    //状态更新
	    cityTV.setText(weatherData.relCity);
	    setGPSIcon();
	    setBackGround();
	    
	    // to judge if the weatherData has data  
        if (!weatherData.hasData) {
        	noDataDraw();
        	LinearLayout l1 = (LinearLayout)findViewById(R.id.bottomToday);
    		l1.setClickable(false);
    		LinearLayout l2 = (LinearLayout)findViewById(R.id.bottomSecond);
    		l2.setClickable(false);
    		LinearLayout l3 = (LinearLayout)findViewById(R.id.bottomThird);
    		l3.setClickable(false);
    		LinearLayout l4 = (LinearLayout)findViewById(R.id.bottomForth);
    		l4.setClickable(false);
    		highlighterCurDay(true);
    		// Opening a city without data starts an update unless one is already running for it.
    		if (!mIsUpdating) {
        		updateWeather();
    		}
    	} else {
    		setFourdaysWeather();
    		highlighterCurDay(false);
    		LinearLayout l1 = (LinearLayout)findViewById(R.id.bottomToday);
    		l1.setClickable(true);
    		LinearLayout l2 = (LinearLayout)findViewById(R.id.bottomSecond);
    		l2.setClickable(true);
    		LinearLayout l3 = (LinearLayout)findViewById(R.id.bottomThird);
    		l3.setClickable(true);
    		LinearLayout l4 = (LinearLayout)findViewById(R.id.bottomForth);
    		l4.setClickable(true);
    	    		
    		// The loading animation follows whether UpdateHandler is still working on this city,
    		// so it stays correct after swiping away and back.
    		if (UpdateHandler.getSelf(this).isupdating(weatherData.city)) {
    			((ImageView)findViewById(R.id.imageView5)).startAnimation(loadingAnimation);
    			((TextView)findViewById(R.id.textView2)).setText(R.string.data_is_updating);
    		} else {
    			((ImageView)findViewById(R.id.imageView5)).clearAnimation();
    		} 
    		
    		// Data from an earlier day triggers a refresh when a network is active; a null
    		// updateDate skips the check.
    		if (weatherData.updateDate != null && 
    				!DateUtils.isToday(weatherData.updateDate.getTime())) {
    			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    		NetworkInfo ni = cm.getActiveNetworkInfo();
	    		if (ni != null) {
	    			updateWeather();
	    		}
    		}
    	} 
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  
        // A guide that ends without RESULT_OK closes this screen; otherwise the onResume that
        // follows rebuilds the pages.
        if (requestCode == REQUEST_GUIDE) {
        	if (resultCode != Activity.RESULT_OK) {
        		finish();
        	}
        } else if (requestCode == REQUEST_PICK_CITY) {
        	// Reads the list reference taken in onResume; if it is still null or empty after the
        	// picker, the activity finishes rather than opening the picker again.
        	if (this.weatherDatas == null || this.weatherDatas.size() == 0) {
            	Log.v(M_TAG, "onActivityResult");
        		finish();
        	}
        }
    }
    
}
