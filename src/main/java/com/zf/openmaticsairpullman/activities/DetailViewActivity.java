/*
 * Shows the current state of one vehicle: a map with a single pin, plus text fields for plate,
 * status, time since the last record, address, coordinates, speed and driver. The vehicle is taken
 * from the static MainActivity.vehicles map by the plate passed in the starting intent. Pin and
 * fields are shown as active when that record is under five minutes old, otherwise as inactive.
 * While the activity is resumed, a broadcast receiver redraws the fields and pin on refresh
 * broadcasts without moving the camera, which is centered only when the map first becomes ready.
 * The trip record button goes back and broadcasts the trip request a second later.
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
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zf.openmaticsairpullman.AirPullmanResources;
import com.zf.openmaticsairpullman.Constants;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.Locale;

public class DetailViewActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String LOG_TAG = DetailViewActivity.class.getSimpleName();

    /**
     * Stays null until onMapReady delivers the map; setUpMap checks for this, so refreshes that
     * arrive earlier only update the text fields.
     */
    private GoogleMap mMap;
    /**
     * Looked up from MainActivity.vehicles by plate. It must be present there, since initVehicle
     * and the map code dereference it without checks.
     */
    private BasicVehicleInfo vehicle;
    private Toolbar mToolbar;
    private String registrationPlate;
    private MapView mapView;

    /**
     * On ACTION_REFRESH_COMPLETED the vehicle is fetched again, because the map may now hold a new
     * object for the plate. On ACTION_UPDATE_VEHICLES_LIST the current object is redrawn as it is.
     * Both pass false to setUpMap, so the camera stays where the user left it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constants.ACTION_REFRESH_COMPLETED)) {
                vehicle = MainActivity.vehicles.get(registrationPlate);
                initVehicle();
                setUpMap(false);
            }
            if (action.equals(Constants.ACTION_UPDATE_VEHICLES_LIST)) {
                initVehicle();
                setUpMap(false);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(LOG_TAG, "DetailViewActivity started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_view);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // This extra is the lookup key into MainActivity.vehicles, so the starting intent must set
        // it to a plate present there.
        registrationPlate = getIntent().getStringExtra("registration plate");
        mToolbar.setTitle(registrationPlate);
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mapView = (MapView) findViewById(R.id.map_detail_view);
        // MapView needs the activity lifecycle forwarded to it; this class forwards onCreate,
        // onResume, onDestroy and onLowMemory.
        mapView.onCreate(savedInstanceState);

        // getMapAsync returns at once and calls onMapReady later, which draws the pin and centers
        // the camera.
        mapView.getMapAsync(this);
        mapView.onResume();

        vehicle = MainActivity.vehicles.get(registrationPlate);

        // Initializing the Maps API lets BitmapDescriptorFactory build the pin icon in
        // setUpMarker.
        MapsInitializer.initialize(this);

        Button tripRecordBtn = (Button) findViewById(R.id.detail_view_trip_record);
        tripRecordBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                final Intent openTripRecordIntent = new Intent(Constants.ACTION_OPEN_TRIP_RECORD_FRAGMENT);
                // These extras use the keys registrationPlate and vehicleId, not the spaced key
                // that onCreate reads.
                openTripRecordIntent.putExtra("registrationPlate", vehicle.getRegistrationPlate());
                openTripRecordIntent.putExtra("vehicleId", vehicle.getVehicleId());

                final Intent clearSearchBarIntent = new Intent(Constants.ACTION_CLEAR_SEARCH_BAR);

                // The broadcasts are sent one second after going back to the previous screen.
                Handler handler = new Handler();
                // The Handler is bound to the main thread's looper, so the runnable still runs
                // after onBackPressed has finished this activity.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(openTripRecordIntent);
                        sendBroadcast(clearSearchBarIntent);
                    }
                }, 1000);
                onBackPressed();
            }
        });

        initVehicle();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // True marks the first setup, the only call that moves the camera to the vehicle.
        setUpMap(true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // MULTIPLY multiplies the icon's pixel colors by the given color, so a white up arrow
        // comes out in that color.
        Drawable actionBarIcon = mToolbar.getNavigationIcon();
        if (actionBarIcon != null) {
            actionBarIcon.setColorFilter(
                    Color.parseColor("#005da9"),
                    PorterDuff.Mode.MULTIPLY
            );
        }
        // The receiver is registered here and unregistered in onPause, so broadcasts are handled
        // only while the activity is in the foreground. The two calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(receiver, makeIntentFilter());
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        Log.i(LOG_TAG,"DetailViewActivity destroyed");
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


    private void setUpMap(boolean isInitialSetUp) {
        // Until onMapReady there is no map; it sets the map up itself.
        if (mMap != null) {
            // Clearing first removes the previous pin, so each redraw leaves exactly one marker.
            mMap.clear();
            setUpMarker();
            if (isInitialSetUp) setCameraPosition();
        }
    }


    private void setUpMarker() {

        double lat = vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLatitude();
        double lng = vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLongitude();
        int imageRes;
        // Elapsed time is in whole minutes: the millisecond difference is divided by 60000 and
        // truncated. So 299999 ms gives 4 (active pin) and 300000 ms gives 5 (inactive pin). The
        // timestamp value must be in epoch milliseconds, like Date.getTime.
        long elapsedTime = (new Date().getTime() - vehicle.getCurrentDataRecord().getDataTimestamp().getValue()) / 60000;

        if (elapsedTime < 5) {
            imageRes =  AirPullmanResources.MARKER_PIN_ACTIVE;
        } else {
            imageRes = AirPullmanResources.MARKER_PIN_INACTIVE;
        }

        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, lng));
        Marker marker = mMap.addMarker(markerOptions);
        marker.setIcon(BitmapDescriptorFactory.fromResource(imageRes));
        // Anchor 0.5, 1 puts the bottom center of the pin image on the position, so the pin's tip
        // marks the vehicle.
        marker.setAnchor(0.5f, 1);

    }


    private void setCameraPosition() {
        double lat = vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLatitude();
        double lng = vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLongitude();
        LatLng markerPosition = new LatLng(lat,lng);
        // Zoom level 16 is fixed; only the first setup calls this, so later refreshes keep the
        // user's zoom.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(markerPosition, 16);
        mMap.moveCamera(cameraUpdate);

    }


    private void initVehicle(){

        CircleImageView circleImageView = (CircleImageView) findViewById(R.id.detail_view_item_circle_view);
        // This local TextView shadows the registrationPlate field, so inside this method the name
        // means the view, not the plate string.
        TextView registrationPlate = (TextView) findViewById(R.id.detail_view_registration_plate);
        TextView status = (TextView) findViewById(R.id.detail_view_status);
        ImageView timePoint = (ImageView) findViewById(R.id.detail_view_time_point);
        TextView time = (TextView) findViewById(R.id.detail_view_time);
        TextView timeStampValue = (TextView) findViewById(R.id.time_stamp_value);
        TextView addressValue = (TextView) findViewById(R.id.address_value);
        TextView coordinatesValue = (TextView) findViewById(R.id.coordinates_value);
        TextView speedValue = (TextView) findViewById(R.id.speed_value);
        TextView driverValue = (TextView) findViewById(R.id.driver_value);

        registrationPlate.setText(vehicle.getRegistrationPlate());

        // Uses the same five-minute rule as setUpMarker; changing one without the other would let
        // the pin and the text disagree.
        long elapsedTime = (new Date().getTime() - vehicle.getCurrentDataRecord().getDataTimestamp().getValue()) / 60000;

        if (elapsedTime < 5) {

            circleImageView.setImageResource(R.drawable.avatar_bus_blue);
            registrationPlate.setTextColor(Color.parseColor("#0b97f8"));
            status.setTextColor(Color.parseColor("#0b97f8"));
            status.setText(getString(R.string.active));
            time.setTextColor(Color.parseColor("#0b97f8"));
            timePoint.setImageResource(R.drawable.little_blue_point);
        } else {

            circleImageView.setImageResource(R.drawable.avatar_bus_grey);
            registrationPlate.setTextColor(Color.parseColor("#bdbdbd"));
            status.setTextColor(Color.parseColor("#bdbdbd"));
            status.setText(getString(R.string.inactive));
            time.setTextColor(Color.parseColor("#bdbdbd"));
            timePoint.setImageResource(R.drawable.little_red_point);

        }

        // Elapsed times of an hour or more print as hours and zero-padded minutes. For example,
        // 135 gives 135/60 = 2 and 135%60 = 15, so "2:15 h", while 42 prints "42 min".
        if (elapsedTime / 60 > 0) {
            time.setText(String.format(Locale.getDefault(),"%d:%02d h", elapsedTime / 60, elapsedTime % 60));
        } else time.setText(String.format(Locale.getDefault(),"%d min", elapsedTime));

        timeStampValue.setText(vehicle.getCurrentDataRecord().getDateTimeFormattedString());

        String address = vehicle.getCurrentDataRecord().getLocation().getAddress();
        // The literal text "null" is treated the same as a missing address.
        if (address == null || address.equals("null")) {
            addressValue.setText(getString(R.string.unknown_address));
        } else {
            addressValue.setText(vehicle.getCurrentDataRecord().getLocation().getAddress());
        }

        double lat = vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLatitude();
        double lng = vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLongitude();
        // Locale.US keeps a point as the decimal separator whatever the device locale is; %f
        // prints six decimals.
        coordinatesValue.setText(String.format(Locale.US,"%f, %f", lat, lng));

        Double speed = vehicle.getCurrentDataRecord().getSpeed();
        // Speed is a boxed Double, so null can mark it as unknown; otherwise it shows two
        // decimals.
        if (speed == null) {
            speedValue.setText(getString(R.string.unknown_speed));
        } else {
            speedValue.setText(String.format(Locale.US,"%.2f", speed));
        }

        String driverName = vehicle.getCurrentDriver().getDriverName();
        String driverCardNumber = vehicle.getCurrentDriver().getDriverCardNumber();
        // A driver name of "null" means no name, and the card number is shown instead, unless it
        // is "-1", which shows the unknown text. The name must not be a real null, since equals is
        // called on it.
        if (driverName.equals("null")) {
            if (driverCardNumber.equals("-1")) {
                driverValue.setText(getString(R.string.unknown_driver));
            } else driverValue.setText(driverCardNumber);
        } else {
            driverValue.setText(driverName);
        }

    }


    private IntentFilter makeIntentFilter() {
        // Only the two actions the receiver checks are registered, so onReceive never sees other
        // broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_REFRESH_COMPLETED);
        intentFilter.addAction(Constants.ACTION_UPDATE_VEHICLES_LIST);
        return intentFilter;
    }
}
