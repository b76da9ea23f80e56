package com.app.sesh.utils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the device's connectivity changes. While at least one listener is
 * registered it has a receiver for ConnectivityManager.CONNECTIVITY_ACTION on the application; each
 * broadcast is answered by reading the current state from ConnectivityManager and passing it to
 * every listener. CONNECTIVITY_ACTION is sticky, so the platform also delivers the last broadcast
 * when the receiver is registered, which gives the listeners the state at that moment.
 */
public class NetworkConnectionChecker {

    private static final String TAG = "NetworkConnectionChecker";

    private final Application application;
    private final ConnectivityManager connectivityManager;
    private final List<OnConnectivityChangedListener> listeners = new ArrayList<>();
    private boolean receiverRegistered;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean availableNow = isConnectedNow();
            Log.e(TAG, "connectivity changed, available: " + availableNow);
            // A copy, so a listener may unregister itself while being told.
            for (OnConnectivityChangedListener listener : new ArrayList<>(listeners)) {
                listener.connectivityChanged(availableNow);
            }
        }
    };

    public NetworkConnectionChecker(Application application) {
        this.application = application;
        this.connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Adds the listener (once) and starts watching connectivity if it is the first.
     */
    public void registerListener(OnConnectivityChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (!receiverRegistered) {
            application.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        }
    }

    /**
     * Removes the listener and stops watching connectivity when none is left.
     */
    public void unregisterListener(OnConnectivityChangedListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && receiverRegistered) {
            application.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
    }

    private boolean isConnectedNow() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Told the connectivity state each time it changes.
     */
    public interface OnConnectivityChangedListener {
        void connectivityChanged(boolean availableNow);
    }
}
