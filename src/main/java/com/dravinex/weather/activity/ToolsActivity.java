/*
 * Shows a grid of companion tools. Tapping one launches it when its package is installed, and
 * otherwise offers to download it through UpdateService. Parallel arrays describe the tools: name
 * and icon ids fill the grid, and package name, version code and download location feed the
 * download request. onCreate builds one grid item per name id, and the item click listener maps a
 * grid position to a launchApp call.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.dravinex.util.UpdateService;
import com.dravinex.weather.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolsActivity extends Activity {
    /**
     * Entries at the same index across these arrays describe the same tool.
     */
    String toolsName[] = {"com.dravinex.perpetualcalendar"};
    String toolsVersioncode[]= {"1.0.0.0"};
    String toolsUrl[] = {"http://tools.example/manager/upload/PerpetualCalendar_V1.0.0.0.apk"};
    int tools_name_id[] = {R.string.tools_almanac};
    int tools_icon_id[] = {R.drawable.tools_almanac};
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.tools);
        GridView gv = (GridView) findViewById(R.id.gridView1);  
        ArrayList<HashMap<String, Object>> toolsList = new ArrayList<HashMap<String, Object>>();

        // The grid gets as many items as tools_name_id has entries.
        for (int i = 0; i<tools_name_id.length; i++) {  
                HashMap<String, Object> map = new HashMap<String, Object>();  
                map.put("ItemIcon", tools_icon_id[i]);  
                map.put("ItemText", getString(tools_name_id[i]));  
                toolsList.add(map);  
        }  
        
        // Keys and view ids pair up by position: ItemIcon fills tool_icon and ItemText fills
        // tool_text.
        SimpleAdapter sa = new SimpleAdapter(this, toolsList, R.layout.tools_item,  
                new String[] {"ItemIcon", "ItemText"},   
                new int[] {R.id.tool_icon, R.id.tool_text});  
        gv.setAdapter(sa);  
        gv.setOnItemClickListener(new gridViewOnClickListener());  
    }

    /**
     * Treats a missing PackageInfo, which NameNotFoundException leaves as null, as not installed.
     * Returns 0 on every path.
     */
    private int launchApp(String appName, String launchActivity) {
        PackageInfo packageInfo = null;  
        try {
            packageInfo = getPackageManager().getPackageInfo(appName, 0);   
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
            
        if(packageInfo ==null) {
            // Not installed: offer to download and install it
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tools_non_existent);
            // Yes starts UpdateService with the download URI as data, the version code and package
            // name as extras, and START_UPDATE_ACTION. The values are always taken from entry 0 of
            // the tool arrays.
            builder.setPositiveButton(R.string.tools_yes,new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,
                        int whichButton) {
                    Intent intent = new Intent(ToolsActivity.this, UpdateService.class);
                    intent.setData(Uri.parse(toolsUrl[0]));
                    intent.putExtra(UpdateService.EXTRA_VERSION_CODE, toolsVersioncode[0]);
                    intent.putExtra(UpdateService.EXTRA_APP_NAME,toolsName[0]);
                    intent.setAction(UpdateService.START_UPDATE_ACTION);
                    startService(intent);
                }
             });
            
            builder.setNegativeButton(R.string.tools_no,new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int whichButton) {   
                    dialog.dismiss();
                }   
            });   
            
            AlertDialog alert = builder.create(); 
            alert.show();
        } else {   
            // Uses an explicit component, package plus activity class, so only that activity is
            // started; the action is set to VIEW.
            Intent intent =new Intent();     
            ComponentName cn = new ComponentName(appName, launchActivity);
            intent.setComponent(cn);
            intent.setAction("android.intent.action.VIEW");
            startActivity(intent);
        } 
        return 0;
    }
/**
 * Non-static inner class so it can call launchApp on the enclosing activity. Only position 0 is
 * mapped, and taps on any other position do nothing.
 */
class gridViewOnClickListener implements AdapterView.OnItemClickListener{

    public void onItemClick(AdapterView<?> parent, View view, int position,  
            long id) {  
        switch(position){
        case 0: launchApp("com.dravinex.perpetualcalendar", "com.dravinex.perpetualcalendar.PerpetualCalendarActivity");
        break;
        default:
        break;
        }
    }

    }
}
