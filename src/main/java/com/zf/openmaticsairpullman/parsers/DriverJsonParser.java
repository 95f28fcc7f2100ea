/*
 * Reads a driver JSON object's card number and name; both keys are required, and a missing one
 * throws JSONException.
 */
package com.zf.openmaticsairpullman.parsers;

import com.zf.openmaticsairpullman.model.sharedobjects.Driver;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverJsonParser implements JsonParser {
    private JSONObject driverJson;

    public DriverJsonParser(JSONObject driverJson) {
        this.driverJson = driverJson;
    }

    @Override
    public Driver getParsingResult() throws JSONException {
        return parseCurrentDriverJson(driverJson);
    }

    private Driver parseCurrentDriverJson(JSONObject currentDriverJson) throws JSONException {
        String driverCardNumber = currentDriverJson.getString("driverCardNumber");

        String driverName = currentDriverJson.getString("driverName");

        return new Driver(driverCardNumber, driverName);
    }
}
