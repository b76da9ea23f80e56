/*
 * Stand-in for com.google.android.gms.location.SettingsClient of Play services location (the
 * device's Play services app cannot be had): checks the platform GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Made by LocationServices.getSettingsClient.
 */
public class SettingsClient {
    private static final String TAG = "SettingsClient";

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * A task, complete when returned, that succeeds when the platform GPS provider is on and
     * fails with an ApiException (RESOLUTION_REQUIRED) when it is off.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            source.setResult(new LocationSettingsResponse());
        } else {
            Log.e(TAG, "checkLocationSettings: the GPS provider is off");
            source.setException(new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                    "The GPS location provider is off")));
        }
        return source.getTask();
    }
}
