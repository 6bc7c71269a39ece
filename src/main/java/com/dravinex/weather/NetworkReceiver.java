/*
 * Logs connectivity broadcasts and, when the connection is back, asks UpdateHandler to retry the
 * last failed update.
 */
package com.dravinex.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
         // The extra defaults to false, so a broadcast without it counts as connected and triggers
         // the retry.
         boolean noConnectivity =
        intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

         if (noConnectivity) {
           Log.i("NetworkReceiver", "netWork has lost");
         } else {
        	   Log.i("NetworkReceiver", "netWork has connected");
           UpdateHandler.getSelf(context).lastFailedUpdate();
         }
    }
}
