/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Play services
 * location (the device's Play services app cannot be had): location updates from the platform
 * LocationManager's GPS provider.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Made by LocationServices.getFusedLocationProviderClient. A callback is registered once across
 * all clients: requesting again with the same callback replaces its registration, and any client
 * can remove it. The platform's location permission checks apply as they are.
 */
public class FusedLocationProviderClient {
    private static final String TAG = "FusedLocationClient";
    /**
     * The platform registration made for each callback.
     */
    private static final Map<LocationCallback, Registration> REGISTRATIONS = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks the GPS provider for fixes no more often than the request's interval; each fix reaches
     * the callback on the given looper (the main looper when null). The task is complete when
     * returned.
     */
    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                             Looper looper) {
        removeListener(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                listener, looper != null ? looper : Looper.getMainLooper());
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(callback, new Registration(locationManager, listener));
        }
        Log.d(TAG, "requestLocationUpdates: every " + request.getInterval() + " ms from GPS");
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /**
     * Stops the updates registered for the callback, if any. The task is complete when returned.
     */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private void removeListener(LocationCallback callback) {
        Registration registration;
        synchronized (REGISTRATIONS) {
            registration = REGISTRATIONS.remove(callback);
        }
        if (registration != null) {
            registration.locationManager.removeUpdates(registration.listener);
        }
    }

    /**
     * A platform listener and the LocationManager it was registered with.
     */
    private static final class Registration {
        final LocationManager locationManager;
        final LocationListener listener;

        Registration(LocationManager locationManager, LocationListener listener) {
            this.locationManager = locationManager;
            this.listener = listener;
        }
    }
}
