/*
 * Shows up to nine saved cities from Config in a fixed grid, each slot with a weather icon,
 * temperature, description, current-city mark, location marker and update age, and turns the first
 * free slot into a button that opens CityPickActivity. Tapping a city makes it current and closes
 * the screen; a long press offers refresh, change or delete; the update button asks UpdateHandler
 * to refresh every city and spins while any update runs. The activity observes UpdateHandler
 * between onResume and onPause, and each notification redraws the slot of the city whose update
 * finished.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravinex.util.log.Log;
import com.dravinex.weather.Config;
import com.dravinex.weather.R;
import com.dravinex.weather.UpdateHandler;
import com.dravinex.weather.WeatherData;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class CityManageActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, Observer {

    private static final String     TAG = "CityManageActivity";
    private Config                  config;
    /**
     * A reference to Config.data_list, reassigned on each resume; city i is drawn in slot i.
     */
    ArrayList<WeatherData>          citys;
    /**
     * Nine fixed slots, one per container id in layout_id, so at most nine cities are shown.
     */
    CityItemView[]                  cityViews   = new CityItemView[9];
    int[]                           layout_id   = new int[] {
                                                        R.id.layout1,
                                                        R.id.layout2,
                                                        R.id.layout3,
                                                        R.id.layout4,
                                                        R.id.layout5,
                                                        R.id.layout6,
                                                        R.id.layout7,
                                                        R.id.layout8,
                                                        R.id.layout9       };

    LayoutInflater                  layoutInflater;
    private ImageView               update_btn;
    private Animation               pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_manage);
        config = Config.getConfig(this);
        // Slot containers are bound once here; the item views inside them are rebuilt by
        // initLayout.
        for (int i=0; i<9; i++) {
            cityViews[i] = new CityItemView();
             cityViews[i].layout = (LinearLayout) findViewById(layout_id[i]);
        }
        layoutInflater = LayoutInflater.from(this);
        update_btn = (ImageView) findViewById(R.id.update_btn);
        update_btn.setOnClickListener(this);
        pb = AnimationUtils.loadAnimation(this, R.anim.my_custom_pb);
        // A linear interpolator keeps the spinning update button at a steady speed.
        LinearInterpolator lir = new LinearInterpolator();
        pb.setInterpolator(lir);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread and fully redrawn on each resume, so changes made in the city picker show on
        // return.
        citys = config.data_list;
        initLayout();
        // Registered here and removed in onPause, so notifications only arrive while the screen is
        // in front; checkUpdating then syncs the button with updates already running.
        UpdateHandler.getSelf(this).addObserver(this);
        checkUpdating();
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

    
    /**
     * Clears all nine slots, then inflates one item per city, capped at nine, and turns the first
     * free slot into the add button. With three cities, slots 0 to 2 show cities, slot 3 adds a
     * city, and slots 4 to 8 stay blank and unclickable.
     */
    private void initLayout() {
        int length = 0;
        for(int i=0; i<9; i++) {
            cityViews[i].layout.removeAllViews();
            cityViews[i].layout.setOnClickListener(null);
            cityViews[i].layout.setOnLongClickListener(null);
            cityViews[i].layout.setBackgroundDrawable(null);
        }

        if(citys != null) {
            // Nine or more cities fill every slot and leave none for adding.
            if(citys.size() > 8) {
                length = 9;
            } else {
                length = citys.size();
            }
            for(int i = 0; i < length; i++) {
                RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.city_manage_item, null);
                cityViews[i].icon = (ImageView) view.findViewById(R.id.iv_icon);
                cityViews[i].seclected = (ImageView) view.findViewById(R.id.iv_seclected);
                cityViews[i].temperature = (TextView) view.findViewById(R.id.tv_temperature);
                cityViews[i].weather = (TextView) view.findViewById(R.id.tv_weather);
                cityViews[i].gps = (ImageView) view.findViewById(R.id.iv_gps);
                cityViews[i].city = (TextView) view.findViewById(R.id.tv_city);
                cityViews[i].update = (TextView) view.findViewById(R.id.tv_update_time);
                // The item is filled before it is attached to its slot.
                updateLayout(i);
                cityViews[i].layout.addView(view);
                cityViews[i].layout.setOnClickListener(this);
                cityViews[i].layout.setOnLongClickListener(this);
            }
        }
        if(length < 9) {
            // The add slot opens the city picker with no extra, unlike the change action in
            // onLongClick.
            cityViews[length].layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CityManageActivity.this, CityPickActivity.class);
                    startActivity(intent);
                }
            });
            // This background marks the free slot as the add button.
            cityViews[length].layout.setBackgroundResource(R.drawable.selector_city_manage_add_btn);
        }
    }

    private void updateLayout(int index) {
        WeatherData data = citys.get(index);
        // sunny and cloudy days keep the light background
        if (data.hasData == false
                || data.weathers[WeatherData.TODAY].getType(this) == WeatherData.SUNNY_DAY 
                || data.weathers[WeatherData.TODAY].getType(this) == WeatherData.CLOUDY_DAY) {
            cityViews[index].layout.setBackgroundResource(R.drawable.selector_city_manage_item_sunny);
        } else {
            cityViews[index].layout.setBackgroundResource(R.drawable.selector_city_manage_item_dark);
        }
        // Without data, the icon, temperature and description keep the freshly inflated item's
        // defaults.
        if (data.hasData) {
            cityViews[index].icon.setImageResource(getWeatherIcon(data.weathers[WeatherData.TODAY].getType(this)));
            cityViews[index].temperature.setText(data.temperatureNow + "\u00B0");
            cityViews[index].weather.setText(data.weathers[WeatherData.TODAY].getShortDescription());
        }
        // Cities are matched by their key, data.city, while the label shows relCity.
        if (data.city.equals(Config.getConfig(this).getCity())) {
            cityViews[index].seclected.setVisibility(View.VISIBLE);
        } else {
            cityViews[index].seclected.setVisibility(View.GONE);
        }
        cityViews[index].city.setText(data.relCity);
        // The entry whose key equals the auto-locate string gets the location marker.
        if(getString(R.string.auto_locate).equals(data.city)) {
            cityViews[index].gps.setVisibility(View.VISIBLE);
        } else {
            cityViews[index].gps.setVisibility(View.GONE);
        }
        // An update in progress takes precedence over the last update time.
        if(UpdateHandler.getSelf(this).isupdating(citys.get(index).city)) {
            cityViews[index].update.setText(R.string.data_is_updating);
        } else if(data.updateDate!=null) {
            if(DateUtils.isToday(data.updateDate.getTime())) {
                // A city updated today shows the clock time as hours and minutes.
                cityViews[index].update.setText(getString(R.string.updated_at) + DateFormat.format("kk:mm", data.updateDate));
            } else {
                // Age is shown in whole days, rounded down, with a minimum of one: 30 hours shows 1
                // and 50 hours shows 2.
                long interval = System.currentTimeMillis()-data.updateDate.getTime();
                if( interval < WeatherData.ONE_DAY_MS ) {
                    interval = WeatherData.ONE_DAY_MS;
                }
                cityViews[index].update.setText(String.format(getString(R.string.updated_at_days), interval/WeatherData.ONE_DAY_MS));
            }
        } else {
            // A city that was never updated gets a blank label.
            cityViews[index].update.setText("");
        }
    }

    private void deleteCity(int index) {
        // At least one city must remain, so deleting the last one only shows a toast.
        if(citys.size() >= 2) {
            config.deleteCity(citys.get(index).city);
            initLayout();
        } else {
            Toast.makeText(this, R.string.must_choose_one_city, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkUpdating() {
        // While UpdateHandler reports any update running, the button is disabled and spins;
        // otherwise it is enabled and still.
        if(UpdateHandler.getSelf(this).isupdating()) {
            update_btn.setClickable(false);
            update_btn.startAnimation(pb);
        } else {
            update_btn.setClickable(true);
            update_btn.clearAnimation();
        }
    }

    /**
     * View holder for one slot: layout is bound once in onCreate, the other views each time
     * initLayout inflates an item.
     */
    class CityItemView {
        LinearLayout          layout; 
        ImageView             icon;
        ImageView             seclected;
        TextView              temperature;
        TextView              weather;
        RelativeLayout        rLayout;
        ImageView             gps;
        TextView              city;
        TextView              update; 
    }

    private int getWeatherIcon(int WeatherType) {
        // Types not listed below fall back to the sunny-day icon.
        int id = R.drawable.large_icon_sunny_day;
        switch(WeatherType) {
        case WeatherData.SUNNY_DAY:
            id = R.drawable.large_icon_sunny_day;
            break;
        case WeatherData.SUNNY_NIGHT:
            id = R.drawable.large_icon_sunny_night;
            break;
        case WeatherData.CLOUDY_DAY:
            id = R.drawable.large_icon_cloudy_day;
            break;
        case WeatherData.CLOUDY_NIGHT:
            id = R.drawable.large_icon_cloudy_night;
            break;
        case WeatherData.RAINY_LIGHT:
            id = R.drawable.large_icon_rainy_light;
            break;
        case WeatherData.RAINY_HEAVY:
            id = R.drawable.large_icon_rainy_heavy;
            break;
        case WeatherData.RAINY_THUNDER:
            id = R.drawable.large_icon_rainy_thunder;
            break;
        case WeatherData.SNOWY:
            id = R.drawable.large_icon_snowy;
            break;                    
        case WeatherData.FOG:
            id = R.drawable.large_icon_fog;
            break;
        case WeatherData.DUST:
            id = R.drawable.large_icon_dust;
            break;
        case WeatherData.OVERCAST_DAY:
            id = R.drawable.large_icon_overcast_day;
            break;
        case WeatherData.OVERCAST_NIGHT:
            id = R.drawable.large_icon_overcast_night;
            break;
        }
        return id;
    }
    
    private int getClickIndex(View v) {
        // Finds the city slot whose container is v; when none matches, 0 is returned.
        int index = 0;
        for(int i=0; i<citys.size(); i++) {
            if(cityViews[i].layout == v) {
                index = i;
                break;
            }
        }
        return index;
    }


    @Override
    public void onClick(View v) {
        if (v == update_btn) {
             // With no cities there is nothing to refresh.
             if(citys==null||citys.size()<=0) {
                  return;
             }
            final ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network counts as offline, and only a toast is shown.
            boolean hasConnection = conMan.getActiveNetworkInfo() != null;
            if(hasConnection) {
                for (int i=0; i<citys.size(); i++) {
                    UpdateHandler.getSelf(this).update(citys.get(i).city);
                    // Every city is requested, but only those in the nine slots get the 'updating'
                    // label.
                    if (i < cityViews.length) {
                        cityViews[i].update.setText(R.string.data_is_updating);
                    }
                }
                // The button stays disabled and spinning until an observer notification finds no
                // update pending.
                update_btn.setClickable(false);
                update_btn.startAnimation(pb);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other click comes from a city slot, since the add slot has its own listener: the
            // city becomes current and the screen closes.
            final int index = getClickIndex(v);
            Config.getConfig(this).setCity(citys.get(index).city);
            finish();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final int index = getClickIndex(v);
        // Long press offers three actions by item position: 0 refreshes this city, 1 opens the
        // picker with the slot index under CITY_CHANGE, 2 deletes the city.
        new AlertDialog.Builder(this)
        .setTitle(citys.get(index).city)
        .setItems(R.array.city_manage_operate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case 0:
                    UpdateHandler.getSelf(CityManageActivity.this).update(citys.get(index).city);
                    // The index comes from a city slot, so it is below nine and the slot exists.
                    cityViews[index].update.setText(R.string.data_is_updating);
                    update_btn.setClickable(false);
                    update_btn.startAnimation(pb);
                    break;
                case 1:
                    Intent intent = new Intent(CityManageActivity.this, CityPickActivity.class);
                    intent.putExtra(CityPickActivity.CITY_CHANGE, index);
                    startActivity(intent);
                    break;
                case 2:
                    deleteCity(index);
                    break;
                }
            }
        })
        .show();
        // Returning true consumes the long press so the slot's click does not also fire.
        return true;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The button is released only once no update is pending anywhere, not when this one city
        // finishes.
        if(!UpdateHandler.getSelf(this).isupdating()) {
            update_btn.setClickable(true);
            update_btn.clearAnimation();
        }
        // data is the index in citys of the city whose update finished. Indexes beyond the list
        // are ignored, and cities beyond the ninth have no slot to redraw.
        int index = (Integer) data;
        Log.v(TAG, "update index:" + index);
        if(citys != null&&index<citys.size()) {
            // Any state other than STATE_SUCCESS is reported as a failed update for that city.
            if(citys.get(index).state!=WeatherData.STATE_SUCCESS) {
                Toast.makeText(this, citys.get(index).relCity+getString(R.string.city_updated_fail), Toast.LENGTH_LONG).show();
            }
            if (index < cityViews.length) {
                updateLayout(index);
            }
        }
    }
}
