/*
 * Pairs a trip's summary with its series of data records, reordered so that the newest timestamp
 * comes first before any caller can read them.
 */
package com.zf.openmaticsairpullman.model.responseobjects;

import com.zf.openmaticsairpullman.model.sharedobjects.DataRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExtendedTripInfo {
    private BasicTripInfo basicTripInfo;
    private List<DataRecord> dataRecords;

    public ExtendedTripInfo(BasicTripInfo basicTripInfo, List<DataRecord> dataRecords) {
        this.basicTripInfo = basicTripInfo;
        // Sorting happens once here, so getDataRecords returns newest-first order; the caller's
        // list is copied and left unchanged.
        this.dataRecords = sortDataRecordByTime(dataRecords);
    }

    public BasicTripInfo getBasicTripInfo() {
        return basicTripInfo;
    }

    public List<DataRecord> getDataRecords() {
        return dataRecords;
    }

    private List<DataRecord> sortDataRecordByTime(List<DataRecord> dataRecordList) {
        List<DataRecord> sortedList = new ArrayList<>(dataRecordList);
        DataRecord tempDataRecord;

        //Sorting data records by their timestamps, newest first
        for (int i = 0; i < sortedList.size(); i++) {
            for (int j = i + 1; j < sortedList.size(); j++) {
                Date date1 = new Date(sortedList.get(i).getDataTimestamp().getValue());
                Date date2 = new Date(sortedList.get(j).getDataTimestamp().getValue());
                if (date2.after(date1)) {
                    tempDataRecord = sortedList.get(i);
                    sortedList.set(i, sortedList.get(j));
                    sortedList.set(j, tempDataRecord);
                }
            }
        }

        return sortedList;
    }
}
