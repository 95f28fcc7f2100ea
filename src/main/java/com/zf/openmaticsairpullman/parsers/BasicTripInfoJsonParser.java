/*
 * Builds a BasicTripInfo from a trip JSON object and hands the vehicle, locations and drivers to
 * their own parsers. Every key read here is required: vehicle, startTime, stopTime, both
 * locations, both mileages and drivers. A missing key throws JSONException and aborts the whole
 * trip.
 */
package com.zf.openmaticsairpullman.parsers;

import com.google.api.client.util.DateTime;
import com.zf.openmaticsairpullman.model.responseobjects.BasicTripInfo;
import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocationInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.Driver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicTripInfoJsonParser implements JsonParser {
    private JSONObject basicTripInfoJson;

    public BasicTripInfoJsonParser(JSONObject basicTripInfoJson) {
        this.basicTripInfoJson = basicTripInfoJson;
    }

    @Override
    public BasicTripInfo getParsingResult() throws JSONException {
        return parseBasicTripInfoJson(basicTripInfoJson);
    }

    private BasicTripInfo parseBasicTripInfoJson(JSONObject basicTripInfoJson) throws JSONException {
        BasicVehicleInfo vehicle =
                new BasicVehicleInfoJsonParser(basicTripInfoJson.getJSONObject("vehicle")).getParsingResult();

        // Times are RFC 3339 text parsed by the DateTime string constructor, which throws
        // NumberFormatException on malformed text rather than JSONException.
        DateTime startTime = new DateTime(basicTripInfoJson.getString("startTime"));
        DateTime stopTime = new DateTime(basicTripInfoJson.getString("stopTime"));

        BasicLocationInfo startLocation;
        // The project's own parser comment notes that getString turns a JSON null into the text
        // "null", so this test maps a JSON null to a null field. Any other value must be an
        // object, or getJSONObject throws.
        if (basicTripInfoJson.getString("startLocation").equals("null")) {
            startLocation = null;
        } else {
            startLocation =
                    new BasicLocationInfoJsonParser(basicTripInfoJson.getJSONObject("startLocation")).getParsingResult();
        }

        BasicLocationInfo stopLocation;
        if (basicTripInfoJson.getString("stopLocation").equals("null")) {
            stopLocation = null;
        } else {
            stopLocation =
                    new BasicLocationInfoJsonParser(basicTripInfoJson.getJSONObject("stopLocation")).getParsingResult();
        }

        Long startMileage;
        // Uses the same null test as the locations; otherwise getLong converts the value, and a
        // value it cannot convert throws JSONException.
        if (basicTripInfoJson.getString("startMileage").equals("null")) {
            startMileage = null;
        } else {
            startMileage = basicTripInfoJson.getLong("startMileage");
        }

        Long stopMileage;
        if (basicTripInfoJson.getString("stopMileage").equals("null")) {
            stopMileage = null;
        } else {
            stopMileage = basicTripInfoJson.getLong("stopMileage");
        }

        // An empty drivers array yields an empty list, never null, and the drivers keep the
        // array's order.
        List<Driver> drivers = new ArrayList<>();
        JSONArray driversJsonArray = basicTripInfoJson.getJSONArray("drivers");
        for (int i = 0; i < driversJsonArray.length(); i++) {
            JSONObject driverJson = driversJsonArray.getJSONObject(i);
            drivers.add(new DriverJsonParser(driverJson).getParsingResult());
        }

        return new BasicTripInfo(vehicle, startTime, stopTime, startLocation, stopLocation, startMileage, stopMileage, drivers);
    }
}
