/*
 * Turns a JSON object with numeric longitude and latitude into a BasicLocation.
 */
package com.zf.openmaticsairpullman.parsers;

import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicLocationJsonParser implements JsonParser {
    private JSONObject basicLocationJson;

    public BasicLocationJsonParser(JSONObject basicLocationJson) {
        this.basicLocationJson = basicLocationJson;
    }

    @Override
    public BasicLocation getParsingResult() throws JSONException {
        return parseBasicLocationJson(basicLocationJson);
    }

    private BasicLocation parseBasicLocationJson(JSONObject basicLocationJson) throws JSONException {
        // getDouble throws JSONException when either key is missing or not a number. Longitude is
        // passed to the constructor before latitude, so the argument order must match
        // BasicLocation's constructor.
        double longitude = basicLocationJson.getDouble("longitude");
        double latitude = basicLocationJson.getDouble("latitude");

        return new BasicLocation(longitude, latitude);
    }
}
