/*
 * Stand-in for com.google.android.gms.location.LocationCallback of Play services location (the
 * device's Play services app cannot be had): receives the fixes of requestLocationUpdates.
 */
package com.google.android.gms.location;

/**
 * Called on the looper given to requestLocationUpdates.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
