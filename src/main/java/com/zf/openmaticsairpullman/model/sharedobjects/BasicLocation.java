package com.zf.openmaticsairpullman.model.sharedobjects;

/**
 * A point in degrees. The constructor takes longitude first, as BasicLocationJsonParser passes it.
 */
public class BasicLocation {
    /**
     * Both in degrees; the constructor takes any double without a range check.
     */
    private double longitude;
    private double latitude;

    public BasicLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
