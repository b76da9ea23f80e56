/*
 * Stand-in for com.google.android.gms.location.LocationSettingsRequest of Play services location
 * (the device's Play services app cannot be had): the requests SettingsClient checks the
 * settings for.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Built with LocationSettingsRequest.Builder.
 */
public final class LocationSettingsRequest {
    private final List<LocationRequest> requests;

    LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests));
        }
    }
}
