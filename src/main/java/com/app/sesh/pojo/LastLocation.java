package com.app.sesh.pojo;

/**
 * The Safety Sesh creator's last known place, stored in Firebase under the group's session: the
 * address text and the coordinates. Keys: lastLocation, latitude, longitude.
 */
public class LastLocation {

    private String lastLocation;
    private double latitude;
    private double longitude;

    /**
     * Needed by Firebase to read the record back.
     */
    public LastLocation() {
    }

    public LastLocation(String lastLocation, double latitude, double longitude) {
        this.lastLocation = lastLocation;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(String lastLocation) {
        this.lastLocation = lastLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
