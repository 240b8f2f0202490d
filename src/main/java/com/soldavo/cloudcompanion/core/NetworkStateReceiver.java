/*
 * Turns each connectivity broadcast into one Wi-Fi state code and hands it to a listener held
 * statically. setOnNetworkChangedListener installs that listener, and onReceive asks
 * ConnectivityManager afresh on every broadcast.
 */
package com.soldavo.cloudcompanion.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The manifest's connectivity receiver: tells its listener 1 when Wi-Fi is connected, -1 when it
 * is not.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Static, so one listener serves every receiver instance the system creates for a broadcast;
     * setting another replaces the old one.
     */
    private static OnNetworkChangedListener _onNetworkChangedListener;

    public static void setOnNetworkChangedListener(OnNetworkChangedListener listener) {
        _onNetworkChangedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null Wi-Fi NetworkInfo counts as disconnected, so the listener gets -1 instead of the
        // call failing.
        int state = wifi != null && wifi.isConnected() ? 1 : -1;
        // Broadcasts that arrive before any listener is set are dropped, not kept for later.
        if (_onNetworkChangedListener != null)
            _onNetworkChangedListener.onChanged(state);
    }

    public interface OnNetworkChangedListener {
        void onChanged(int networkState);
    }
}
