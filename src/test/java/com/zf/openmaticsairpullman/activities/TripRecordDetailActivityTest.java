/*
 * Robolectric tests for TripRecordDetailActivity, which shows one trip's header (plate, addresses,
 * start time, distance, duration, drivers) and its route on a map. A trip arrives either from a
 * click in the trips list, with the period and vehicle as intent extras, or by setting the static
 * TripRecordDetailActivity.trip and sending "update_trip_details", which the activity handles once
 * the main looper idles. The tests also check that the window refuses touches while a trip loads
 * and that a trip received before the map exists is still drawn.
 */
package com.zf.openmaticsairpullman.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.api.client.util.DateTime;
import com.zf.openmaticsairpullman.FleetAppTestBase;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.model.responseobjects.BasicTripInfo;
import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;
import com.zf.openmaticsairpullman.model.responseobjects.ExtendedTripInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.Driver;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TripRecordDetailActivityTest extends FleetAppTestBase {

    @Test
    public void tripDetailShowsTheHeaderAndTheRouteOnItsBounds() throws Exception {
        // The row must be scrolled to and laid out before it has a view holder, because
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        MainActivity main = openTripsOf("AB123CD");
        RecyclerView trips = (RecyclerView) main.findViewById(R.id.trips_list_recycler_view);
        trips.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup oldestTrip = (ViewGroup) trips.findViewHolderForAdapterPosition(2).itemView;
        ((ViewGroup) oldestTrip.findViewById(R.id.trip_item_ripple)).getChildAt(0).performClick();
        // The intent started by the list is taken from the application's shadow and replayed into
        // a new activity, so the detail screen gets the list's own extras.
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();

        TripRecordDetailActivity detail = Robolectric.buildActivity(TripRecordDetailActivity.class, intent).setup().get();
        // Loading is asynchronous, and the shade going away marks that the trip has been shown.
        waitFor(() -> detail.findViewById(R.id.trip_details_shadow_tv).getVisibility() == View.GONE);

        assertEquals("AB123CD", text(detail, R.id.trip_record_detail_registration_plate));
        assertEquals("Viale Monza 12, 20127 Milano", text(detail, R.id.trip_record_detail_start_value_address));
        assertEquals("Piazza del Duomo 1, 20122 Milano", text(detail, R.id.trip_record_detail_end_value_address));
        assertEquals(TripRecordDetailActivity.trip.getBasicTripInfo().getStartTimeFormattedString(),
                text(detail, R.id.trip_record_detail_start_value_time));
        // "12.35 km" and "0:18 h" follow the same rules the last test below checks with its own
        // numbers.
        assertEquals("12.35 km", text(detail, R.id.trip_record_detail_distance_value_km));
        assertEquals("0:18 h", text(detail, R.id.trip_record_detail_distance_value_time));
        assertEquals("Marco Rossi, Anna Ferri", text(detail, R.id.trip_record_detail_driver_value_name));

        GoogleMap map = map(detail, R.id.trip_record_detail_map_view);
        // One polyline through three points, with three markers: positions 0 and 2 carry the blue
        // circle, and position 1 carries the intermediate point icon.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(3, map.getMarkers().size());
        assertEquals(R.drawable.route_circle_blue, iconOf(map.getMarkers().get(0)));
        assertEquals(R.drawable.route_intermediate_point, iconOf(map.getMarkers().get(1)));
        assertEquals(R.drawable.route_circle_blue, iconOf(map.getMarkers().get(2)));
        // The camera target is compared with fixed coordinates to within 1e-9 degrees.
        assertEquals(45.47115, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(9.2075, map.getCameraPosition().target.longitude, 1e-9);

        // The header arrow toggles the details panel: the first click hides it and the second
        // shows it again.
        detail.findViewById(R.id.trip_record_detail_header_arrow).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.trip_record_detail_details).getVisibility());
        detail.findViewById(R.id.trip_record_detail_header_arrow).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.trip_record_detail_details).getVisibility());
    }

    /**
     * Builds a minimal trip in the static field the activity reads. It starts at epoch 0 and ends
     * after the given seconds, so the shown duration comes only from seconds, and its route list
     * is empty. A null mileage leaves the distance unknown.
     */
    private static void setTrip(long seconds, Long startMileage, Long stopMileage, Driver... drivers) {
        BasicVehicleInfo vehicle = new BasicVehicleInfo(7, "ZZ000ZZ", "Bus", null, new Driver());
        TripRecordDetailActivity.trip = new ExtendedTripInfo(new BasicTripInfo(vehicle, new DateTime(0L),
                new DateTime(seconds * 1000), null, null, startMileage, stopMileage, Arrays.asList(drivers)),
                new ArrayList<>());
    }

    /**
     * Also sends the update broadcast and idles the looper, so the views are redrawn before the
     * caller asserts.
     */
    private static void show(TripRecordDetailActivity detail, long seconds, Long startMileage, Long stopMileage,
                             Driver... drivers) {
        setTrip(seconds, startMileage, stopMileage, drivers);
        detail.sendBroadcast(new Intent("update_trip_details"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A one-hour period as UTC timestamp strings. It carries no vehicle_id, so callers add one
     * when a load should start.
     */
    private Intent period() {
        return new Intent(context, TripRecordDetailActivity.class)
                .putExtra("start_date", "2026-12-12T08:00:00.000Z").putExtra("stop_date", "2026-12-12T09:00:00.000Z");
    }

    /**
     * The window counts as touchable when FLAG_NOT_TOUCHABLE is clear in its layout params.
     */
    private static boolean isTouchable(TripRecordDetailActivity detail) {
        return (detail.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void touchIsBlockedOnlyWhileATripLoads() throws Exception {
        // Built with create, start and resume only, so the load for vehicle 1 is still running and
        // the window refuses touches.
        TripRecordDetailActivity detail = Robolectric.buildActivity(TripRecordDetailActivity.class,
                period().putExtra("vehicle_id", 1L)).create().start().resume().get();
        assertFalse(isTouchable(detail));
        // Back cancels the load. Once "update_trip_details_cancelled" is seen, touches are allowed
        // again and the shade is hidden.
        detail.onBackPressed();
        waitFor(() -> countBroadcasts("update_trip_details_cancelled") == 1);
        assertTrue(isTouchable(detail));
        assertEquals(View.GONE, detail.findViewById(R.id.trip_details_shadow_tv).getVisibility());

        // Without network the same launch leaves the window touchable right after setup.
        setNoNetwork();
        detail = Robolectric.buildActivity(TripRecordDetailActivity.class, period().putExtra("vehicle_id", 1L)).setup().get();
        assertTrue(isTouchable(detail));
    }

    @Test
    public void aTripThatArrivesBeforeTheMapIsDrawnOnceTheMapIsReady() {
        // The trip is set and delivered before the map is fetched. The header already shows the
        // plate, and the single polyline found once the map is obtained shows the early trip was
        // drawn when the map became ready.
        TripRecordDetailActivity detail = Robolectric.buildActivity(TripRecordDetailActivity.class, period())
                .create().start().resume().get();
        setTrip(60, null, null);
        receiveNow(new Intent("update_trip_details"));
        assertEquals("ZZ000ZZ", text(detail, R.id.trip_record_detail_registration_plate));

        assertEquals(1, map(detail, R.id.trip_record_detail_map_view).getPolylines().size());
    }

    @Test
    public void distanceDurationAndDriversFollowTheirRules() {
        TripRecordDetailActivity detail = Robolectric.buildActivity(TripRecordDetailActivity.class, period()).setup().get();

        // 13345 − 1000 = 12345 of mileage shows as "12.35 km". 3690 s, which is 61.5 minutes,
        // shows "1:01 h", while 3691 s below shows "1:02 h", so an exact half minute is not
        // rounded up. Only "C7" is listed beside an empty driver, and a trip without a start
        // address shows the unknown start text.
        show(detail, 3690, 1000L, 13345L, new Driver("C7", "null"), new Driver());
        assertEquals("12.35 km", text(detail, R.id.trip_record_detail_distance_value_km));
        assertEquals("1:01 h", text(detail, R.id.trip_record_detail_distance_value_time));
        assertEquals("C7", text(detail, R.id.trip_record_detail_driver_value_name));
        assertEquals(detail.getString(R.string.unknown_start_location),
                text(detail, R.id.trip_record_detail_start_value_address));

        // A null start mileage makes the distance unknown. Two empty drivers give the unknown text
        // twice, joined by ", ".
        show(detail, 3691, null, 13345L, new Driver(), new Driver());
        assertEquals(detail.getString(R.string.unknown_distance), text(detail, R.id.trip_record_detail_distance_value_km));
        assertEquals("1:02 h", text(detail, R.id.trip_record_detail_distance_value_time));
        String unknown = detail.getString(R.string.unknown_driver);
        assertEquals(unknown + ", " + unknown, text(detail, R.id.trip_record_detail_driver_value_name));

        // 7500 s is exactly 125 minutes, shown as "2:05" with the minutes padded to two digits. No
        // drivers at all still yields one unknown text.
        show(detail, 7500, null, null);
        assertEquals("2:05 h", text(detail, R.id.trip_record_detail_distance_value_time));
        assertEquals(unknown, text(detail, R.id.trip_record_detail_driver_value_name));
    }
}
