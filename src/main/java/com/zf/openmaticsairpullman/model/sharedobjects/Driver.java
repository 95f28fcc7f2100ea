/*
 * Identifies a driver by card number and name.
 */
package com.zf.openmaticsairpullman.model.sharedobjects;

public class Driver {
    private String driverCardNumber;
    private String driverName;

    /**
     * Placeholder for an absent driver, with card number "-1" and the literal text "null" as name;
     * the vehicle parser uses it instead of a null reference.
     */
    public Driver() {
        driverCardNumber = "-1";
        driverName = "null";
    }

    public Driver(String driverCardNumber, String driverName) {
        this.driverCardNumber = driverCardNumber;
        this.driverName = driverName;
    }

    public String getDriverCardNumber() {
        return driverCardNumber;
    }

    public String getDriverName() {
        return driverName;
    }
}
