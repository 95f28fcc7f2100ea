/*
 * Pairs a coordinate object with its address text; the address may be the literal text "null" when
 * the source gave no address.
 */
package com.zf.openmaticsairpullman.model.sharedobjects;

public class BasicLocationInfo {
    private BasicLocation basicLocation;
    private String address;

    public BasicLocationInfo(BasicLocation basicLocation, String address) {
        this.basicLocation = basicLocation;
        this.address = address;
    }

    public BasicLocation getBasicLocation() {
        return basicLocation;
    }

    public String getAddress() {
        return address;
    }
}
