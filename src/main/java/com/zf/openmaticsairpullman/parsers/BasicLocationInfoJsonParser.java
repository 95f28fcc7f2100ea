package com.zf.openmaticsairpullman.parsers;

import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocation;
import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocationInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses {"basicLocation": {...}, "address": "..."}. Both keys are required; a missing key or a
 * JSON null throws JSONException.
 */
public class BasicLocationInfoJsonParser implements JsonParser {
    private JSONObject basicLocationInfoJson;

    public BasicLocationInfoJsonParser(JSONObject basicLocationInfoJson) {
        this.basicLocationInfoJson = basicLocationInfoJson;
    }

    @Override
    public BasicLocationInfo getParsingResult() throws JSONException {
        return parseBasicLocationInfoJson(basicLocationInfoJson);
    }

    private BasicLocationInfo parseBasicLocationInfoJson(JSONObject basicLocationInfoJson) throws JSONException {
        BasicLocation basicLocation =
                new BasicLocationJsonParser(basicLocationInfoJson.getJSONObject("basicLocation")).getParsingResult();

        // getString throws on a JSON null, so a location without an address fails the whole parse.
        String address = basicLocationInfoJson.getString("address");

        return new BasicLocationInfo(basicLocation, address);
    }
}
