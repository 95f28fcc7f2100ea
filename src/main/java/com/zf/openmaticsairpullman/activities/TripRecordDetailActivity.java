/*
 * Shows one recorded vehicle trip as a header of text details plus a route drawn on a map.
 * onCreate reads a vehicle id and start/stop timestamps from the launching intent, starts an
 * ExtendedTripInfoTask, and dims the screen and blocks touches while it waits. The result comes
 * back as one of two broadcast actions, handled by a receiver that is registered only between
 * onResume and onPause. On success the header is filled from the static trip field. The map
 * callback and that broadcast can arrive in either order, so isTripReceived and a null check on
 * mMap make whichever arrives second draw the route and fit the camera to the bounding box
 * gathered while drawing.
 */
package com.zf.openmaticsairpullman.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rey.material.widget.ProgressView;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.apitasks.ExtendedTripInfoTask;
import com.zf.openmaticsairpullman.fragments.MapOverviewFragment;
import com.zf.openmaticsairpullman.fragments.TripsRecordListFragment;
import com.zf.openmaticsairpullman.model.responseobjects.ExtendedTripInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocationInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.DataRecord;
import com.zf.openmaticsairpullman.model.sharedobjects.Driver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TripRecordDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String LOG_TAG = TripRecordDetailActivity.class.getSimpleName();
    /**
     * Padding in pixels passed to newLatLngBounds, so the outermost route points stay clear of the
     * map edges.
     */
    private static int MAP_PADDING = 200;

    private Toolbar mToolbar;
    private MapView mapView;
    private GoogleMap mMap;
    private TextView screenShadowTV;
    private ImageView arrow;
    private LinearLayout details;
    private ProgressView mProgressView;

    /**
     * The 'Z' is a literal, not a zone pattern, so the zone comes from setTimeZone in onCreate;
     * that makes the parsed instants UTC.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private ExtendedTripInfoTask extendedTripInfoTask;
    /**
     * Set by the receiver once the trip data has been shown; onMapReady reads it to decide whether
     * a route is already waiting to be drawn.
     */
    private boolean isTripReceived;

    /**
     * The bounds start at opposite extremes so the first point sets all four. -Double.MAX_VALUE is
     * used because Double.MIN_VALUE is the smallest positive double, not the most negative one.
     */
    private double maxLatitude = -Double.MAX_VALUE;
    private double minLatitude = Double.MAX_VALUE;
    private double maxLongitude = -Double.MAX_VALUE;
    private double minLongitude = Double.MAX_VALUE;

    /**
     * Static and never assigned in this class; initTrip, drawTrip and scaleMap all read it after
     * the update_trip_details broadcast.
     */
    public static ExtendedTripInfo trip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "TripRecordDetailActivity started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_record_detail);

        screenShadowTV = (TextView) findViewById(R.id.trip_details_shadow_tv);
        mProgressView = (ProgressView) findViewById(R.id.trip_details_progress);

        // These diagnostics only read static state held by other screens and change nothing.
        Log.d(LOG_TAG, "Trip list size: " + TripsRecordListFragment.basicTrips.size());
        Log.d(LOG_TAG, "Vehicles list size: " + MainActivity.vehicles.size());
        Log.d(LOG_TAG, "Marker is null? " + (MapOverviewFragment.selectedMarker == null));

        // This has to run before the parse calls below; otherwise the timestamps would be read in
        // the device's default zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        // If parsing fails the exception is only printed, so both dates stay at the current time
        // and the load still goes ahead with them.
        Date startDate = new Date();
        Date stopDate = new Date();
        try {
            startDate = sdf.parse(getIntent().getStringExtra("start_date"));
            stopDate = sdf.parse(getIntent().getStringExtra("stop_date"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A missing extra gives 0, which loadTripInfo treats as "nothing to load".
        long vehicleId = getIntent().getLongExtra("vehicle_id", 0L);

        // Style toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.trip_record_detail));
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        // End style toolbar

        // Initialize map and register for callback
        mapView = (MapView) findViewById(R.id.trip_record_detail_map_view);
        // MapView needs its lifecycle forwarded by hand: the saved state here, then resume,
        // destroy and low memory in the matching callbacks below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.onResume();

        // Initialize details container and arrow
        details = (LinearLayout) findViewById(R.id.trip_record_detail_details);
        arrow = (ImageView) findViewById(R.id.trip_record_detail_header_arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the details panel and swaps the arrow to match, so the icon
                // always shows the panel's current state.
                if (details.getVisibility() == View.GONE) {
                    details.setVisibility(View.VISIBLE);
                    arrow.setImageResource(R.drawable.arrow_up);
                }
                else {
                    details.setVisibility(View.GONE);
                    arrow.setImageResource(R.drawable.arrow_down);
                }
            }
        });

        // Call initialize to ensure map is already initialized by the time of the callback
        MapsInitializer.initialize(this);

        // This runs last because loadTripInfo uses mProgressView and screenShadowTV, which are
        // bound above.
        loadTripInfo(vehicleId, startDate, stopDate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed, so it also cancels a running trip
            // task.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for drawTrip, scaleMap and setUpMarker; all three must only run once it is
        // non-null.
        mMap = googleMap;
        // A trip that arrived before the map is drawn now.
        if (isTripReceived) {
            drawTrip();
            scaleMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // if the navigation icon is already present
        Drawable icon = mToolbar.getNavigationIcon();
        if (icon != null)
            icon.setColorFilter(Color.parseColor("#005da9"), PorterDuff.Mode.MULTIPLY);

        // Register for broadcasts
        registerReceiver(receiver, makeIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with registerReceiver in onResume; a broadcast sent while the activity is
        // paused is not delivered to this receiver.
        unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards destruction to the MapView so it can release its map resources.
        mapView.onDestroy();
        Log.i(LOG_TAG, "TripRecordDetailActivity destroyed");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Fills the header views from trip.getBasicTripInfo(). An address whose text is the literal
     * "null" is treated the same as a missing location and replaced by a placeholder string.
     */
    private void initTrip() {

        // Initialize views
        TextView registrationPlate = (TextView) findViewById(R.id.trip_record_detail_registration_plate);
        TextView startAddress = (TextView) findViewById(R.id.trip_record_detail_start_value_address);
        TextView startTime = (TextView) findViewById(R.id.trip_record_detail_start_value_time);
        TextView endAddress = (TextView) findViewById(R.id.trip_record_detail_end_value_address);
        TextView endTime = (TextView) findViewById(R.id.trip_record_detail_end_value_time);
        TextView distanceKm = (TextView) findViewById(R.id.trip_record_detail_distance_value_km);
        TextView distanceTime = (TextView) findViewById(R.id.trip_record_detail_distance_value_time);
        TextView driver = (TextView) findViewById(R.id.trip_record_detail_driver_value_name);

        // Set registration plate
        registrationPlate.setText(trip.getBasicTripInfo().getVehicle().getRegistrationPlate());

        // Set start address and time
        BasicLocationInfo startLocation = trip.getBasicTripInfo().getStartLocation();
        if (startLocation != null && !startLocation.getAddress().equals("null"))
            startAddress.setText(startLocation.getAddress());
        else
            startAddress.setText(getString(R.string.unknown_start_location));
        startTime.setText(trip.getBasicTripInfo().getStartTimeFormattedString());

        // Set end address and time
        BasicLocationInfo stopLocation = trip.getBasicTripInfo().getStopLocation();
        if (stopLocation != null && !stopLocation.getAddress().equals("null"))
            endAddress.setText(stopLocation.getAddress());
        else
            endAddress.setText(getString(R.string.unknown_stop_location));
        endTime.setText(trip.getBasicTripInfo().getStopTimeFormattedString());

        // Set mileage
        Long startMileage = trip.getBasicTripInfo().getStartMileage();
        Long stopMileage = trip.getBasicTripInfo().getStopMileage();
        if (startMileage != null && stopMileage != null) {
            // Only when both readings exist, the difference is divided by 1000 for a km label. For
            // example, start 120000 and stop 145500 give 25500 / 1000 = "25.50 km".
            distanceKm.setText(String.format(Locale.getDefault(), "%.2f km",
                    ((stopMileage - startMileage) / 1000f)));
        } else {
            distanceKm.setText(getString(R.string.unknown_distance));
        }

        // Calculate duration in hours and minutes
        long start = trip.getBasicTripInfo().getStartTime().getValue();
        long stop = trip.getBasicTripInfo().getStopTime().getValue();
        long duration = stop - start;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        // Minutes are rounded to the nearest minute, with exactly 30 leftover seconds rounding
        // down. For example, 3631 s gives 60 minutes plus 31 > 30, so 61 minutes, 1 hour, shown as
        // "1:01 h"; 3630 s stays at 60 minutes, "1:00 h".
        long minutes = (seconds / 60) + ((seconds % 60) > 30 ? 1 : 0);
        long hours = minutes / 60;
        distanceTime.setText(String.format(Locale.getDefault(), "%d:%02d h", hours, minutes % 60));
        Log.d(LOG_TAG, "Time seconds: " + seconds);
        Log.d(LOG_TAG, "Time minutes: " + minutes);
        Log.d(LOG_TAG, "Time hours: " + hours);

        // Set driver name
        List<Driver> driversList = new ArrayList<>(trip.getBasicTripInfo().getDrivers());
        List<String> knownDrivers = new ArrayList<>();
        List<String> unknownDrivers = new ArrayList<>();
        Log.d("DRIVERS", "drivers count: " + driversList.size());
        for (int i = 0; i < driversList.size(); i++) {
            Driver currentDriver = driversList.get(i);
            String driverName = currentDriver.getDriverName();
            String driverCardNumber = currentDriver.getDriverCardNumber();
            if (driverName.equals("null")) {
                if (driverCardNumber.equals("-1"))
                    unknownDrivers.add(getString(R.string.unknown_driver));
                else
                    knownDrivers.add(driverCardNumber);
            } else {
                knownDrivers.add(driverName);
            }
        }

        // Build text for drivers' names
        StringBuilder sb = new StringBuilder();
        int i;
        // Known drivers win: unknown placeholders are listed only when no driver had a name or
        // card. For example, one named driver plus one with card "-1" shows just the name, and an
        // empty list falls through to a single placeholder.
        if (knownDrivers.size() > 0) {
            for (i = 0; i < knownDrivers.size(); i++) {
                sb.append(knownDrivers.get(i));
                if (i < knownDrivers.size() - 1)
                    sb.append(", ");
            }
        } else if (unknownDrivers.size() > 0) {
            for (i = 0; i < unknownDrivers.size(); i++) {
                sb.append(unknownDrivers.get(i));
                if (i < unknownDrivers.size() - 1)
                    sb.append(", ");
            }
        } else {
            sb.append(getString(R.string.unknown_driver));
        }

        driver.setText(sb.toString());
    }

    private void drawTrip() {
        // Builds one polyline through every record in order and adds a marker for each one. The
        // first and last points get the larger blue icon. The bounding box fields are widened
        // point by point for scaleMap to use.
        List<DataRecord> dataRecords = new ArrayList<>(trip.getDataRecords());
        PolylineOptions options = new PolylineOptions();
        for (int i = 0; i < dataRecords.size(); i++) {
            DataRecord dataRecord = dataRecords.get(i);
            double latitude = dataRecord.getLocation().getBasicLocation().getLatitude();
            double longitude = dataRecord.getLocation().getBasicLocation().getLongitude();
            LatLng point = new LatLng(latitude, longitude);
            options.add(point);
            options.color(Color.parseColor("#0b97f8"));
            options.width(5);

            // Set the start and end points with bigger icon
            if (i == 0 || i == dataRecords.size() - 1)
                setUpMarker(dataRecord, true);
            else
                setUpMarker(dataRecord, false);

            // This must happen here, in the same pass, because scaleMap relies on these fields and
            // computes no bounds of its own.
            updateMinMaxCoordinates(latitude, longitude);
        }

        // Setup properties
        options.geodesic(true);

        // And finally add drawing to map
        mMap.addPolyline(options);
    }

    private void updateMinMaxCoordinates(double latitude, double longitude) {
        // Keeps a running min and max per axis. After (48.1, 11.5) and (48.3, 11.2), the box is
        // latitude 48.1–48.3 and longitude 11.2–11.5.
        maxLatitude = maxLatitude > latitude ? maxLatitude : latitude;
        minLatitude = minLatitude < latitude ? minLatitude : latitude;
        maxLongitude = maxLongitude > longitude ? maxLongitude : longitude;
        minLongitude = minLongitude < longitude ? minLongitude : longitude;
    }

    private void scaleMap() {
        // With no records the four fields still hold their ±MAX_VALUE start values, so the camera
        // is moved only when at least one point was added.
        if (trip.getDataRecords().size() != 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // The south-west and north-east corners are enough to define the box; with the example
            // above they are (48.1, 11.2) and (48.3, 11.5).
            builder.include(new LatLng(minLatitude, minLongitude))
                    .include(new LatLng(maxLatitude, maxLongitude));
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), MAP_PADDING));
        }
    }

    private void setUpMarker(DataRecord dataRecord, boolean isFirstOrLastPoint) {
        double latitude = dataRecord.getLocation().getBasicLocation().getLatitude();
        double longitude = dataRecord.getLocation().getBasicLocation().getLongitude();

        // The marker is added first and its icon set afterwards. The 0.5/0.5 anchor centres the
        // circle on the coordinate instead of placing its bottom edge there.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(isFirstOrLastPoint ?
                R.drawable.route_circle_blue : R.drawable.route_intermediate_point);
        MarkerOptions options = new MarkerOptions().position(new LatLng(latitude, longitude));
        Marker marker = mMap.addMarker(options);
        marker.setIcon(icon);
        marker.setAnchor(0.5f, 0.5f);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This branch reads the static trip, which must be set before the broadcast arrives.
            // mMap is assigned only in onMapReady, which draws the route if it comes later.
            if (action.equals("update_trip_details")) {
                showProgress(false);
                fadeScreen(false);
                initTrip(); // Initialize header view
                // This is set before the map check, so if the map is not ready yet, onMapReady
                // sees the flag and draws the route later.
                isTripReceived = true;
                if (mMap != null) {
                    drawTrip(); // Draw route
                    scaleMap(); // Scale map view
                }

                // Enable user interaction
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            // The cancelled action only restores the UI. The header keeps its layout defaults and
            // nothing is drawn.
            if (action.equals("update_trip_details_cancelled")) {
                showProgress(false);
                fadeScreen(false);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }
    };

    private void loadTripInfo(long vehicleId, Date startDate, Date stopDate) {
        // Without a network a connection_error broadcast is sent instead of loading. Fading,
        // progress and the touch block are shown only when a task actually starts.
        if (!Utils.isNetworkAvailable(getApplicationContext())) {
            Intent intent = new Intent("connection_error");
            sendBroadcast(intent);
        } else if (vehicleId > 0) {
            extendedTripInfoTask = new ExtendedTripInfoTask(getApplicationContext(), startDate, stopDate);
            // The task gets the application context rather than the activity, and its reference is
            // kept so onBackPressed can cancel it.
            extendedTripInfoTask.execute(vehicleId);
            fadeScreen(true);
            showProgress(true);
            // Disable interaction with windows until data is fetched and prepared
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Builds the filter for the two action strings the receiver handles. These strings must match
     * the ones in onReceive.
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_trip_details");
        intentFilter.addAction("update_trip_details_cancelled");
        return intentFilter;
    }

    /**
     * Cancels after the back navigation has started; passing true allows an already running task
     * to be interrupted.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (extendedTripInfoTask != null)
            extendedTripInfoTask.cancel(true);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
     */
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The shadow view is what dims the screen during loading; showing it is paired with the
     * touch-blocking window flag in loadTripInfo.
     */
    private void fadeScreen(boolean isFade) {
        if (isFade)
            screenShadowTV.setVisibility(View.VISIBLE);
        else
            screenShadowTV.setVisibility(View.GONE);
    }
}
