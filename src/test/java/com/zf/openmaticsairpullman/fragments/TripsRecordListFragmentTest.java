/*
 * Tests the trips list shown for a vehicle selected on the map: its title, row contents, the empty
 * state, swipe to reload and the intent a row click sends to TripRecordDetailActivity. Each row is
 * reached by scrolling to it and idling the looper first, since a RecyclerView has view holders
 * only for rows that are laid out.
 */
package com.zf.openmaticsairpullman.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zf.openmaticsairpullman.FleetAppTestBase;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.activities.MainActivity;
import com.zf.openmaticsairpullman.activities.TripRecordDetailActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TripsRecordListFragmentTest extends FleetAppTestBase {

    /**
     * Without the scroll and idle the view holder would be null and the helper would throw a
     * NullPointerException.
     */
    private static View row(MainActivity main, int position) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.trips_list_recycler_view);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(MainActivity main, int position, int id) {
        return ((TextView) row(main, position).findViewById(id)).getText().toString();
    }

    @Test
    public void tripsOfTheSelectedVehicleShowNewestFirstAndOpenTheirDetail() throws Exception {
        MainActivity main = openTripsOf("AB123CD");

        assertEquals("AB123CD", ((TextView) main.findViewById(R.id.trips_list_title)).getText().toString());
        assertEquals(3, listSize(main, R.id.trips_list_recycler_view));
        // Row 0 has no known driver and shows the unknown driver text. Row 1 shows a raw
        // identifier, and row 2 joins two names with ", ".
        assertEquals(main.getString(R.string.unknown_driver), text(main, 0, R.id.trip_driver_value));
        assertEquals("Corso di Porta Ticinese 60, 20123 Milano", text(main, 0, R.id.trip_start_value_address));
        assertEquals("I100000000000103", text(main, 1, R.id.trip_driver_value));
        assertEquals("Marco Rossi, Anna Ferri", text(main, 2, R.id.trip_driver_value));
        assertEquals("Piazza del Duomo 1, 20122 Milano", text(main, 2, R.id.trip_end_value_address));
        // With trips present the "no trips" message stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.no_trips_for_selected_interval_tv).getVisibility());

        ((ViewGroup) row(main, 2).findViewById(R.id.trip_item_ripple)).getChildAt(0).performClick();
        Intent detail = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(TripRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The click passes the vehicle as vehicle_id 1 and start_date as a timestamp string.
        // DateTime parses that string back to 88 minutes before the server's start time.
        assertEquals(1L, detail.getLongExtra("vehicle_id", 0));
        assertEquals(server.getStartTime().toEpochMilli() - 88 * 60000,
                new com.google.api.client.util.DateTime(detail.getStringExtra("start_date")).getValue());
    }

    @Test
    public void vehicleWithoutTripsShowsNoTripsAndSwipeReloads() throws Exception {
        MainActivity main = openTripsOf("IJ789KL");
        assertEquals(0, listSize(main, R.id.trips_list_recycler_view));
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_trips_for_selected_interval_tv).getVisibility());

        int loads = countBroadcasts("update_trips");
        // SwipeRefreshLayout has no public getter for its listener, so it is read from the private
        // field mListener. Calling onRefresh directly stands in for the swipe gesture.
        SwipeRefreshLayout.OnRefreshListener swipe =
                ReflectionHelpers.getField(main.findViewById(R.id.trips_list_swiperefresh), "mListener");
        swipe.onRefresh();
        // A reload must send exactly one more "update_trips" broadcast than before the swipe.
        waitFor(() -> countBroadcasts("update_trips") == loads + 1);
    }
}
