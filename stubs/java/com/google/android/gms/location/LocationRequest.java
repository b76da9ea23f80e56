/*
 * Stand-in for com.google.android.gms.location.LocationRequest of Play services location (the
 * device's Play services app cannot be had): what FusedLocationProviderClient asks the platform
 * GPS provider for.
 */
package com.google.android.gms.location;

/**
 * The update interval is passed to LocationManager as the minimum time between fixes. Priority
 * is kept; the stand-in always uses the GPS provider.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = 102;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
