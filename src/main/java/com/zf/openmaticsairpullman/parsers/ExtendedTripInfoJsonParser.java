/*
 * Builds an ExtendedTripInfo from JSON holding a basicTripInfo object and a dataRecords array, and
 * keeps only records whose location was present. The kept records are gathered in array order;
 * ExtendedTripInfo's constructor then reorders them newest first.
 */
package com.zf.openmaticsairpullman.parsers;

import com.zf.openmaticsairpullman.model.responseobjects.BasicTripInfo;
import com.zf.openmaticsairpullman.model.responseobjects.ExtendedTripInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.DataRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedTripInfoJsonParser implements JsonParser {
    private JSONObject extendedTripInfoJson;

    public ExtendedTripInfoJsonParser(JSONObject extendedTripInfoJson) {
        this.extendedTripInfoJson = extendedTripInfoJson;
    }

    @Override
    public ExtendedTripInfo getParsingResult() throws JSONException {
        return parseExtendedTripInfoJson(extendedTripInfoJson);
    }

    private ExtendedTripInfo parseExtendedTripInfoJson(JSONObject extendedTripInfoJson) throws JSONException {
        //Read basic trip info
        BasicTripInfo basicTripInfo =
                new BasicTripInfoJsonParser(extendedTripInfoJson.getJSONObject("basicTripInfo")).getParsingResult();

        //Read data records
        List<DataRecord> dataRecords = new ArrayList<>();
        // A missing array, or a JSONException from any single record, aborts the whole parse
        // rather than skipping that record.
        JSONArray dataRecordsJsonArray = extendedTripInfoJson.getJSONArray("dataRecords");
        for (int i = 0; i < dataRecordsJsonArray.length(); i++) {
            JSONObject dataRecordJson = dataRecordsJsonArray.getJSONObject(i);

            DataRecord dataRecord = new DataRecordJsonParser(dataRecordJson).getParsingResult();

            //Add data record only if data is not missing
            if (dataRecord != null) {
                // Records that reach this point already have a timestamp and a location set by the
                // record parser.
                if (dataRecord.getDataTimestamp() != null && dataRecord.getLocation() != null) {
                    // The stored record comes from parsing the same JSON object again, which gives
                    // a new instance with the same content as the one just checked.
                    dataRecords.add(new DataRecordJsonParser(dataRecordJson).getParsingResult());
                }
            }
        }

        return new ExtendedTripInfo(basicTripInfo, dataRecords);
    }
}
