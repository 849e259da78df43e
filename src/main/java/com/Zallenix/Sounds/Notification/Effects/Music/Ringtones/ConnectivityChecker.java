/*
 * onReceive writes a static volatile flag on the main thread, and any thread can read it through
 * isConnected. Each broadcast recomputes it from the active network. A missing ConnectivityManager
 * or no active network counts as offline.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps whether the device has a connected network, from the CONNECTIVITY_CHANGE broadcasts
 * that the manifest routes here. Until the first one arrives, the device counts as connected.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    /**
     * Starts true, so downloads are allowed before any broadcast arrives.
     */
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        connected = network != null && network.isConnected();
    }
}
