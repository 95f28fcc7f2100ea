/*
 * Holds one trip's vehicle, start and stop times, start and stop places, mileage readings and
 * drivers as parsed from JSON, and renders the two times as display text. The location and mileage
 * fields may be null when the source marked them null. The vehicle may also be null, because the
 * vehicle parser returns null when the vehicle's current record has no location.
 */
package com.zf.openmaticsairpullman.model.responseobjects;

import com.google.api.client.util.DateTime;
import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocationInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.Driver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BasicTripInfo {
    private BasicVehicleInfo vehicle;
    private DateTime startTime;
    private DateTime stopTime;
    private BasicLocationInfo startLocation;
    private BasicLocationInfo stopLocation;
    private Long startMileage;
    private Long stopMileage;
    private List<Driver> drivers;
    /**
     * The pattern gives the abbreviated weekday, then day.month.year with dots, then 12-hour time
     * with an AM/PM marker, in the default locale and the JVM's default time zone. Each trip owns
     * its own formatter because SimpleDateFormat keeps mutable state while formatting.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd.MM.yyyy, hh:mm a", Locale.getDefault());

    public BasicTripInfo(BasicVehicleInfo vehicle, DateTime startTime, DateTime stopTime, BasicLocationInfo startLocation,
                         BasicLocationInfo stopLocation, Long startMileage, Long stopMileage, List<Driver> drivers) {
        this.vehicle = vehicle;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.startLocation = startLocation;
        this.stopLocation = stopLocation;
        this.startMileage = startMileage;
        this.stopMileage = stopMileage;
        this.drivers = drivers;
    }

    public BasicVehicleInfo getVehicle() {
        return vehicle;
    }

    public void setVehicle(BasicVehicleInfo vehicle) {
        this.vehicle = vehicle;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getStopTime() {
        return stopTime;
    }

    public BasicLocationInfo getStartLocation() {
        return startLocation;
    }

    public BasicLocationInfo getStopLocation() {
        return stopLocation;
    }

    public Long getStartMileage() {
        return startMileage;
    }

    public Long getStopMileage() {
        return stopMileage;
    }

    public List<Driver> getDrivers() {
        return drivers;
    }

    /**
     * getValue gives epoch milliseconds, so the Date holds the same instant as the DateTime; a
     * null startTime throws NullPointerException.
     */
    public String getStartTimeFormattedString() {
        return sdf.format(new Date(startTime.getValue()));
    }

    public String getStopTimeFormattedString() {
        return sdf.format(new Date(stopTime.getValue()));
    }
}
