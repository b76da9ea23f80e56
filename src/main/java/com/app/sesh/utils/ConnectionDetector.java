/*
 * Wraps a context so it can ask the system connectivity service whether an active network exists.
 */
package com.app.sesh.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * <p/>
 * ConnectionDetector is used to check whether the device connects to the Internet or not.
 */
public class ConnectionDetector {
    

    /**
     * Kept for the detector's lifetime and used only to look up the connectivity service.
     */
    private Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    /**
     * <p/>
     * Check whether the device connects to the Internet.
     *
     * @return true if device connects to the Internet or
     * false if device does not connect to the Internet.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            // Reflects only the active network's state, so true is also returned while it is still
            // connecting and does not prove the internet is reachable.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
        return false;
    }

}
