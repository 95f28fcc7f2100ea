/*
 * One timestamped vehicle sample holding speed, location and odometer reading, with the time
 * renderable as display text. Speed and totalMileage may be null, but the record parser never
 * returns a record with a null location.
 */
package com.zf.openmaticsairpullman.model.sharedobjects;

import com.google.api.client.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataRecord {
    private DateTime dataTimestamp;
    private Double speed;
    private BasicLocationInfo location;
    private Long totalMileage;
    /**
     * Uses the same pattern, default locale and default time zone as the trip's formatter, so
     * record times and trip times read alike.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd.MM.yyyy, hh:mm a", Locale.getDefault());

    public DataRecord(DateTime dataTimestamp, Double speed, BasicLocationInfo location, Long totalMileage) {
        this.dataTimestamp = dataTimestamp;
        this.speed = speed;
        this.location = location;
        this.totalMileage = totalMileage;
    }

    public DateTime getDataTimestamp() {
        return dataTimestamp;
    }

    public Double getSpeed() {
        return speed;
    }

    public BasicLocationInfo getLocation() {
        return location;
    }

    public Long getTotalMileage() {
        return totalMileage;
    }

    public String getDateTimeFormattedString() {
        return sdf.format(new Date(dataTimestamp.getValue()));
    }
}
