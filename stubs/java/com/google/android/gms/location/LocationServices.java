/*
 * Stand-in for com.google.android.gms.location.LocationServices of Play services location (the
 * device's Play services app cannot be had): hands out the clients that work over the platform
 * LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

/**
 * Entry point of the location stand-in.
 */
public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
