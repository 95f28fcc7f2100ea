/*
 * Builds a BasicVehicleInfo from a vehicle JSON object using the data record and driver parsers. A
 * vehicle whose current record has a null location comes back as null instead of an object.
 */
package com.zf.openmaticsairpullman.parsers;

import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.DataRecord;
import com.zf.openmaticsairpullman.model.sharedobjects.Driver;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicVehicleInfoJsonParser implements JsonParser {
    private JSONObject basicVehicleInfoJson;

    public BasicVehicleInfoJsonParser(JSONObject basicVehicleInfoJson) {
        this.basicVehicleInfoJson = basicVehicleInfoJson;
    }

    @Override
    public BasicVehicleInfo getParsingResult() throws JSONException {
        return parseVehicleInfoJson(basicVehicleInfoJson);
    }

    private BasicVehicleInfo parseVehicleInfoJson(JSONObject vehicleInfoJson) throws JSONException {
        long vehicleId = vehicleInfoJson.getLong("vehicleId");

        String registrationPlate = vehicleInfoJson.getString("registrationPlate");

        String vehicleName = vehicleInfoJson.getString("vehicleName");

        // currentDataRecord must be a JSON object; a JSON null here throws JSONException before
        // the null check below is reached.
        DataRecord currentDataRecord =
                new DataRecordJsonParser(vehicleInfoJson.getJSONObject("currentDataRecord")).getParsingResult();

        // The record parser returns null when the record's location is null, and that drops the
        // whole vehicle. Callers such as the trip parser must therefore accept a null vehicle.
        if (currentDataRecord == null) {
            return null;
        } else {
            Driver currentDriver;

            // A null current driver becomes the placeholder Driver, so
            // BasicVehicleInfo.getCurrentDriver is never null when built here.
            if (vehicleInfoJson.getString("currentDriver").equals("null")) {
                currentDriver = new Driver();
            } else {
                currentDriver =
                        new DriverJsonParser(vehicleInfoJson.getJSONObject("currentDriver")).getParsingResult();
            }

            return new BasicVehicleInfo(vehicleId, registrationPlate, vehicleName, currentDataRecord, currentDriver);
        }
    }
}
