package com.zf.openmaticsairpullman.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rey.material.widget.ProgressView;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.activities.MainActivity;
import com.zf.openmaticsairpullman.adapters.TripsRecyclerAdapter;
import com.zf.openmaticsairpullman.apitasks.BasicTripInfoTask;
import com.zf.openmaticsairpullman.model.responseobjects.BasicTripInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Trips record list fragment.
 * <p/>
 * This fragment shows trips recorded for the vehicle passed in its arguments.
 * Trips data is collected using {@link BasicTripInfoTask}. While data is
 * loading the screen is shadowed and a {@link ProgressView} is shown. Loading
 * results are delivered by broadcasts received in this class.
 *
 * @see RecyclerView
 * @see TripsRecyclerAdapter
 * @see BasicTripInfoTask
 */
public class TripsRecordListFragment extends Fragment {

    // Data
    private RecyclerView mListRecyclerView;
    private TripsRecyclerAdapter mListRecyclerAdapter;
    private ProgressView mProgressView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private String registrationPlate;
    private long vehicleId;

    private TextView screenShadowTV;
    private TextView noVehicleSelected;
    private TextView noTripsForSelectedDate;

    private BasicTripInfoTask basicTripInfoTask;

    private static final String LOG_TAG = TripsRecordListFragment.class
            .getSimpleName();
    public static final String TAG = "trips";

    // Stores all trips which updates broadcast receiver.
    public static Map<String, BasicTripInfo> basicTrips = new HashMap<>();

    /**
     * Receives trips related broadcasts.
     * <p/>
     * Broadcasts contain information about progress of uploading.
     * <p/>
     * Intents are: update_trips, update_trips_date, update_trips_cancelled,
     * connection_error. Each intent is a response on one action and allows to govern
     * the view when mentioned action is happened.
     */
    private BroadcastReceiver tripsUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Data for currently selected vehicle is uploaded. Refresh view.
            if (action.equals("update_trips")) {
                // The adapter receives a view of the static map's values; the map is shared by
                // every instance of this fragment and is filled elsewhere before this broadcast
                // arrives.
                mListRecyclerAdapter.updateTripsList(basicTrips.values());
                fadeScreen(false);
                showProgress(false);
                noVehicleSelected.setVisibility(View.GONE);
                if (basicTrips.size() > 0) {
                    noTripsForSelectedDate.setVisibility(View.GONE);
                } else {
                    noTripsForSelectedDate.setVisibility(View.VISIBLE);
                }
            }

            // Default date period changed. Bring information from received
            // intent about period changes and initiate data loading with new
            // period.
            else if (action.equals("update_trips_date")) {
                int startYear = intent.getIntExtra("startYear", 0);
                int startMonth = intent.getIntExtra("startMonth", 0);
                int startDay = intent.getIntExtra("startDay", 0);
                int startHour = intent.getIntExtra("startHour", 0);
                int startMinute = intent.getIntExtra("startMinute", 0);

                int endYear = intent.getIntExtra("endYear", 0);
                int endMonth = intent.getIntExtra("endMonth", 0);
                int endDay = intent.getIntExtra("endDay", 0);
                int endHour = intent.getIntExtra("endHour", 0);
                int endMinute = intent.getIntExtra("endMinute", 0);

                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based, so the sender must put 0 for January. Missing
                // extras default to 0, giving January 0 of year 0, which the lenient Calendar
                // rolls back to the previous month's last day. Seconds and milliseconds keep the
                // current time's values, because set() does not touch them.
                calendar.set(startYear, startMonth, startDay, startHour, startMinute);
                Date startDate = calendar.getTime();

                // The same Calendar is reused, so the end date keeps the seconds and milliseconds
                // of the start date.
                calendar.set(endYear, endMonth, endDay, endHour, endMinute);
                Date endDate = calendar.getTime();

                loadTripsInfo(startDate, endDate);
            }

            // Connection is lost: hide loading indication.
            if (action.equals("connection_error")) {
                showProgress(false);
                fadeScreen(false);
            }

            // Trips update is cancelled: hide loading indication.
            if (action.equals("update_trips_cancelled")) {
                showProgress(false);
                fadeScreen(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "Fragment started");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trips_list, container,
                false);

        // Init swipe layout for updating trips data.
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.trips_list_swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Calendar calendar = Calendar.getInstance();

                calendar.setTime(new Date());
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Passing day + 1 relies on Calendar leniency to roll over month and year ends;
                // for example, 31 December 2023 becomes 1 January 2024 at 00:00. Midnight after
                // today makes the whole current day fall inside the period.
                calendar.set(year, month, day + 1, 0, 0);
                MainActivity.stopDate = calendar.getTime();

                loadTripsInfo(MainActivity.startDate, MainActivity.stopDate);
                // The spinner is stopped at once; loading progress is shown by the progress view
                // and the shadow instead.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        TextView title = (TextView) v.findViewById(R.id.trips_list_title);

        noVehicleSelected = (TextView) v.findViewById(R.id.no_vehicle_selected_select_on_map_tv);
        noTripsForSelectedDate = (TextView) v.findViewById(R.id.no_trips_for_selected_interval_tv);

        // Without arguments vehicleId stays 0, so loadTripsInfo never starts a task.
        if (getArguments() != null) {
            registrationPlate = getArguments().getString("registrationPlate");
            vehicleId = getArguments().getLong("vehicleId");
        }

        // The title uses the marker selected on the map, so both a plate and a selected marker are
        // needed to show a vehicle name.
        if (registrationPlate == null || registrationPlate.equals("") || MapOverviewFragment.selectedMarker == null) {
            title.setText(getString(R.string.no_vehicle_selected));
            noVehicleSelected.setVisibility(View.VISIBLE);
        } else {
            title.setText(MapOverviewFragment.selectedMarker.getTitle());
        }

        mListRecyclerAdapter = new TripsRecyclerAdapter(getActivity()
                .getApplicationContext(), basicTrips.values());
        mListRecyclerView = (RecyclerView) v
                .findViewById(R.id.trips_list_recycler_view);
        mListRecyclerView.setAdapter(mListRecyclerAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mListRecyclerView.setLayoutManager(mLayoutManager);

        screenShadowTV = (TextView) v.findViewById(R.id.trips_list_shadow_tv);
        mProgressView = (ProgressView) v.findViewById(R.id.trips_list_progress);

        // The receiver lives as long as the view, so a result that arrives while the fragment is
        // paused still updates it. A load starts every time the view is created.
        getActivity().registerReceiver(tripsUpdatesReceiver, makeIntentFilter());
        loadTripsInfo(MainActivity.startDate, MainActivity.stopDate);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(tripsUpdatesReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(LOG_TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling here stops a pending task from broadcasting after the fragment has left its
        // activity.
        if (basicTripInfoTask != null) {
            basicTripInfoTask.cancel(true);
        }
        Log.d(LOG_TAG, "onDetach");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Vehicle refreshing is paused on every resume but resumed only in onDestroy, so it stays
        // paused while this fragment is paused yet still alive.
        pauseVehiclesDataRefresh(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pauseVehiclesDataRefresh(false);
        // The trips map is static; clearing it here stops the next instance from showing trips of
        // a previously selected vehicle.
        basicTrips.clear();
        Log.i(LOG_TAG, "Fragment destroyed");
    }

    /**
     * Allows to get intents.
     *
     * @return result intent filter
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("update_trips");
        intentFilter.addAction("update_trips_cancelled");
        intentFilter.addAction("update_trips_date");
        intentFilter.addAction("connection_error");

        return intentFilter;
    }

    /**
     * Controls loading progress bar visibility.
     *
     * @param isShow If True show progress bar.
     */
    private void showProgress(boolean isShow) {
        if (isShow) {
            mProgressView.setVisibility(View.VISIBLE);
        } else {
            mProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Controls shadowing behind progress bar visibility.
     *
     * @param isFade If True show shadow.
     */
    private void fadeScreen(boolean isFade) {
        if (isFade) {
            screenShadowTV.setVisibility(View.VISIBLE);
        } else {
            screenShadowTV.setVisibility(View.GONE);
        }
    }

    /**
     * Prepares and launches {@link BasicTripInfoTask} for selected vehicle
     * and given period.
     *
     * @param startDate
     *          period start
     * @param stopDate
     *          period end
     */
    private void loadTripsInfo(Date startDate, Date stopDate) {
        // With no network no task is started, and only the connection_error broadcast resets the
        // loading indication.
        if (!Utils.isNetworkAvailable(getContext())) {
            // No network: notify listeners about the connection error
            final Intent intent = new Intent("connection_error");
            getActivity().sendBroadcast(intent);
        } else {
            // No progress indication is shown when no vehicle id is set, so the "no vehicle" text
            // is not covered by the shadow.
            if (vehicleId > 0) {
                basicTripInfoTask = new BasicTripInfoTask(getContext(), startDate, stopDate);
                // The vehicle id is passed to execute(), not to the constructor.
                basicTripInfoTask.execute(vehicleId);
                fadeScreen(true);
                showProgress(true);
            }
        }
    }

    /**
     * Emits broadcast to pause or resume refreshing vehicles data while this
     * fragment is working.
     *
     * @param isPause
     *          if true pause vehicles refreshing, otherwise resume it
     */
    private void pauseVehiclesDataRefresh(boolean isPause) {
        Intent intent;

        if (isPause) {
            intent = new Intent("pause_refresh");
        } else {
            intent = new Intent("resume_refresh");
        }

        getActivity().sendBroadcast(intent);
    }
}
