/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse of Play services location
 * (the device's Play services app cannot be had): the result of a settings check that passed.
 */
package com.google.android.gms.location;

/**
 * Carries nothing: the check passed.
 */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
