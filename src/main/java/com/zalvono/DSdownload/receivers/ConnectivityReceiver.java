package com.zalvono.DSdownload.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvono.DSdownload.services.ConnectivityService;

/**
 * Registered by App for network changes and for the relay update sent when the app comes to the
 * foreground. Each starts ConnectivityService, which re-resolves the relay addresses.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.startService(new Intent(context, ConnectivityService.class));
        } catch (IllegalStateException e) {
            // A network change while the app is in the background may not start a service.
            Log.w(TAG, "onReceive: " + intent.getAction(), e);
        }
    }
}
