/*
 * Shared base for the app's Robolectric tests: each test gets a running fleet API server on a
 * fixed local port and a reset copy of the app's static fields. The first test picks a free port
 * and stores it, and the base URL built from it, as system properties; later tests reuse them and
 * start a new server there from a data file. The helpers drive the app as a user would, by signing
 * in, opening the main screen, tapping markers and rows. waitFor runs the main looper until the
 * results of the background tasks show up.
 */
package com.zf.openmaticsairpullman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import com.zf.openmaticsairpullman.activities.MainActivity;
import com.zf.openmaticsairpullman.activities.TripRecordDetailActivity;
import com.zf.openmaticsairpullman.fragments.MapOverviewFragment;
import com.zf.openmaticsairpullman.fragments.TripsRecordListFragment;

import fleetapi.FleetApiServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the fleet API stand-in: a fresh server for each test on
 * one port, which Constants.BASE_URL reads once, and the app's shared state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FleetAppTestBase {
    protected static final String USER = "demo@fleet.test";
    protected static final String PASSWORD = "demo123";

    protected FleetApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Only the first test in the JVM sets the port, so every later server binds the same port
        // that the already-read base URL names.
        if (System.getProperty("fleet.base.url") == null) {
            // Port 0 lets the system choose a free port; the socket is closed at once so the
            // server can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("fleet.test.port", String.valueOf(socket.getLocalPort()));
            }
            System.setProperty("fleet.base.url",
                    "http://127.0.0.1:" + System.getProperty("fleet.test.port") + "/mobile-service/v1");
        }
        startFleetApi();
        context = RuntimeEnvironment.getApplication();

        // The app keeps this state in static fields, so each one is set back here and nothing left
        // by one test reaches the next.
        MainActivity.vehicles = new HashMap<>();
        MainActivity.isAutoRefreshOn = true;
        MainActivity.REFRESH_INTERVAL = 30000;
        MainActivity.initDateForDatePicker();
        MainActivity.search = null;
        MainActivity.refresh = null;
        MainActivity.filter = null;
        MapOverviewFragment.selectedMarker = null;
        MapOverviewFragment.selectedMarkerRegistrationPlate = "";
        MapOverviewFragment.isLockViewPushed = false;
        MapOverviewFragment.markers.clear();
        TripsRecordListFragment.basicTrips.clear();
        TripRecordDetailActivity.trip = null;
    }

    @After
    public void stopServer() {
        // Stopping the server frees the port for the next test's server.
        server.stop();
    }

    /** Starts the fleet API stand-in on the port that the base URL names. */
    protected void startFleetApi() throws IOException {
        server = new FleetApiServer(port(), Paths.get("stubs/fleet-data.txt"));
        server.start();
    }

    protected static int port() {
        return Integer.parseInt(System.getProperty("fleet.test.port"));
    }

    protected void signIn() {
        Utils.saveCredentials(context, USER, PASSWORD);
    }

    /** Signs in and opens the main screen as LoginActivity does, then waits for the first refresh. */
    protected MainActivity startMain() throws Exception {
        signIn();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen counts as ready once the first refresh has filled vehicles and the list's
        // progress view is hidden.
        waitFor(() -> !MainActivity.vehicles.isEmpty()
                && main.findViewById(R.id.vehicles_list_progress).getVisibility() == View.GONE);
        return main;
    }

    /** Selects the vehicle on the map and opens the trips row of the drawer, with the last five hours as period. */
    protected MainActivity openTripsOf(String registrationPlate) throws Exception {
        final MainActivity main = startMain();
        GoogleMap map = map(main, R.id.map_map_view);
        map.clickMarker(marker(map, registrationPlate));
        // 5 * 3600000L is five hours in ms (18,000,000), and the L keeps the product a long. The
        // period runs from five hours before the server's start time to one hour after it.
        MainActivity.startDate = new Date(server.getStartTime().toEpochMilli() - 5 * 3600000L);
        MainActivity.stopDate = new Date(server.getStartTime().toEpochMilli() + 3600000L);
        tapRow(main, R.id.drawer_recycler_view, 3);
        waitFor(() -> main.findViewById(R.id.trips_list_progress).getVisibility() == View.GONE);
        return main;
    }

    protected static GoogleMap map(Activity activity, int mapViewId) {
        // A one-slot array lets the callback lambda hand the map out; idling the looper runs that
        // callback before map[0] is read.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(mapViewId)).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    protected static Marker marker(GoogleMap map, String registrationPlate) {
        for (Marker marker : map.getMarkers()) {
            // Markers are matched by their title, which must equal the plate.
            if (marker.getTitle().equals(registrationPlate)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + registrationPlate);
    }

    protected static int iconOf(Marker marker) {
        return marker.getIcon().getResourceId();
    }

    protected static int listSize(Activity activity, int recyclerViewId) {
        return ((RecyclerView) activity.findViewById(recyclerViewId)).getAdapter().getItemCount();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row of a RecyclerView that is on screen. */
    protected static void tapRow(Activity activity, int recyclerViewId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerViewId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void setNoNetwork() {
        // With no active network info, the connectivity manager reports no network for the rest of
        // the test.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds, while the tasks talk to the server. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition gets 40 s in all. Each pass idles the looper so that results posted by
        // background tasks run, then sleeps 10 ms to let those tasks progress.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs any work posted while the condition was being met.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the broadcast to its receivers at once, ahead of what the main looper holds (such as a map's ready call). */
    protected void receiveNow(Intent intent) {
        // onReceive is called directly, so the broadcast is handled before anything still queued
        // on the main looper.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            receiver.onReceive(context, intent);
        }
    }

    protected static int countBroadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Calling equals on the wanted action also works when an intent has no action.
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
