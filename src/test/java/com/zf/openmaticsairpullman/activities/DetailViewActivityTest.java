/*
 * Opens the vehicle detail screen for plates in the server's data once the main screen has loaded
 * its vehicles, then checks the texts, the map marker and the trip-record button. The button must
 * finish the detail screen and leave the main screen showing the trips list for that vehicle, with
 * the period filter visible. A second test delivers a finished-refresh broadcast before the detail
 * map is ready and checks that the map still ends with a single marker. The last test covers the
 * inactive state, the hour-and-minute time format and the texts shown when values are missing.
 */
package com.zf.openmaticsairpullman.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.zf.openmaticsairpullman.FleetAppTestBase;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.fragments.TripsRecordListFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DetailViewActivityTest extends FleetAppTestBase {

    private DetailViewActivity openDetail(String registrationPlate) {
        Intent intent = new Intent(context, DetailViewActivity.class).putExtra("registration plate", registrationPlate);
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
        // Idling runs the map's ready callback and any other posted work, so the screen is
        // complete before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    @Test
    public void detailShowsTheVehicleAndItsTripRecordReopensTheTrips() throws Exception {
        // The main screen's first refresh is awaited first; the trip-record check below inspects
        // this same activity.
        MainActivity main = startMain();
        DetailViewActivity detail = openDetail("AB123CD");

        assertEquals("AB123CD", text(detail, R.id.detail_view_registration_plate));
        assertEquals(detail.getString(R.string.active), text(detail, R.id.detail_view_status));
        assertEquals("1 min", text(detail, R.id.detail_view_time));
        assertEquals("Via Ettore Ponti 10, 20143 Milano", text(detail, R.id.address_value));
        assertEquals("45.440500, 9.164000", text(detail, R.id.coordinates_value));
        assertEquals("42.50", text(detail, R.id.speed_value));
        assertEquals("Marco Rossi", text(detail, R.id.driver_value));
        GoogleMap map = map(detail, R.id.map_detail_view);
        assertEquals(1, map.getMarkers().size());
        assertEquals(R.drawable.pin_active, iconOf(map.getMarkers().get(0)));
        // The camera is centred on the vehicle's own coordinates, the same ones shown as text
        // above.
        assertEquals(new LatLng(45.4405, 9.164), map.getCameraPosition().target);

        detail.findViewById(R.id.detail_view_trip_record).performClick();
        // The detail screen finishes as soon as the button is clicked; the rest happens on the
        // main screen.
        assertTrue(detail.isFinishing());
        // One second of looper time lets the main screen handle what the click sent and commit the
        // trips fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment trips = main.getSupportFragmentManager().findFragmentByTag(TripsRecordListFragment.TAG);
        // The trips list receives the vehicle's id and plate as fragment arguments, and the filter
        // item is visible because that fragment is shown.
        assertEquals(1L, trips.getArguments().getLong("vehicleId"));
        assertEquals("AB123CD", trips.getArguments().getString("registrationPlate"));
        assertTrue(MainActivity.filter.isVisible());
    }

    @Test
    public void aRefreshBeforeTheMapIsReadyLeavesTheMarkerToTheMap() throws Exception {
        startMain();
        Intent intent = new Intent(context, DetailViewActivity.class).putExtra("registration plate", "AB123CD");
        // Only create, start and resume run, with no idling, so the map's ready callback is still
        // queued when the broadcast arrives.
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, intent)
                .create().start().resume().get();
        // receiveNow delivers the finished-refresh action ahead of that callback.
        receiveNow(new Intent("refresh_completed"));

        assertEquals(1, map(detail, R.id.map_detail_view).getMarkers().size());
    }

    @Test
    public void missingValuesShowTheirUnknownTexts() throws Exception {
        startMain();
        DetailViewActivity detail = openDetail("EF456GH");
        assertEquals(detail.getString(R.string.inactive), text(detail, R.id.detail_view_status));
        // An inactive vehicle shows its elapsed time as hours and minutes rather than in minutes.
        assertEquals("2:05 h", text(detail, R.id.detail_view_time));
        assertEquals(detail.getString(R.string.unknown_speed), text(detail, R.id.speed_value));
        assertEquals(detail.getString(R.string.unknown_driver), text(detail, R.id.driver_value));
        assertEquals(R.drawable.pin_inactive, iconOf(map(detail, R.id.map_detail_view).getMarkers().get(0)));

        // A third vehicle covers the missing-address text and its own driver text.
        detail = openDetail("IJ789KL");
        assertEquals(detail.getString(R.string.unknown_address), text(detail, R.id.address_value));
        assertEquals("I300000000000301", text(detail, R.id.driver_value));
    }
}
