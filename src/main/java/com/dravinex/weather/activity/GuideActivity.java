/*
 * Runs a four-page swipeable intro whose last page reveals a finish button that returns RESULT_OK.
 * onCreate deletes the existing weather database file, inflates one image page per entry in bgID,
 * and hands that fixed list to GuidePageAdapter. GuidePageChangeListener keeps currentPage in sync
 * and refreshes the dot indicators through setPageIndex. Each time the activity pauses, the app's
 * version code is written to the MyPref preferences.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.dravinex.util.log.Log;
import com.dravinex.weather.App;
import com.dravinex.weather.R;

import java.io.File;
import java.util.ArrayList;

public class GuideActivity extends Activity implements View.OnClickListener {

	final static String  M_TAG = "GuideActivity";
	private ViewPager viewPager;
	// guide page number
	private final int GUIDE_PAGE_NUM = 4;
	private int currentPage = 0;
	private ArrayList<View> pageViews;
	// guide finish button
	Button btnFinish = null;
	// background
	private int[] bgID = new int[] {R.drawable.guide_01,R.drawable.guide_02,R.drawable.guide_03,R.drawable.guide_05};		
	// indexs
	private int[] indexIVID = new int[] {R.id.index01,R.id.index02,R.id.index03,R.id.index04};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		// delete db
		File dbFile = getDatabasePath(CityPickActivity.DB_NAME);
		if(dbFile.exists()){
			dbFile.delete();
		}
		// create page view
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		for (int i = 0; i < GUIDE_PAGE_NUM; i++) {
			// Pages are built once here; the adapter adds and removes these same views rather than
			// inflating new ones.
			View view = inflater.inflate(R.layout.guide_item, null);
			ImageView iv = (ImageView) (view.findViewById(R.id.screen));
			iv.setImageResource(bgID[i]);
			pageViews.add(view);
		}
		// set view pager
		viewPager = (ViewPager) findViewById(R.id.guidePages);
		GuidePageAdapter guidePageAdapter = new GuidePageAdapter();
		viewPager.setAdapter(guidePageAdapter);
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		viewPager.setCurrentItem(currentPage);
		// finish button
		this.btnFinish = (Button)findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(this);
		// It becomes visible only when the listener sees the pager idle on the last page.
		btnFinish.setVisibility(View.GONE); // this button should not appear first
		// set page index
		this.setPageIndex();
	}

	protected void onDestroy() {
		super.onDestroy();
	}
 
	@Override
	protected void onPause() {
		//save version code
		SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("versionCode", App.getApp().getVersionCode());
		editor.commit();
		
		super.onPause();
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btnFinish:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
		
	}

	// show page position indexes
	private void setPageIndex()
	{
		for (int i = 0; i < GUIDE_PAGE_NUM; i++) 
		{
			ImageView iv = (ImageView) findViewById(indexIVID[i]);
			iv.setImageResource(R.drawable.guide_index_unselected);
		}
		ImageView curIndex = (ImageView) findViewById(indexIVID[currentPage]);
		curIndex.setImageResource(R.drawable.guide_index_selected);
	}

	// adapter
	class GuidePageAdapter extends PagerAdapter
	{

		// pageViews number
		public int getCount() {
			return pageViews.size();

		}

		/**
		 * instantiateItem returns the page view itself as the key, so an identity comparison is
		 * enough.
		 */
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Uses the View-based PagerAdapter callbacks; pages are taken by position from the fixed
		 * pageViews list.
		 */
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * No state is saved; the pages are rebuilt in onCreate.
		 */
		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}

		public void finishUpdate(View arg0) {
		}
	}
	
	// page change listener
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		// state change
		public void onPageScrollStateChanged(int state) 
		{
			// The button shows only once scrolling settles on the last page (currentPage + 1
			// equals the page count, e.g. 3 + 1 == 4), with a 200 ms fade-in. Starting a drag
			// there hides it again, and settling on any other page keeps it hidden.
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:// ViewPager do nothing
				Log.v(M_TAG, "ViewPager.SCROLL_STATE_IDLE");
				if(pageViews.size() == currentPage+1 )
				{
					btnFinish.setVisibility(View.VISIBLE);
					Animation animationAlphaOut = AnimationUtils.loadAnimation(GuideActivity.this, R.anim.guide_btn_appear);
					animationAlphaOut.setDuration(200);
					btnFinish.startAnimation(animationAlphaOut);
				}
				else
				{
					btnFinish.setVisibility(View.GONE);
				}
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:// ViewPager drag
				Log.v(M_TAG, "ViewPager.SCROLL_STATE_DRAGGING");
				if(pageViews.size() == currentPage+1 )
				{
					btnFinish.setVisibility(View.GONE);
				}
				break;
			case ViewPager.SCROLL_STATE_SETTLING:// view was released
				Log.v(M_TAG, "ViewPager.SCROLL_STATE_SETTLING");
				break;

			}

		}

		@Override		
		public void onPageScrolled(int position, float arg1, int arg2) 
		{

		}

		@Override
		public void onPageSelected(int position) 
		{
			// The bounds check guards setPageIndex, which indexes indexIVID with currentPage.
			currentPage = position;
			if(currentPage>=0 && currentPage<pageViews.size())
			{
				setPageIndex();
			}
			else
			{
				Log.v(M_TAG, "should not appear!  page"+position);
			}
		}
	}
	
}
