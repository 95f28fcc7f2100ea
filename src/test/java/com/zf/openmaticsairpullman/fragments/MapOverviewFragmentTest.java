/*
 * Tests the map tab through MainActivity: pin icons for active, inactive and selected vehicles,
 * the info window and the detail screen it opens, and the lock view that keeps the camera on the
 * selected vehicle. Results are read back through static fields of MapOverviewFragment and
 * MainActivity. A lock restored from saved settings is checked against the vehicles that actually
 * appear on the map.
 */
package com.zf.openmaticsairpullman.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zf.openmaticsairpullman.FleetAppTestBase;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.activities.DetailViewActivity;
import com.zf.openmaticsairpullman.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MapOverviewFragmentTest extends FleetAppTestBase {

    /**
     * Reads a TextView's text inside an info window view rather than the activity.
     */
    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void markersSelectShowTheirWindowAndOpenTheDetail() throws Exception {
        MainActivity main = startMain();
        GoogleMap map = map(main, R.id.map_map_view);
        Marker active = marker(map, "AB123CD");
        assertEquals(R.drawable.pin_active, iconOf(active));
        assertEquals(R.drawable.pin_inactive, iconOf(marker(map, "EF456GH")));

        // Selecting EF456GH and then AB123CD leaves one selection. The earlier marker returns to
        // its inactive pin and the new one gets the selected pin.
        map.clickMarker(marker(map, "EF456GH"));
        map.clickMarker(active);
        assertEquals(R.drawable.pin_selected, iconOf(active));
        assertEquals(R.drawable.pin_inactive, iconOf(marker(map, "EF456GH")));
        assertEquals("AB123CD", MapOverviewFragment.selectedMarkerRegistrationPlate);
        View window = map.getInfoWindowView();
        assertEquals("AB123CD", text(window, R.id.popup_plate_number));
        assertEquals(main.getString(R.string.active), text(window, R.id.popup_status));
        assertEquals("1 min", text(window, R.id.popup_time_stamp));

        // Clicking the info window starts DetailViewActivity with the plate under the extra key
        // "registration plate", space included.
        window.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("AB123CD", detail.getStringExtra("registration plate"));

        // A click on the map view itself clears the selected marker and restores the active pin.
        main.findViewById(R.id.map_map_view).performClick();
        assertNull(MapOverviewFragment.selectedMarker);
        assertEquals(R.drawable.pin_active, iconOf(active));
    }

    @Test
    public void lockViewFollowsTheSelectedVehicle() throws Exception {
        MainActivity main = startMain();
        GoogleMap map = map(main, R.id.map_map_view);
        View lock = main.findViewById(R.id.lock_view_map);

        // With no vehicle selected, the lock view only shows a toast and stays off.
        lock.performClick();
        assertEquals(main.getString(R.string.select_vehicle), ShadowToast.getTextOfLatestToast());
        assertFalse(MapOverviewFragment.isLockViewPushed);

        Marker inactive = marker(map, "IJ789KL");
        map.clickMarker(inactive);
        // Locking on IJ789KL disables scroll gestures, centres the camera on that marker and
        // lowers REFRESH_INTERVAL to 20000 ms.
        lock.performClick();
        assertTrue(MapOverviewFragment.isLockViewPushed);
        assertEquals(20000, MainActivity.REFRESH_INTERVAL);
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        assertEquals(inactive.getPosition(), map.getCameraPosition().target);

        main.sendBroadcast(new Intent("refresh"));
        // Two "refresh_completed" broadcasts are expected, the one from startup plus this one. The
        // marker is looked up again afterwards, and the camera must sit on its position.
        waitFor(() -> countBroadcasts("refresh_completed") == 2);
        assertEquals(View.GONE, main.findViewById(R.id.map_progress).getVisibility());
        assertEquals(marker(map, "IJ789KL").getPosition(), map.getCameraPosition().target);

        // Unlocking restores the 30000 ms interval and scroll gestures.
        lock.performClick();
        assertFalse(MapOverviewFragment.isLockViewPushed);
        assertEquals(30000, MainActivity.REFRESH_INTERVAL);
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());
    }

    @Test
    public void aLockedVehicleThatIsNoLongerOnTheMapUnlocksIt() throws Exception {
        // A saved lock on a plate absent from the map is dropped at startup, leaving the lock off
        // and scrolling enabled.
        Utils.saveIsLockViewOn(context, true);
        Utils.saveSelectedVehiclePlate(context, "ZZ000ZZ");
        MainActivity main = startMain();

        assertFalse(MapOverviewFragment.isLockViewPushed);
        assertTrue(map(main, R.id.map_map_view).getUiSettings().isScrollGesturesEnabled());
    }
}
