/*
 * Shows every vehicle as a map marker and lets the user select one, lock the camera onto it, or
 * toggle auto refresh. Broadcasts drive the screen: "refresh_is_running" shows a progress overlay,
 * and "refresh_completed" or "setup_map" rebuild the map through setUpMap, then setAllMarkers,
 * then scaleMap. Nothing is drawn until onMapReady has stored the map. The selection, its plate
 * and the lock flag are static fields. The plate, lock flag and zoom are saved through Utils in
 * onPause and read back in onCreate, so they outlive the fragment. Each marker's snippet holds the
 * minutes since the vehicle last reported, and that value is parsed again to restore its pin after
 * it is deselected.
 */
package com.zf.openmaticsairpullman.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rey.material.widget.ProgressView;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.activities.DetailViewActivity;
import com.zf.openmaticsairpullman.activities.MainActivity;
import com.zf.openmaticsairpullman.adapters.MarkerInfoWindowAdapter;
import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource;

public class MapOverviewFragment extends Fragment implements OnMapReadyCallback {
    private static final String LOG_TAG = MapOverviewFragment.class.getSimpleName();

    /**
     * Marker that carries the selected pin, or null when none is selected. Every rebuild creates
     * new Marker objects, so setAllMarkers looks this up again by plate.
     */
    public static Marker selectedMarker = null;

    /**
     * Padding in pixels passed to newLatLngBounds, so the outermost pins are not drawn on the map
     * edge.
     */
    private static int MAP_PADDING = 100;

    //variable in which all the markers are stored
    public static Map<String, Marker> markers = new HashMap<>();

    /**
     * Zoom level read from Utils in onCreate, overwritten on every camera move and saved in
     * onPause. It is reused when zooming onto a marker and when a rebuild keeps the current view.
     */
    private float allMarkersZoom;
    //true until the camera first moves
    private boolean isInitialZoom = true;

    /**
     * Each bound starts at the opposite extreme, so the first coordinate sets both min and max.
     * For example, a first latitude of 48.1 makes both 48.1. Double.MIN_VALUE is the smallest
     * positive value, which is why -Double.MAX_VALUE is used. These are not reset between
     * rebuilds, so the bounds cover every position seen since the fragment was created.
     */
    private double maxLatitude = -Double.MAX_VALUE;
    private double minLatitude = Double.MAX_VALUE;

    private double maxLongitude = -Double.MAX_VALUE;
    private double minLongitude = Double.MAX_VALUE;

    private GoogleMap mMap;
    private MapView mMapView;

    /**
     * Plate of the selected vehicle. It survives marker rebuilds, and an empty string or null
     * means no selection.
     */
    public static String selectedMarkerRegistrationPlate;
    /**
     * While true, the camera follows the selected marker, gestures are disabled, map and marker
     * taps do not change the selection, and the progress overlay is not shown.
     */
    public static boolean isLockViewPushed;

    private ImageView lockViewImage;
    private TextView lockViewText;
    private RelativeLayout lockView;

    private ImageView refreshImage;
    private TextView refreshText;
    private RelativeLayout refresh;

    private ProgressView mProgressView;
    private TextView screenShadowTV;

    /**
     * Created in onCreate on the main thread and used only to delay showing the info window after
     * locking.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Auto refresh is switched on each time the fragment is created, whatever its earlier
        // state.
        MainActivity.isAutoRefreshOn = true;

        selectedMarkerRegistrationPlate = Utils.getSelectedVehiclePlate(getActivity());
        isLockViewPushed = Utils.getIsLockViewOn(getActivity());
        allMarkersZoom = Utils.getZoom(getActivity());

        mHandler = new Handler();

        // The receiver field is set at construction, so it already exists here. It is registered
        // on the activity, so the plain sendBroadcast calls in this file reach it too. onDestroy
        // unregisters it.
        getActivity().registerReceiver(mapUpdatesReceiver, makeIntentFilter());

        Log.i(LOG_TAG, "Fragment started");
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // Saving here lets the next onCreate restore the selection, lock state and zoom.
        Utils.saveSelectedVehiclePlate(getActivity(), selectedMarkerRegistrationPlate);
        Utils.saveIsLockViewOn(getActivity(), isLockViewPushed);
        Utils.saveZoom(getActivity(), allMarkersZoom);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MapView needs every lifecycle call forwarded to it, here and in the other lifecycle
        // overrides.
        mMapView.onDestroy();
        getActivity().unregisterReceiver(mapUpdatesReceiver);

        Log.i(LOG_TAG, "Fragment destroyed");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // Gets the MapView from the XML layout and creates it
        mMapView = (MapView) rootView.findViewById(R.id.map_map_view);
        mMapView.onCreate(savedInstanceState);

        //sets a callback object for when the map is ready to be used
        mMapView.getMapAsync(this);

        // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
        mMapView.onResume();
        MapsInitializer.initialize(getActivity());

        mProgressView = (ProgressView) rootView.findViewById(R.id.map_progress);
        screenShadowTV = (TextView) rootView.findViewById(R.id.map_shadow_tv);

        lockView = (RelativeLayout) rootView.findViewById(R.id.lock_view_map);
        lockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the lock, but only while a marker is selected.
                if (selectedMarker != null) {
                    if (!isLockViewPushed) {
                        lockViewOnMarker(true);
                    } else {
                        lockViewOnMarker(false);
                    }
                } else {
                    //when no marker is selected, lock view button cannot be pushed
                    Toast.makeText(getContext(), getString(R.string.select_vehicle), Toast.LENGTH_SHORT).show();
                }
            }
        });
        lockViewImage = (ImageView) rootView.findViewById(R.id.lock_view_image);
        lockViewText = (TextView) rootView.findViewById(R.id.lock_view_text);

        refresh = (RelativeLayout) rootView.findViewById(R.id.refresh_map);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the shared flag only. The button's look is updated when "refresh_changed"
                // comes back through mapUpdatesReceiver.
                MainActivity.isAutoRefreshOn = !MainActivity.isAutoRefreshOn;

                Intent intent = new Intent("refresh_changed");
                getActivity().sendBroadcast(intent);
            }
        });
        refreshImage = (ImageView) rootView.findViewById(R.id.refresh_map_image);
        refreshText = (TextView) rootView.findViewById(R.id.refresh_map_text);
        setButtonPushed(refresh, MainActivity.isAutoRefreshOn);

        // Broadcast every time the view is created. The markers appear once a "refresh_completed"
        // or "setup_map" broadcast arrives.
        Intent intent = new Intent("refresh");
        getActivity().sendBroadcast(intent);

        return rootView;
    }

    //callback object is called when Google Maps is ready to be used
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(getLayoutInflater(null), getContext()));
        mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent startDetailActivity = new Intent(getContext(), DetailViewActivity.class);
                // Marker titles are registration plates (set in setAllMarkers), so the tapped
                // vehicle's plate is passed under this key.
                startDetailActivity.putExtra("registration plate", marker.getTitle());
                startActivity(startDetailActivity);
            }
        });

        mMap.setOnMapClickListener(new OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map deselects only when unlocked. The snippet is whole minutes
                // since the last report, so "3" restores the active pin and "7" the inactive one,
                // the same 5-minute rule setAllMarkers uses.
                if (selectedMarker != null && !isLockViewPushed) {
                    long timeInMins = Long.parseLong(selectedMarker.getSnippet());
                    selectedMarker.setIcon(fromResource((timeInMins < 5) ?
                            R.drawable.pin_active : R.drawable.pin_inactive));

                    selectedMarker = null;
                    selectedMarkerRegistrationPlate = "";

                    Intent intent = new Intent("update_list");
                    getActivity().sendBroadcast(intent);

                    MainActivity.initDateForDatePicker();
                }
            }
        });

        mMap.setOnCameraMoveListener(new OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Fires for any camera movement, including animateCamera. After the first scaleMap
                // animation, isInitialZoom stays false, and later rebuilds keep the current centre
                // and zoom instead of fitting all markers again.
                allMarkersZoom = mMap.getCameraPosition().zoom;
                isInitialZoom = false;
            }
        });
    }

    private void setAllMarkers() {
        // setUpMap has already cleared the map, so the old Marker objects are gone and must not be
        // looked up.
        markers.clear();
        for (BasicVehicleInfo vehicle : MainActivity.vehicles.values()) {
            double latitude = vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLatitude();
            double longitude = vehicle.getCurrentDataRecord().getLocation().getBasicLocation().getLongitude();
            String registrationPlate = vehicle.getRegistrationPlate();

            // Integer division truncates, so 299999 ms gives 4 (active pin) and 300000 ms gives 5
            // (inactive pin).
            long minutesSinceUpdate = (new Date().getTime() - vehicle.getCurrentDataRecord().getDataTimestamp().getValue()) / 60000;
            String snippetString = Long.toString(minutesSinceUpdate);

            //if the time that has passed from the last data record sent by the car to the server is smaller than 5 minutes
            //marker shows the active pin, otherwise the inactive pin
            BitmapDescriptor markerImage = fromResource((minutesSinceUpdate < 5) ? R.drawable.pin_active : R.drawable.pin_inactive);

            //creates the marker in a MarkerOptions object
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .title(registrationPlate)
                    .snippet(snippetString);

            //adds the marker to map
            Marker marker = mMap.addMarker(markerOptions);

            marker.setIcon(markerImage);

            //sets the marker anchor at the bottom center of the image
            marker.setAnchor(0.5f, 1f);

            updateMinMaxCoordinates(latitude, longitude);

            // Keyed by plate. If two vehicles share a plate, both stay on the map, but only the
            // later one can be found here.
            markers.put(marker.getTitle(), marker);
        }

        //this if is here because before markers are created, there's no chance of knowing which marker is selected
        if (selectedMarkerRegistrationPlate != null && !selectedMarkerRegistrationPlate.equals("")) {
            // Gives the saved plate its selected pin on the newly created marker.
            selectedMarker = markers.get(selectedMarkerRegistrationPlate);

            //the saved plate may not match any marker
            if (selectedMarker != null) {
                selectedMarker.setIcon(fromResource(R.drawable.pin_selected));
                selectedMarker.showInfoWindow();
            }
        }
    }

    private void updateMinMaxCoordinates(double latitude, double longitude) {
        //finds largest and smallest values of latitude and longitude (for the bounds of the map)
        maxLatitude = maxLatitude > latitude ? maxLatitude : latitude;
        minLatitude = minLatitude < latitude ? minLatitude : latitude;

        maxLongitude = maxLongitude > longitude ? maxLongitude : longitude;
        minLongitude = minLongitude < longitude ? minLongitude : longitude;
    }

    /**
     * On the first fit, the camera frames all positions. Otherwise it keeps its current centre and
     * reapplies allMarkersZoom.
     */
    private void scaleMap(boolean isInitialZoom) {
        //the camera is not moved while the view is locked
        if (!isLockViewPushed) {
            if (isInitialZoom) {
                // Only the two corners are included. With a single vehicle both corners coincide,
                // so the bounds have no size.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                //include all points
                builder.include(new LatLng(minLatitude, minLongitude))
                        .include(new LatLng(maxLatitude, maxLongitude));

                LatLngBounds bounds = builder.build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING);

                //moves the camera to the target position, animating the motion
                mMap.animateCamera(cameraUpdate);
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, allMarkersZoom));
            }
        }
    }

    /**
     * Each intent carries one action, so at most one branch below runs per broadcast.
     */
    private BroadcastReceiver mapUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //the views are made in onCreateView, after the receiver is registered in onCreate
            if (getView() == null) {
                return;
            }

            if (action.equals("refresh_completed")) {
                showProgress(false);
                fadeScreen(false);
                setUpMap();
            }

            if (action.equals("setup_map")) {
                setUpMap();
            }

            // The overlay is skipped while locked, so the followed vehicle stays visible during
            // refreshes.
            if (action.equals("refresh_is_running")) {
                if (!isLockViewPushed) {
                    showProgress(true);
                    fadeScreen(true);
                }
            }

            if (action.equals("change_lock_view_vehicle")) {
                // Locks onto the selection if there is one, and otherwise unlocks.
                lockViewOnMarker(selectedMarker != null);
            }

            // Captures the current zoom so a later onPause or rebuild uses it.
            if (action.equals("update_zoom")) {
                if (mMap != null) {
                    allMarkersZoom = mMap.getCameraPosition().zoom;
                    Log.v(LOG_TAG, "Zoom is: " + allMarkersZoom);
                }
            }

            if (action.equals("refresh_changed")) {
                setButtonPushed(refresh, MainActivity.isAutoRefreshOn);
            }

            if (action.equals("connection_error")) {
                showProgress(false);
                fadeScreen(false);
            }
        }
    };

    /**
     * Must list every action handled in onReceive, or that branch never runs.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("refresh_completed");
        intentFilter.addAction("refresh_is_running");
        intentFilter.addAction("connection_error");

        intentFilter.addAction("update_zoom");
        intentFilter.addAction("change_lock_view_vehicle");
        intentFilter.addAction("refresh_changed");
        intentFilter.addAction("setup_map");

        return intentFilter;
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void fadeScreen(boolean fade) {
        if (fade) {
            screenShadowTV.setVisibility(View.VISIBLE);
        } else {
            screenShadowTV.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the button by view id. Any other id is ignored, so only the lock and refresh buttons
     * change.
     */
    private void setButtonPushed(View picked, boolean isPushed) {
        int pickedId = picked.getId();

        if (pickedId == R.id.lock_view_map) {
            if (isPushed) {
                lockViewImage.setImageResource(R.drawable.freezemap_blue);
                lockViewText.setTextColor(Color.parseColor("#1575bc"));
            } else {
                lockViewImage.setImageResource(R.drawable.freezemap_grey);
                lockViewText.setTextColor(Color.parseColor("#bdbdbd"));
            }
        } else if (pickedId == R.id.refresh_map) {
            if (isPushed) {
                refreshImage.setImageResource(R.drawable.refresh_blue);
                refreshText.setTextColor(Color.parseColor("#1575bc"));
            } else {
                refreshImage.setImageResource(R.drawable.refresh_grey);
                refreshText.setTextColor(Color.parseColor("#bdbdbd"));
            }
        }
    }

    /**
     * Does nothing until onMapReady has set mMap. The order matters: clear, then recreate markers,
     * then move the camera, and only then re-check the lock against the new selectedMarker.
     */
    private void setUpMap() {
        if (mMap != null) {
            mMap.clear();
            setAllMarkers();
            scaleMap(isInitialZoom);

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    //no selected marker when first taping on marker
                    if (selectedMarker == null && !isLockViewPushed) {
                        marker.setIcon(fromResource(R.drawable.pin_selected));
                        selectedMarker = marker;
                        selectedMarkerRegistrationPlate = marker.getTitle();
                    } else if (selectedMarker != null && !selectedMarker.getTitle().equals(marker.getTitle())
                            && !isLockViewPushed) {
                        long timeInMins = Long.parseLong(selectedMarker.getSnippet());
                        selectedMarker.setIcon(fromResource((timeInMins < 5) ?
                                R.drawable.pin_active : R.drawable.pin_inactive));

                        marker.setIcon(fromResource(R.drawable.pin_selected));
                        selectedMarker = marker;
                        selectedMarkerRegistrationPlate = marker.getTitle();

                        MainActivity.initDateForDatePicker();
                    }

                    marker.showInfoWindow();

                    // The current zoom is reused for centring on the marker and saved at once, so
                    // it is kept even without a later onPause.
                    if (!isLockViewPushed) {
                        allMarkersZoom = mMap.getCameraPosition().zoom;
                        setCameraPosition(marker, allMarkersZoom);

                        Utils.saveZoom(getActivity(), allMarkersZoom);
                        Log.d(LOG_TAG, "Zoom is: " + allMarkersZoom);
                    }

                    // The vehicle list adapter is notified after every marker click, whether or
                    // not the selection changed.
                    VehiclesListFragment.mListRecyclerAdapter.notifyDataSetChanged();

                    //consumes the event so the default marker click behaviour is not triggered
                    return true;
                }
            });

            //keeps the camera on the selected marker while the view is locked, and unlocks it
            //when the selected vehicle is no longer on the map
            if (isLockViewPushed) {
                lockViewOnMarker(selectedMarker != null);
            }
        }
    }

    /**
     * A null marker leaves the camera where it is.
     */
    private void setCameraPosition(Marker selected, float zoom) {
        if (selected != null) {
            LatLng position = selected.getPosition();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, zoom);
            mMap.animateCamera(cameraUpdate);
        }
    }

    private void lockViewOnMarker(boolean isVehicleSelected) {
        // The marker is captured now, so the delayed runnable shows the info window of the marker
        // that was selected at lock time, even if a rebuild replaces selectedMarker.
        final Marker marker = selectedMarker;

        if (isVehicleSelected) {
            isLockViewPushed = true;
            //refreshes more often while locked on a vehicle
            MainActivity.REFRESH_INTERVAL = 20000;

            setButtonPushed(lockView, true);
            // Stops the user from panning away while the camera follows the vehicle.
            mMap.getUiSettings().setAllGesturesEnabled(false);

            setCameraPosition(marker, allMarkersZoom);

            //shows the info window after a delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (marker != null) {
                        marker.showInfoWindow();
                    }
                }
            }, 2000);
        } else {
            isLockViewPushed = false;
            MainActivity.REFRESH_INTERVAL = 30000;

            setButtonPushed(lockView, false);
            mMap.getUiSettings().setAllGesturesEnabled(true);

            // isLockViewPushed is already false here, which scaleMap requires, since it does
            // nothing while locked.
            if (selectedMarker != null) {
                setCameraPosition(marker, allMarkersZoom);
            } else {
                //if no marker is selected, show all the markers on screen
                scaleMap(isInitialZoom);
            }
        }
    }
}
