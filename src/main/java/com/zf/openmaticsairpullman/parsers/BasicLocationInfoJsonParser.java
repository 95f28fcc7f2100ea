package com.zf.openmaticsairpullman.parsers;

import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocation;
import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocationInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses {"basicLocation": {...}, "address": "..."}. Both keys are required; a missing key or a
 * JSON null basicLocation throws JSONException.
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

        // getString turns a JSON null into the text "null", which the screens show as an unknown address.
        String address = basicLocationInfoJson.getString("address");

        return new BasicLocationInfo(basicLocation, address);
    }
}
