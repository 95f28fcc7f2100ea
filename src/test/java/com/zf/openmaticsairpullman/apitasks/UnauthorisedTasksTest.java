/*
 * With a wrong password saved, runs the four API tasks and expects each to report false. It also
 * expects them to leave the shared static vehicle, trip and detail data as it was and to send none
 * of their result broadcasts. Each get is bounded to 10 seconds, so a request that hangs fails the
 * test instead of blocking it.
 */
package com.zf.openmaticsairpullman.apitasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zf.openmaticsairpullman.FleetAppTestBase;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.activities.MainActivity;
import com.zf.openmaticsairpullman.activities.TripRecordDetailActivity;
import com.zf.openmaticsairpullman.fragments.TripsRecordListFragment;
import com.zf.openmaticsairpullman.model.responseobjects.BasicTripInfo;
import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UnauthorisedTasksTest extends FleetAppTestBase {

    @Test
    public void answered401TheTasksFailAndKeepThePreviousData() throws Exception {
        Utils.saveCredentials(context, USER, "wrong");
        Map<String, BasicVehicleInfo> vehicles = new HashMap<>();
        // A fresh map is installed so assertSame can later show that no task replaced it.
        MainActivity.vehicles = vehicles;
        // The trips map is held by reference for the same identity check.
        Map<String, BasicTripInfo> trips = TripsRecordListFragment.basicTrips;
        Date start = new Date(0);
        Date stop = new Date();

        assertFalse(new ActiveVehiclesFromTimeTask(context).execute().get(10, TimeUnit.SECONDS));
        assertFalse(new BasicInfoByVehiclesTask(context).execute(Arrays.asList(1L, 2L)).get(10, TimeUnit.SECONDS));
        assertFalse(new BasicTripInfoTask(context, start, stop).execute(1L).get(10, TimeUnit.SECONDS));
        assertFalse(new ExtendedTripInfoTask(context, start, stop).execute(1L).get(10, TimeUnit.SECONDS));
        waitFor(() -> true);

        assertSame(vehicles, MainActivity.vehicles);
        assertSame(trips, TripsRecordListFragment.basicTrips);
        assertNull(TripRecordDetailActivity.trip);
        // The sum is zero only if none of the three result broadcasts was sent.
        assertEquals(0, countBroadcasts("refresh_completed") + countBroadcasts("update_trips")
                + countBroadcasts("update_trip_details"));
    }
}
