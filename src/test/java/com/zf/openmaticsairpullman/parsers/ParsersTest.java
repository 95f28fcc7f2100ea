/*
 * Checks how the vehicle, trip and extended-trip JSON parsers treat null and missing-location
 * fields, feeding them JSON text built by the small string helpers below.
 */
package com.zf.openmaticsairpullman.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zf.openmaticsairpullman.model.responseobjects.BasicTripInfo;
import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;
import com.zf.openmaticsairpullman.model.responseobjects.ExtendedTripInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric is needed because org.json belongs to the Android framework, whose plain unit-test
 * jar has no working code for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * The location is spliced in raw, so passing "null" gives a JSON null, not a string.
     */
    private static String record(String time, String location) {
        return "{\"dataTimestamp\":\"" + time + "\",\"speed\":null,\"location\":" + location + ",\"totalMileage\":null}";
    }

    private static final String PLACE = "{\"basicLocation\":{\"longitude\":9.1,\"latitude\":45.4},\"address\":\"Via A\"}";

    private static String vehicle(String location, String driver) {
        return "{\"vehicleId\":5,\"registrationPlate\":\"XY\",\"vehicleName\":\"Bus\",\"currentDataRecord\":"
                + record("2026-12-12T08:00:00Z", location) + ",\"currentDriver\":" + driver + "}";
    }

    /**
     * Its vehicle has a location and a null driver, so it parses. The start and stop locations and
     * mileages are null, and the drivers array is empty.
     */
    private static String trip() {
        return "{\"vehicle\":" + vehicle(PLACE, "null") + ",\"startTime\":\"2026-12-12T08:00:00Z\","
                + "\"stopTime\":\"2026-12-12T09:00:00Z\",\"startLocation\":null,\"stopLocation\":null,"
                + "\"startMileage\":null,\"stopMileage\":null,\"drivers\":[]}";
    }

    @Test
    public void nullRules() throws Exception {
        // A current record with a null location makes the whole vehicle parse to null.
        assertNull(new BasicVehicleInfoJsonParser(new JSONObject(vehicle("null", "null"))).getParsingResult());

        BasicVehicleInfo vehicle = new BasicVehicleInfoJsonParser(new JSONObject(vehicle(PLACE, "null"))).getParsingResult();
        assertEquals("-1", vehicle.getCurrentDriver().getDriverCardNumber());
        // A null currentDriver becomes a placeholder with card "-1" and the string "null" as its
        // name.
        assertEquals("null", vehicle.getCurrentDriver().getDriverName());
        assertEquals(45.4, vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLatitude(), 0);
        assertEquals(9.1, vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLongitude(), 0);
        assertNull(vehicle.getCurrentDataRecord().getSpeed());

        BasicTripInfo trip = new BasicTripInfoJsonParser(new JSONObject(trip())).getParsingResult();
        assertNull(trip.getStartLocation());
        assertNull(trip.getStopLocation());
        assertNull(trip.getStartMileage());
        assertNull(trip.getStopMileage());
        assertEquals(0, trip.getDrivers().size());

        ExtendedTripInfo extended = new ExtendedTripInfoJsonParser(new JSONObject("{\"basicTripInfo\":" + trip()
                + ",\"dataRecords\":[" + record("2026-12-12T08:10:00Z", PLACE) + ","
                + record("2026-12-12T08:20:00Z", "null") + "," + record("2026-12-12T08:30:00Z", PLACE) + "]}"))
                .getParsingResult();
        // The middle record, with a null location, is dropped.
        assertEquals(2, extended.getDataRecords().size());
        // The last input record, at 08:30, comes first, and its timestamp prints with
        // milliseconds.
        assertEquals("2026-12-12T08:30:00.000Z", extended.getDataRecords().get(0).getDataTimestamp().toString());
    }
}
