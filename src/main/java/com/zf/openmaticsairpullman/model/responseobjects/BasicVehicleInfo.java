/*
 * Carries a vehicle's id, registration plate, name, latest data record and current driver; every
 * field is set once in the constructor and only read afterwards.
 */
package com.zf.openmaticsairpullman.model.responseobjects;

import com.zf.openmaticsairpullman.model.sharedobjects.DataRecord;
import com.zf.openmaticsairpullman.model.sharedobjects.Driver;

public class BasicVehicleInfo {
    private long vehicleId;
    private String registrationPlate;
    private String vehicleName;
    /**
     * When built by the vehicle parser this is never null, because that parser returns no vehicle
     * at all if the record is missing.
     */
    private DataRecord currentDataRecord;
    /**
     * If the source has no current driver, the parser stores a placeholder Driver from the
     * no-argument constructor rather than null.
     */
    private Driver currentDriver;

    public BasicVehicleInfo(long vehicleId, String registrationPlate, String vehicleName, DataRecord currentDataRecord,
                            Driver currentDriver) {
        this.vehicleId = vehicleId;
        this.registrationPlate = registrationPlate;
        this.vehicleName = vehicleName;
        this.currentDataRecord = currentDataRecord;
        this.currentDriver = currentDriver;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public String getRegistrationPlate() {
        return registrationPlate;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public DataRecord getCurrentDataRecord() {
        return currentDataRecord;
    }

    public Driver getCurrentDriver() {
        return currentDriver;
    }
}
