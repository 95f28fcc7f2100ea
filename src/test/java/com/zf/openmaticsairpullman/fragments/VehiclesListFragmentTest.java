/*
 * Robolectric checks of the vehicle list inside MainActivity. Refresh broadcasts sent before the
 * fragments have views must not leave the progress view showing. On the list tab, the rows, the
 * search filter, avatar taps that select and clear a map marker through MapOverviewFragment's
 * static fields, and a row tap that opens DetailViewActivity must behave as expected.
 */
package com.zf.openmaticsairpullman.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zf.openmaticsairpullman.FleetAppTestBase;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.activities.DetailViewActivity;
import com.zf.openmaticsairpullman.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VehiclesListFragmentTest extends FleetAppTestBase {

    /**
     * Works only for a row that is bound and laid out. For any other position
     * findViewHolderForAdapterPosition gives null and this throws NullPointerException, so callers
     * let the list settle first.
     */
    private static View row(MainActivity main, int position) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.vehicles_list_recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String plate(MainActivity main, int position) {
        return ((TextView) row(main, position).findViewById(R.id.vehicle_registration_plate)).getText().toString();
    }

    private static int avatar(MainActivity main, int position) {
        ImageView avatar = (ImageView) row(main, position).findViewById(R.id.vehicle_item_circle_view);
        return shadowOf(avatar.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void broadcastsBeforeTheFragmentsHaveViewsAreIgnored() throws Exception {
        signIn();
        // Only create() runs here, and start and resume come later, so the broadcasts arrive
        // before the fragments have views.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        VehiclesListFragment list = new VehiclesListFragment();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(list, "list").add(new MapOverviewFragment(), "map").commitNow();
        context.sendBroadcast(new Intent("refresh_is_running"));
        context.sendBroadcast(new Intent("refresh_completed"));
        // Idling the main looper delivers the queued broadcasts now, while the activity is still
        // only created.
        shadowOf(Looper.getMainLooper()).idle();

        controller.start().resume().visible();
        waitFor(() -> !MainActivity.vehicles.isEmpty());
        assertEquals(View.GONE, list.getView().findViewById(R.id.vehicles_list_progress).getVisibility());
    }

    @Test
    public void rowsSearchSelectionAndDetail() throws Exception {
        MainActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The condition is already true, so this call only runs whatever the base helper does
        // before its first check.
        waitFor(() -> true);

        // The expected order is not alphabetical (IJ789KL before EF456GH), so it fixes the order
        // the list takes from the test data.
        assertEquals("AB123CD", plate(main, 0));
        assertEquals("IJ789KL", plate(main, 1));
        assertEquals("EF456GH", plate(main, 2));
        TextView status = (TextView) row(main, 0).findViewById(R.id.vehicle_status);
        // Colours compare as ARGB ints, so the opaque alpha byte 0xff is part of each expected
        // value.
        assertEquals(0xff0b97f8, status.getCurrentTextColor());
        assertEquals(0xffbdbdbd, ((TextView) row(main, 2).findViewById(R.id.vehicle_status)).getCurrentTextColor());
        assertEquals("2:05 h", ((TextView) row(main, 2).findViewById(R.id.vehicle_time_stamp)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.search);
        EditText search = (EditText) main.findViewById(R.id.main_activity_search_bar_et);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Lower-case "ef4" must leave just EF456GH, so the filter ignores case.
        search.setText("ef4");
        waitFor(() -> listSize(main, R.id.vehicles_list_recycler_view) == 1);
        assertEquals("EF456GH", plate(main, 0));
        // A query of only a space brings back all three rows.
        search.setText(" ");
        waitFor(() -> listSize(main, R.id.vehicles_list_recycler_view) == 3);

        row(main, 1).findViewById(R.id.vehicle_item_circle_view).performClick();
        waitFor(() -> true);
        // Selection is read from a static field of MapOverviewFragment.
        assertEquals("IJ789KL", MapOverviewFragment.selectedMarkerRegistrationPlate);
        assertEquals(R.drawable.avatar_bus_grey_selected, avatar(main, 1));
        // A second tap on the same avatar clears the selection.
        row(main, 1).findViewById(R.id.vehicle_item_circle_view).performClick();
        waitFor(() -> true);
        assertNull(MapOverviewFragment.selectedMarker);
        assertEquals(R.drawable.avatar_bus_grey, avatar(main, 1));

        // The ripple layout hands its click listener to its one child.
        ((ViewGroup) row(main, 0).findViewById(R.id.vehicle_item_ripple)).getChildAt(0).performClick();
        // Robolectric records started activities instead of running them, and this takes the
        // intent the row tap started.
        Intent detail = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("AB123CD", detail.getStringExtra("registration plate"));
        assertEquals("AB123CD", MapOverviewFragment.selectedMarkerRegistrationPlate);
    }
}
