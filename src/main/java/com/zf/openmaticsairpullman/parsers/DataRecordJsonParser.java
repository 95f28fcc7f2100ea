/*
 * Builds a DataRecord from one record JSON object, or returns null instead of a record when its
 * location is null.
 */
package com.zf.openmaticsairpullman.parsers;

import com.google.api.client.util.DateTime;
import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocationInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRecordJsonParser implements JsonParser {
    private JSONObject dataRecordJson;

    public DataRecordJsonParser(JSONObject dataRecordJson) {
        this.dataRecordJson = dataRecordJson;
    }

    @Override
    public DataRecord getParsingResult() throws JSONException {
        return parseCurrentDataRecordJson(dataRecordJson);
    }

    private DataRecord parseCurrentDataRecordJson(JSONObject dataRecordJson) throws JSONException {
        // dataTimestamp is required RFC 3339 text, so every record returned here has a non-null
        // timestamp.
        DateTime dataTimestamp = new DateTime(dataRecordJson.getString("dataTimestamp"));

        Double speed;
        // Speed is read before the location check, so a malformed speed throws even for a record
        // that would later be discarded.
        if (dataRecordJson.getString("speed").equals("null")) {
            speed = null;
        } else {
            speed = dataRecordJson.getDouble("speed");
        }

        // A null location makes the record unusable: the trip parser skips such a record, and the
        // vehicle parser drops the whole vehicle.
        if (dataRecordJson.getString("location").equals("null")) {
            return null;
        } else {
            BasicLocationInfo location =
                    new BasicLocationInfoJsonParser(dataRecordJson.getJSONObject("location")).getParsingResult();

            Long totalMileage;
            if (dataRecordJson.getString("totalMileage").equals("null")) {
                totalMileage = null;
            } else {
                totalMileage = dataRecordJson.getLong("totalMileage");
            }

            return new DataRecord(dataTimestamp, speed, location, totalMileage);
        }
    }
}
