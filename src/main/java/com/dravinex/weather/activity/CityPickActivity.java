/*
 * Lets the user pick a city from a bundled SQLite table and stores the choice in Config, either
 * appending a new city or replacing the slot whose index came in the CITY_CHANGE extra. onCreate
 * opens the database through prepareData, then setAdapter fills a grid with a default row set or
 * with rows matching the search text, requerying on every edit via afterTextChanged. A tap either
 * refuses a city already in Config, starts a location lookup for the auto-locate entry, or saves
 * directly. Each save path ends the activity through finish(String, WeatherData).
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravinex.util.Db;
import com.dravinex.util.log.Log;
import com.dravinex.weather.Config;
import com.dravinex.weather.R;
import com.dravinex.weather.UpdateHandler;
import com.dravinex.weather.WeatherData;

public class CityPickActivity extends Activity implements AdapterView.OnItemClickListener, TextWatcher
{
	private static final String  TAG         = "CityPick";
	public static final String   FORCE_UPDATE = "force_update";
	
	public static final String   CITY_CHANGE = "city_change";	
	/**
	 * Index of the stored city to replace; -1, the default when the extra is absent, means the
	 * pick is appended instead.
	 */
	private int city_change = -1;	
	
	public static final String  DB_NAME     = "weather.db";	
	public static final String  CITY_TABLE  = "city";
	/**
	 * The third column puts a '^' before each of py, name and pinyin, so a LIKE pattern beginning
	 * '%^' matches text at the start of any one of the three fields; with py "ab", __fts__ begins
	 * "^ab^" and the pattern "%^a%" matches. The _id column is required by the CursorAdapter.
	 */
	private static final String[]COLUMNS     = new String[]{
	    "_id",
	    "name",
	    "'^' || py || '^' || name || '^' || pinyin as __fts__"
	};
	/**
	 * SHOW_COLUMNS and TO pair up by index: the name column is bound to the city_item_text view.
	 */
	private static final String[] SHOW_COLUMNS = new String[]{"name"};
	private static final int[] TO = new int[] { R.id.city_item_text };
	
	private Config	  config;
	private SQLiteDatabase db;
	private SelectCursorAdapter      simpleCursorAdapter;
	private GridView  gridView;
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_pick);
		// 设置返回结果为Canceled, 选择后再修改
		setResult(RESULT_CANCELED);
		
		config = Config.getConfig(this);
		city_change = getIntent().getIntExtra(CITY_CHANGE, -1);
		Log.v(TAG, "city_change:"+city_change);
		
		// On a database failure prepareData has already shown a toast, and the activity closes
		// before any view wiring, leaving the result canceled.
		if(!prepareData()){
			finish();
		}else{
			EditText et = (EditText)findViewById(R.id.city_search_edit);
			et.addTextChangedListener(this);
			gridView = (GridView)findViewById(android.R.id.list);
			gridView.setOnItemClickListener(this);
			gridView.setEmptyView(findViewById(android.R.id.empty));
			// A null filter loads the default row set.
			setAdapter(null);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// db stays null when opening failed, hence the check.
		if(db != null && db.isOpen()){
			db.close();
		}
		
        // The adapter exists even when opening failed, so only its cursor needs checking; the
        // current cursor must be closed here because changeCursor closes only the cursors it
        // replaces.
        Cursor oldCursor = simpleCursorAdapter.getCursor();
        if (oldCursor != null && !oldCursor.isClosed()) {
        	oldCursor.close();
        }
	}
	
	/**
	 * Returns true only when the database opened. The adapter is built either way, starting with
	 * no cursor, and receives the cities already stored in Config so those can be marked and
	 * refused.
	 */
	private boolean prepareData(){
		boolean retVal = false;
		try{
			// 这里建议放到制作时操作，避免不必要的IO
			Db.extractDatabase( this, DB_NAME );
			Db.PresetDbHelper pd = new Db.PresetDbHelper(this, DB_NAME);			
			db = pd.getReadableDatabase();			
			retVal = true;
		}catch(SQLiteException e){
			Log.e(TAG, "Can not open database.", e);
			Toast.makeText( this, R.string.no_database, Toast.LENGTH_LONG ).show();
		}
		simpleCursorAdapter = new SelectCursorAdapter(this, R.layout.city_item, null, 
													  SHOW_COLUMNS, TO);
		simpleCursorAdapter.setSelectedItem(config.getCitysArray());
		return retVal;
	}
	
	/**
	 * Runs a fresh query on each call and swaps it in with changeCursor, which closes the previous
	 * cursor. A null or empty partName selects rows with _id below 33, otherwise rows whose
	 * __fts__ matches; the isSearched flag decides whether getView paints the gray band.
	 */
	private void setAdapter(String partName){
		String where = null;
		String[] whereParam = null;
		if(partName != null && partName.length() > 0){
			// 用"like","%^city%"   模糊搜索	
			Log.v(TAG, "Set search: "+partName);
			where = "__fts__ like ?";
			whereParam = new String[]{
				"%^"+partName.replace(getString(R.string.s_city), "")+"%",
				};
			simpleCursorAdapter.setIsSearched(true);
		}else{
			where = "_id < 33";
			simpleCursorAdapter.setIsSearched(false);
		}
		
		// Rows are ordered by _id, so grid positions follow the table ids.
		Cursor cs = db.query(CITY_TABLE, COLUMNS, where, whereParam, null, null,	
													"_id");
		simpleCursorAdapter.changeCursor(cs);
		gridView.setAdapter(simpleCursorAdapter);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final WeatherData weatherData = new WeatherData();
		// The item view is the TextView from city_item, so its text is the tapped city name. The
		// result intent, whose action is that name, is set to OK before any branch runs.
		final String city = ((TextView)view).getText().toString();
		Intent intent = new Intent(city);
		setResult(RESULT_OK, intent);
		weatherData.city = city;
		weatherData.relCity = city;
		
		// Cities already in Config are refused with a toast and the activity stays open.
		if(simpleCursorAdapter.isSelectedItem(city)){
			Toast.makeText(this, R.string.city_is_added, Toast.LENGTH_SHORT).show();
		}else if(getString(R.string.auto_locate).equals(city)){
			weatherData.relCity = null;
			// 自动定位
			UpdateHandler.getSelf(this).locat(new UpdateHandler.ICallback(){

				@Override
				public void onSuccess(Object obj)
				{
					mpDialog.dismiss();
					weatherData.relCity = (String)obj;
					finish(city, weatherData);
				}

				@Override
				public void onFail()
				{
					mpDialog.dismiss();
					AlertDialog.Builder ad = new AlertDialog.Builder(CityPickActivity.this)
					.setMessage( R.string.located_fail )
					.setNeutralButton( R.string.ok, 
							new DialogInterface.OnClickListener(){
						    @Override
						    public void onClick( DialogInterface dialog, int which ){
							}
						})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener(){
								@Override
								public void onCancel(DialogInterface dialog){
								}
							});
			        ad.create().show();
				}});
			
			// Cancelling this progress dialog asks UpdateHandler to stop the lookup.
			mpDialog = new ProgressDialog(this);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.setMessage(getString(R.string.s_locating));
			mpDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog){
							UpdateHandler.getSelf(CityPickActivity.this).cancellocat();
						}
				});
            mpDialog.show();
		}else{	
			// 正常流程
			finish(city, weatherData);
		}
	}
	
	/**
	 * Writes weatherData into Config, replacing slot city_change when one was passed and appending
	 * otherwise, then closes the activity.
	 */
	private void finish(String city, final WeatherData weatherData){
		Log.v(TAG, "finish: city="+weatherData.city+",relCity="+weatherData.relCity);
		if(city_change != -1){
			config.updateCity(city_change, weatherData);
		}else{
			config.addCity(weatherData);
		}
		finish();
	}
	
	private ProgressDialog mpDialog;

	@Override
	public void afterTextChanged(Editable s)
	{
		// Each edit requeries the database; an emptied box goes back to the default rows.
		if(s != null){
			String partName = s.toString();
			setAdapter(partName);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		
	}
	
	/**
	 * Adds marking to the plain name binding: stored cities are drawn red and, when not searching,
	 * a fixed range of positions gets a gray background.
	 */
	private class SelectCursorAdapter extends SimpleCursorAdapter
	{	
		public SelectCursorAdapter(Context context, int layout, Cursor c,	String[] from, int[] to)
		{
			super(context, layout, c, from, to);
		}
		
		private String[] selectedItem = null;
		private boolean  isSearched   = false;
		
		public final void setSelectedItem(String[] items){
			selectedItem = items;
		}
		
		public void setIsSearched(boolean is){
			isSearched = is;
		}
		
		/**
		 * Exact, linear string comparison against the stored names; a null or empty list yields
		 * false.
		 */
		public boolean isSelectedItem(String text){
			boolean retVal = false;
			if(selectedItem != null && selectedItem.length > 0){
				for(String str : selectedItem){
					if(str.equals(text)){
						retVal = true;
						break;
					}
				}
			}
			return retVal;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			TextView tv = (TextView)super.getView(position, convertView, parent);
			int color = (selectedItem != null && isSelectedItem(tv.getText().toString())) 
					? Color.RED : Color.BLACK;
			tv.setTextColor(color);	// 已添加的城市显示红色
			
			// Only the row with id 0 gets a text shadow in the current color. The other branch
			// clears it, which is needed because recycled views keep their earlier shadow and
			// background.
			if(getItemId(position) == 0){
				tv.setShadowLayer(1.0f, 1.0f, 1.0f, color);
			}else{
				tv.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
			}
			
			if(!isSearched){
				// 未搜索时第13到24项用灰色背景
				tv.setBackgroundColor(position >= 12 && position <= 23? 0xffE0E0E0 : Color.TRANSPARENT);	
			}else{
				tv.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return tv;
		}
	}
}
