/*
 * Robolectric tests that drive MainActivity through its drawer rows, menu items, map markers,
 * refresh timer and broadcast intents, then check its views and the static state it exposes, such
 * as vehicles, startDate, stopDate, isAutoRefreshOn and the search, refresh and filter menu items.
 * Work posted to the main thread, including broadcast receivers, runs only when the shadow looper
 * is idled or advanced, so each step that should take effect is followed by an idle or a wait.
 * Drawer rows are addressed by adapter position: row 0 shows the user name, and rows 1 to 5 act as
 * the first tab, the second tab, the trips list, the language switch and logout.
 */
package com.zf.openmaticsairpullman.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zf.openmaticsairpullman.FleetAppTestBase;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.fragments.TripsRecordListFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends FleetAppTestBase {

    /**
     * Looks the view up by id each time. An id missing from the current layout ends in a
     * NullPointerException rather than a failed assertion.
     */
    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void refreshFillsTheMapAndTheListBehindAProgressShade() throws Exception {
        MainActivity main = startMain();

        // Vehicles are keyed by registration plate, and after the startup refresh the list and the
        // map each hold one entry per key, three here.
        assertEquals(new HashSet<>(Arrays.asList("AB123CD", "EF456GH", "IJ789KL")), MainActivity.vehicles.keySet());
        assertEquals(3, listSize(main, R.id.vehicles_list_recycler_view));
        assertEquals(3, map(main, R.id.map_map_view).getMarkers().size());
        assertEquals(View.GONE, visibility(main, R.id.map_shadow_tv));

        // The "refresh_is_running" broadcast reaches the activity only once the looper idles. It
        // must show the map progress view and the shade over the vehicles list.
        main.sendBroadcast(new Intent("refresh_is_running"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(main, R.id.map_progress));
        assertEquals(View.VISIBLE, visibility(main, R.id.vehicles_list_shadow_tv));
    }

    @Test
    public void timerRefreshesOnlyWhileAutoRefreshIsOnAndNotPaused() throws Exception {
        MainActivity main = startMain();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // REFRESH_INTERVAL is in milliseconds, so idleFor(interval) moves the fake clock by
        // exactly one timer period.
        Duration interval = Duration.ofMillis(MainActivity.REFRESH_INTERVAL);
        // The count taken before the first tick lets later checks compare against a baseline,
        // ignoring refreshes sent during startup.
        int refreshes = countBroadcasts("refresh");

        looper.idleFor(interval);
        assertEquals(refreshes + 1, countBroadcasts("refresh"));

        // The first click on refresh_map turns auto refresh off, so two full intervals pass
        // without a new "refresh" broadcast.
        main.findViewById(R.id.refresh_map).performClick();
        looper.idleFor(interval.multipliedBy(2));
        assertFalse(MainActivity.isAutoRefreshOn);
        assertEquals(refreshes + 1, countBroadcasts("refresh"));

        // The second click turns auto refresh back on. The "pause_refresh" sent right after still
        // keeps the timer silent for two more intervals.
        main.findViewById(R.id.refresh_map).performClick();
        main.sendBroadcast(new Intent("pause_refresh"));
        looper.idleFor(interval.multipliedBy(2));
        assertEquals(refreshes + 1, countBroadcasts("refresh"));

        // After "resume_refresh" one interval yields exactly one refresh, two above the baseline
        // in all.
        main.sendBroadcast(new Intent("resume_refresh"));
        looper.idleFor(interval);
        assertEquals(refreshes + 2, countBroadcasts("refresh"));
    }

    @Test
    public void drawerRowsPickTheTabsAndTheTripsList() throws Exception {
        MainActivity main = startMain();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_recycler_view);
        // Row 0 is the header with the signed-in user, so the navigation rows start at position 1.
        assertEquals(USER, ((TextView) drawer.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.username_drawer)).getText().toString());

        // Row 2 selects the tab at position 1, where search and refresh are shown and filter is
        // hidden.
        tapRow(main, R.id.drawer_recycler_view, 2);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(MainActivity.search.isVisible() && MainActivity.refresh.isVisible());
        assertFalse(MainActivity.filter.isVisible());

        // Row 3 adds the trips list fragment under its TAG, hides the tabs and swaps search for
        // filter. With no vehicle selected it shows the prompt to select one on the map.
        tapRow(main, R.id.drawer_recycler_view, 3);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(TripsRecordListFragment.TAG));
        assertEquals(View.GONE, tabs.getVisibility());
        assertTrue(MainActivity.filter.isVisible());
        assertFalse(MainActivity.search.isVisible());
        assertEquals(View.VISIBLE, visibility(main, R.id.no_vehicle_selected_select_on_map_tv));

        // Row 1 removes the trips fragment again and returns to the first tab, with the tabs
        // visible and neither search nor filter shown.
        tapRow(main, R.id.drawer_recycler_view, 1);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(TripsRecordListFragment.TAG));
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertFalse(MainActivity.search.isVisible() || MainActivity.filter.isVisible());
    }

    @Test
    public void languageRowSwitchesToItalianAndBack() throws Exception {
        signIn();
        // The activity is read through controller.get() after each tap, and the tab view is looked
        // up again, so the assertions read the views attached at that moment.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Row 4 toggles the language. The first tap stores Italian and the first tab reads
        // "Mappa", and the second tap restores English and "Map".
        tapRow(controller.get(), R.id.drawer_recycler_view, 4);
        assertEquals(Locale.ITALIAN, Utils.getLanguage(context));
        TabLayout tabs = (TabLayout) controller.get().findViewById(R.id.tabs);
        assertEquals("Mappa", tabs.getTabAt(0).getText().toString());

        tapRow(controller.get(), R.id.drawer_recycler_view, 4);
        assertEquals(Locale.ENGLISH, Utils.getLanguage(context));
        tabs = (TabLayout) controller.get().findViewById(R.id.tabs);
        assertEquals("Map", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void logoutRowClearsCredentialsAndShowsSignIn() throws Exception {
        MainActivity main = startMain();

        // Row 5 logs out. Both halves of the stored credentials pair become null, LoginActivity is
        // started next and MainActivity finishes.
        tapRow(main, R.id.drawer_recycler_view, 5);
        assertNull(Utils.getCredentials(context).first);
        assertNull(Utils.getCredentials(context).second);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Answers the two-step picker, where confirming the date dialog opens a time dialog. The
     * looper is idled after each confirm so the next dialog exists before getLatestDialog reads
     * it, and so the chosen value is applied. Only year, month, day, hour and minute reach the
     * dialogs, and seconds are dropped.
     */
    private static void pick(Calendar time) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filterPicksTheTripsPeriodAndAnotherVehicleResetsIt() throws Exception {
        MainActivity main = startMain();
        GoogleMap map = map(main, R.id.map_map_view);
        // A vehicle is selected first, because with none selected the trips list only shows its
        // prompt.
        map.clickMarker(marker(map, "AB123CD"));
        tapRow(main, R.id.drawer_recycler_view, 3);

        // The window runs from 65 minutes before to 5 minutes after the server's start time, 70
        // minutes in all, and two trips of AB123CD fall inside it.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(server.getStartTime().toEpochMilli() - 65 * 60000);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(server.getStartTime().toEpochMilli() + 5 * 60000);
        // The filter asks for the start first and then the stop, so the pick calls must come in
        // that order.
        shadowOf(main).clickMenuItem(R.id.filter);
        pick(start);
        pick(end);

        // startDate is a java.util.Date. Its getMinutes uses the default time zone, the same one
        // the Calendar used to hand the minute to the picker.
        assertEquals(start.get(Calendar.MINUTE), MainActivity.startDate.getMinutes());
        // Trips load off the main thread, so the list size is polled rather than read once.
        waitFor(() -> listSize(main, R.id.trips_list_recycler_view) == 2);

        // Selecting another vehicle resets the period: startDate falls back to midnight, with hour
        // plus minute at zero. stopDate lies one day later within an hour, which also admits days
        // of 23 or 25 hours.
        map.clickMarker(marker(map, "EF456GH"));
        Calendar today = Calendar.getInstance();
        today.setTime(MainActivity.startDate);
        assertEquals(0, today.get(Calendar.HOUR_OF_DAY) + today.get(Calendar.MINUTE));
        assertEquals(24 * 3600000L, MainActivity.stopDate.getTime() - MainActivity.startDate.getTime(), 3600000L);
    }

    @Test
    public void connectionErrorHidesTheProgressAndTellsTheUser() throws Exception {
        MainActivity main = startMain();
        // With the server stopped the refresh fails. The test waits until the connection error
        // toast is shown and both shades are hidden again.
        server.stop();
        main.sendBroadcast(new Intent("refresh"));
        waitFor(() -> main.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast())
                && visibility(main, R.id.map_shadow_tv) == View.GONE
                && visibility(main, R.id.vehicles_list_shadow_tv) == View.GONE);

        // With no network a refresh from the second tab's menu fails as well. Two
        // "connection_error" broadcasts are expected in all, one per failure, and the list
        // progress and map shade must end hidden.
        setNoNetwork();

        tapRow(main, R.id.drawer_recycler_view, 2);
        shadowOf(main).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, countBroadcasts("connection_error"));
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(main, R.id.vehicles_list_progress));
        assertEquals(View.GONE, visibility(main, R.id.map_shadow_tv));
    }
}
