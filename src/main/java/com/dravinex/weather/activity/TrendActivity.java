/*
 * Shows a paged multi-day trend view, one page per entry in the config's weather data list.
 * onCreate inflates one trend_item view per entry and hands the prebuilt views to a ViewPager
 * through an adapter that only attaches and detaches them. It then renders every page once: for
 * each entry it sets the shared fields trendData and currView, draws the temperature chart when
 * the entry has data, and fills the text and icon views. drawEffect and populateData take their
 * input only from those two fields, so both must be set before either is called. Finally the pager
 * jumps to the config's stored city index.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravinex.util.log.Log;
import com.dravinex.weather.Config;
import com.dravinex.weather.R;
import com.dravinex.weather.WeatherData;

import java.util.ArrayList;
import java.util.Date;

public class TrendActivity extends Activity {
	private final static String TAG = "Trend";
	
	private ViewPager viewPager = null;
	/**
	 * Owned here and indexed in step with WeatherDatas, so page i always shows entry i.
	 */
	private ArrayList<View> pageViews = null;
	private int currentPage = 0;
	/**
	 * Target view for populateData and drawEffect; initEachView sets it per page, and the page
	 * listener later points it at the selected page.
	 */
	private View currView = null;
	
	protected ArrayList<WeatherData> WeatherDatas;
	/**
	 * Entry currently being rendered, read by populateData and drawEffect.
	 */
	protected WeatherData trendData;
	
	// drawing resources
	private Bitmap bitmap;
	private Paint paint;
	private Paint paintText;
	private Canvas canvas;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trend);
		
		// Initialize when activity create
		WeatherDatas = Config.getConfig(TrendActivity.this).data_list;
		LayoutInflater inflater = getLayoutInflater();		
		pageViews = new ArrayList<View>();
		
	    viewPager = (ViewPager) findViewById(R.id.TrendItems);
	    viewPager.setAdapter(new TrendPageAdapter());
	    viewPager.setOnPageChangeListener(new TrendPageChangeListener());
	    
		// Views are inflated with no parent because the adapter adds them to the pager itself in
		// instantiateItem.
		for (int index = 0; index < WeatherDatas.size(); index ++) {			
				View v = inflater.inflate(R.layout.trend_item, null);					
				pageViews.add(v);
        }
		// The adapter was attached while pageViews was still empty, so the pager must be told the
		// count has changed.
		viewPager.getAdapter().notifyDataSetChanged();
		
		// All pages are rendered up front, before the first page is shown, so scrolling never
		// triggers any drawing.
		initEachView();	
		
		// To load current city according to its city index
		currentPage = Config.getConfig(this).getCityIndex();
		viewPager.setCurrentItem(currentPage);
	}
	

	
	class TrendPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is the view itself, so identity is the right match.
			return arg0 == arg1;
		}
		
        @Override
        public int getItemPosition(Object object) {     
            // The default result keeps existing pages in place on notifyDataSetChanged instead of
            // rebuilding them.
            return super.getItemPosition(object);
        }
        
        /**
         * Only detaches the view; it stays in pageViews with its rendered content for reuse.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {             
           ((ViewPager) container).removeView(pageViews.get(position));         
        }
        
        @Override
        public Object instantiateItem(View container, int position) {   
            ((ViewPager) container).addView(pageViews.get(position));             
            return pageViews.get(position);         
        }

		@Override
		public void finishUpdate(View container) {
			
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}	

		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View container) {
			
		}
	}

	class TrendPageChangeListener implements ViewPager.OnPageChangeListener {
	    @Override
	    public void onPageSelected(int arg0) {
	    	// Only tracks the selection; nothing is redrawn here.
	    	currentPage = arg0;
	    	currView = pageViews.get(currentPage);			
	    }
	    
	    @Override
	    public void onPageScrolled(int arg0, float arg1, int arg2) {

	    }

	    /**
	     * None of the scroll states triggers any work.
	     */
	    @Override
	    public void onPageScrollStateChanged(int arg0) {
	        switch (arg0)
	        {
	        case ViewPager.SCROLL_STATE_DRAGGING:
	        	break;
	        case ViewPager.SCROLL_STATE_SETTLING:
	        	break;
	        case ViewPager.SCROLL_STATE_IDLE:
	        	break;
	        }
	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}	
	
	/**
	 * trendData is dereferenced straight away, and currView must be the page that belongs to it.
	 */
	private void populateData() {
		Log.v(TAG, "---Update Trend Start---");
		String[] weekDay = getResources()
				.getStringArray(R.array.s_week);        
		if (trendData.city.equals(getString(R.string.auto_locate))) {
			((ImageView) currView.findViewById(R.id.trend_gps))
					.setVisibility(View.VISIBLE);
		} else {
			((ImageView) currView.findViewById(R.id.trend_gps))
					.setVisibility(View.GONE);
		}
		
		((TextView)currView.findViewById(R.id.trend_city)).setText(trendData.relCity);
		
		int[] weekIds = new int[]{R.id.trend_week_0, R.id.trend_week_1, R.id.trend_week_2, 
				R.id.trend_week_3, R.id.trend_week_4};
		int[] dayIds = new int[]{R.id.trend_day_0, R.id.trend_day_1, R.id.trend_day_2, 
				R.id.trend_day_3, R.id.trend_day_4};
		int[] dateIds = new int[]{R.id.trend_date_0, R.id.trend_date_1, R.id.trend_date_2, 
				R.id.trend_date_3, R.id.trend_date_4};
		int[] nightIds = new int[]{R.id.trend_night_0, R.id.trend_night_1, R.id.trend_night_2, 
				R.id.trend_night_3, R.id.trend_night_4};		
		int[] imageDayIds = new int[]{R.id.trend_image_day_0, R.id.trend_image_day_1, R.id.trend_image_day_2, 
				R.id.trend_image_day_3, R.id.trend_image_day_4};
		int[] imageNightIds = new int[]{R.id.trend_image_night_0, R.id.trend_image_night_1, R.id.trend_image_night_2, 
				R.id.trend_image_night_3, R.id.trend_image_night_4};		
		
		// The loop reads weathers[0..4], so an entry with data needs at least five forecasts.
		if (trendData.hasData) {			
			for(int i = 0; i < weekIds.length; i++){						
				Date dt = trendData.weathers[i].date;
				// getDay gives 0 for Sunday through 6, used directly as the index into s_week, so
				// that array needs seven names.
				int week = dt.getDay();
				int day = dt.getDate();
				// getMonth is zero-based; for example, March 5 becomes month 3 and is shown as
				// "3.5".
				int month = dt.getMonth()+1;
				
				((TextView) currView.findViewById(weekIds[i])).setText(getString(R.string.trend_week)
						+ weekDay[week]);
				((TextView) currView.findViewById(dateIds[i])).setText(month + "." + day);				
				if (trendData != null && trendData.hasData) {
					// A missing description leaves that slot's text and icon as the layout defines
					// them.
					if (trendData.weathers[i].dayDescription != null) {
						((TextView) currView.findViewById(dayIds[i])).setText(trendData.weathers[i].dayDescription);
						((ImageView) currView.findViewById(imageDayIds[i])).setImageResource(getWeatherIcon(trendData.weathers[i].getDayType(this)));
					}
					if (trendData.weathers[i].nightDescription != null) {
						((TextView) currView.findViewById(nightIds[i])).setText(trendData.weathers[i].nightDescription);
						((ImageView) currView.findViewById(imageNightIds[i])).setImageResource(getWeatherIcon(trendData.weathers[i].getNightType(this)));
					}
				}
			}					
		}	
		Log.v(TAG, "---Update Trend End---");
	}
	
	/**
	 * Any type not matched below falls back to the sunny-day icon.
	 */
	private int getWeatherIcon(int type){
		int resource = R.drawable.icon_sunny_day;
		switch(type){
	    	case WeatherData.SUNNY_DAY:
	    		resource = R.drawable.icon_sunny_day;
		        break;
		    case WeatherData.SUNNY_NIGHT:
		    	resource = R.drawable.icon_sunny_night;
		        break;
			case WeatherData.CLOUDY_DAY:
				resource = R.drawable.icon_cloudy_day;
				break;
			case WeatherData.CLOUDY_NIGHT:
				resource = R.drawable.icon_cloudy_night;
				break;
			case WeatherData.RAINY_THUNDER:
				resource = R.drawable.icon_rainy_thunder;
		        break;	
			case WeatherData.RAINY_LIGHT:
				resource = R.drawable.icon_rainy_light;
		        break;
			case WeatherData.RAINY_HEAVY:
				resource = R.drawable.icon_rainy_heavy;
		        break;		        
			case WeatherData.SNOWY:
				resource = R.drawable.icon_snowy;
		        break;	
			case WeatherData.FOG:
				resource = R.drawable.icon_fog;
		        break;	
			case WeatherData.DUST:
				resource = R.drawable.icon_dust;
		        break;	
			case WeatherData.OVERCAST_DAY:
				resource = R.drawable.icon_overcast_day;
				break;
			case WeatherData.OVERCAST_NIGHT:
				resource = R.drawable.icon_overcast_night;
				break;					
		}
		return resource;
	}	
	
	private void drawEffect(){
		// paint & paintText are dedicated for drawing
		paint = new Paint(Paint.DITHER_FLAG);
		paintText = new Paint(Paint.DITHER_FLAG);
		
		// The decoded resource is copied into a mutable ARGB_8888 bitmap because Canvas can only
		// draw into a mutable bitmap.
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trend_board_middle).copy(Bitmap.Config.ARGB_8888, true);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Sizes are scaled against a 428-pixel-wide board; an 856-wide bitmap gives a rate of 2,
		// so a stroke of 12 and a text size of 40.
		float rate = width/(float)428.0;
		Log.v(TAG, "bitmap width:" + width + ",height:" + height + ",rate:" + rate);
		canvas = new Canvas(bitmap);
		paint.setStrokeWidth(6.0f*rate);
		paint.setAntiAlias(true);
		paintText.setColor(Color.WHITE);
		paintText.setAntiAlias(true);
		paintText.setTextSize(20.0f*rate);
		paint.setColor(Color.rgb(254, 164, 7));
		
		Bitmap bitmap_day_point = BitmapFactory.decodeResource(getResources(),
    			R.drawable.trend_day_point);	
		
		Bitmap bitmap_night_point = BitmapFactory.decodeResource(getResources(),
    			R.drawable.trend_night_point);	
		
		Bitmap bitmap_day_light_point = BitmapFactory.decodeResource(getResources(),
    			R.drawable.trend_today_day_point);
		
		Bitmap bitmap_night_light_point = BitmapFactory.decodeResource(getResources(),
    			R.drawable.trend_today_night_point);
		
		Bitmap bitmap_yesterday_point = BitmapFactory.decodeResource(getResources(),
    			R.drawable.trend_yesterday_point);
    	
    	// Five equal columns with each point in its column's center; at width 428 the x values are
    	// 42.8, 128.4, 214, 299.6 and 385.2.
    	float unit_width = width/(float)5.0;
    	// Pixels per degree of difference from the mean, before clamping.
    	float unit_height = 16.0f*rate;
    	// The mean temperature is plotted half a unit below the vertical center.
    	float start_y = (height + unit_height)/(float)2.0;
    	float day_point[][] = new float[5][2];
    	float night_point[][] = new float[5][2];
    	
    	int day_temperature[] = new int[5];
    	int night_temperature[] = new int[5];
    	
    	//calculate mean temperature
    	int total_tmp = 0;
    	int effective_num = 0;
    	
    	//calculate max, min and unit temperature value
    	int max_temperature = -100;
    	int min_temperature = 100;
    	for(int i = 0; i < 5; i++){
    		day_temperature[i] = trendData.weathers[i].maxTemperature;
    		// A missing temperature is left out of the mean and the extremes.
    		if(day_temperature[i] != WeatherData.INVALID_TEMPERATURE) {
    			total_tmp += day_temperature[i];
    			effective_num++;
    			
    			if(max_temperature < day_temperature[i])
    				max_temperature = day_temperature[i];    			
    		}    		
    		night_temperature[i] = trendData.weathers[i].minTemperature;
    		if(night_temperature[i] != WeatherData.INVALID_TEMPERATURE) {
    			total_tmp += night_temperature[i];
    			effective_num++;
    			
    			if(min_temperature > night_temperature[i])
    				min_temperature = night_temperature[i];  
    		}
    	} 
    	
    	// At least one of the ten values must differ from INVALID_TEMPERATURE, or this integer
    	// division throws.
    	int mean_temperature = total_tmp/effective_num;
    	float boundary = 45.0f*rate;
    	
    	Log.v(TAG, "mean_temperature:" + mean_temperature + ",effective_num" + effective_num);
    	// If the highest high would land above the top margin, the scale is shrunk so it lands
    	// exactly on it: with start_y 100, a margin of 45 and max minus mean of 5, 100 - 5*16 = 20
    	// < 45, so unit_height becomes 55/5 = 11.
    	if((start_y - (max_temperature - mean_temperature)*unit_height) < boundary)
    		unit_height = (start_y - boundary)/(float)(max_temperature - mean_temperature);
    	// The bottom check runs after the top one on the already adjusted scale, so it can shrink
    	// the scale further.
    	if(start_y - (min_temperature - mean_temperature)*unit_height > canvas.getHeight() - boundary) {
    		unit_height = (canvas.getHeight() - start_y - boundary)/(float)(mean_temperature - min_temperature);
    	}    	
    	
    	// A point for an invalid temperature keeps y = 0, and the drawing loops below treat y = 0
    	// as "no point".
    	for(int i = 0; i < 5; i++){
    		if(day_temperature[i] != WeatherData.INVALID_TEMPERATURE) {
    			day_point[i][0] = i*unit_width + unit_width/2;
        		day_point[i][1] = start_y - (day_temperature[i] - mean_temperature)*unit_height;
    		}
    		
    		if(night_temperature[i] != WeatherData.INVALID_TEMPERATURE) {
    			night_point[i][0] = i*unit_width + unit_width/2;
        		night_point[i][1] = start_y - (night_temperature[i] - mean_temperature)*unit_height;
    		}
    	}  
    	
    	int day_index = -1;
    	// Time since the first forecast day; day_index counts whole days elapsed, so 1.5 days
    	// gives 1 and slot 1 is today, while a first date still in the future leaves -1.
    	long ms = System.currentTimeMillis()-trendData.weathers[0].date.getTime();
    	
    	if(ms >= 0) {
    		day_index = (int) (ms/WeatherData.ONE_DAY_MS);    	
    	}
    	
    	// Local hour of day; 16 is the cut-off where today's day reading counts as past and its
    	// night reading becomes current.
    	int hour = new Date().getHours();
    	// Segment i joins slot i-1 to slot i and is drawn only when both ends have points.
    	for(int i = 1; i < 5; i++) {
    		//draw day connecting line
    		paint.setColor(Color.rgb(243, 110, 30));  
    		if(day_point[i-1][1] != 0 && day_point[i][1] != 0) {
    			// Segments ending at or before today are grey; after 16:00 the segment from today
    			// to tomorrow turns grey as well, otherwise the day line is orange.
    			if(i <= day_index)
            		paint.setColor(Color.rgb(115, 115, 115));
            	else if( i == day_index+1 && hour > 16)
            		paint.setColor(Color.rgb(115, 115, 115));
            	else {
            		paint.setColor(Color.rgb(254, 164, 7));
            	}            
    			canvas.drawLine(day_point[i-1][0], day_point[i-1][1], day_point[i][0], day_point[i][1], paint);
    		}
    		
    		if(night_point[i-1][1] != 0 && night_point[i][1] != 0) {
    			// Night segments go grey up to today and are otherwise blue.
    			if(i <= day_index)
            		paint.setColor(Color.rgb(115, 115, 115));
            	else
            		paint.setColor(Color.rgb(3, 182, 227));        			
    			canvas.drawLine(night_point[i-1][0], night_point[i-1][1], night_point[i][0], night_point[i][1], paint);
    		}
    	}
    	
    	// draw points and texts
    	float point_offset = bitmap_day_point.getHeight()/(float)2.0;
    	float text_offset_x = 12.0f*rate;
    	// The label gap follows the clamped scale, so labels move closer to their points when the
    	// chart is compressed.
    	float text_offset_y = unit_height*1.5f;
    	for(int i = 0; i < 5; i++) {   
    		if(day_point[i][1] != 0){
    			// Past days use the yesterday marker; today uses the highlighted day marker until
    			// 16:00 and then the yesterday marker.
    			if( i < day_index )
            		canvas.drawBitmap(bitmap_yesterday_point, day_point[i][0] - point_offset, day_point[i][1] - point_offset, paint);
            	else if( i == day_index){
            		if( hour <= 16)
                		canvas.drawBitmap(bitmap_day_light_point, day_point[i][0] - point_offset, day_point[i][1] - point_offset, paint);
                	else
                		canvas.drawBitmap(bitmap_yesterday_point, day_point[i][0] - point_offset, day_point[i][1] - point_offset, paint);
            	}
            	else{            		
            		canvas.drawBitmap(bitmap_day_point, day_point[i][0] - point_offset, day_point[i][1] - point_offset, paint);
            	}
         		canvas.drawText(trendData.weathers[i].maxTemperature + "°",  day_point[i][0] - text_offset_x, day_point[i][1] - text_offset_y, paintText);
    		}   
    		if(night_point[i][1] != 0){
    			// The night marker for today is highlighted only after 16:00.
    			if( i < day_index )
            		canvas.drawBitmap(bitmap_yesterday_point, night_point[i][0] - point_offset, night_point[i][1] - point_offset, paint);
            	else if( i == day_index && hour > 16)
            		canvas.drawBitmap(bitmap_night_light_point, night_point[i][0] - point_offset, night_point[i][1] - point_offset, paint);
            	else
            		canvas.drawBitmap(bitmap_night_point, night_point[i][0] - point_offset, night_point[i][1] - point_offset, paint);
         		// Low labels go below their point, with an extra scaled 15 pixels to clear the
         		// marker.
         		canvas.drawText(trendData.weathers[i].minTemperature + "°",  night_point[i][0] - text_offset_x, night_point[i][1] + text_offset_y + 15.0f*rate, paintText);
    		}
    	}   	    	  
		
    	// The finished chart is shown on the page currently held in currView.
    	ImageView trendImage = ((ImageView) currView.findViewById(R.id.trend_image));
        trendImage.setImageBitmap(bitmap);
	}
	
	private void initEachView() {
		for (int index = 0; index < WeatherDatas.size(); index ++) {
			// Both shared fields are set before the two render calls that read them.
			trendData = WeatherDatas.get(index);
			currView = pageViews.get(index);	
			// First time initialize UI
			if (trendData != null && trendData.hasData) {				
				// The chart is drawn only for entries with data, but populateData runs for every
				// entry and reads trendData.city first, so every list entry must be non-null.
				drawEffect();			
			}
			populateData();
        }		
	}
	
}
