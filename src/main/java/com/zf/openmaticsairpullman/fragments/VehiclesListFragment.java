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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.ProgressView;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.activities.MainActivity;
import com.zf.openmaticsairpullman.adapters.VehiclesRecyclerAdapter;

/**
 * Vehicles list fragment.
 * <p/>
 * This fragment shows list of vehicles and their current states, updated by
 * broadcasts received in this class.
 * <p/>
 * Vehicles list also implements filtering of vehicles by the text entered
 * in the activity's search bar.
 *
 * @see RecyclerView
 * @see VehiclesRecyclerAdapter
 * @see EditText
 * @see MainActivity
 */
public class VehiclesListFragment extends Fragment {

    // Data
    private RecyclerView mListRecyclerView;
    /**
     * This field is static, so each new view replaces the adapter for every instance, and the
     * field outlives the fragment's view.
     */
    static VehiclesRecyclerAdapter mListRecyclerAdapter;
    private ProgressView mProgressView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private EditText searchBarET;
    private TextWatcher searchBarWatcher;

    private TextView screenShadowTV;

    private static final String LOG_TAG = VehiclesListFragment.class
            .getSimpleName();

    /**
     * Receives vehicles related broadcasts.
     * <p/>
     * Broadcasts contain information about progress of uploading.
     * <p/>
     * Intents are: refresh_completed, update_list, scroll_position,
     * select_disabled, refresh_is_running, connection_error. Each intent is a response
     * on one action and allows to govern the view when mentioned action is
     * happened.
     */
    private BroadcastReceiver vehiclesUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The views are made in onCreateView, which builds the list from the current data.
            if (getView() == null) {
                return;
            }

            // Vehicles data is updated. Refresh view and reapply the search filter.
            if (action.equals("refresh_completed")) {
                mListRecyclerAdapter.updateVehiclesList(MainActivity.vehicles.values());
                // The adapter is rebuilt from the new vehicle values, so the current search text
                // has to be applied again or the filter would be lost.
                mListRecyclerAdapter.getFilter().filter(searchBarET.getText().toString());
                showProgress(false);
                fadeScreen(false);
            }

            // Some data is changed so refresh view.
            if (action.equals("update_list")) {
                mListRecyclerAdapter.notifyDataSetChanged();
            }

            // Scroll the list to the given position.
            if (action.equals("scroll_position")) {
                // A missing extra scrolls to the top, position 0.
                int position = intent.getIntExtra("scroll_position", 0);
                mListRecyclerView.scrollToPosition(position);
            }

            // Selecting vehicles is disabled while Lock view is on.
            if (action.equals("select_disabled")) {
                Toast.makeText(getActivity(),
                        "Select/deselect vehicle is\ndisabled while Lock view is on",
                        Toast.LENGTH_SHORT)
                        .show();
            }

            // A vehicles refresh is running: show loading indication.
            if (action.equals("refresh_is_running")) {
                showProgress(true);
                fadeScreen(true);
            }

            if (action.equals("connection_error")) {
                showProgress(false);
                fadeScreen(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This receiver stays registered from onCreate until onDestroy, so broadcasts are also
        // handled while the fragment is paused; without a view they are ignored.
        getActivity().registerReceiver(vehiclesUpdatesReceiver, makeIntentFilter());
        Log.i(LOG_TAG, "Fragment started");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicles_list, container,
                false);

        // Init swipe layout for updating vehicles data.
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.vehicles_list_swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe only asks for a refresh through a broadcast; the list is updated
                // later, when refresh_completed arrives.
                Intent intent = new Intent("refresh");
                getActivity().sendBroadcast(intent);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // Init list with vehicles data.
        mListRecyclerAdapter = new VehiclesRecyclerAdapter(getActivity()
                .getApplicationContext(), MainActivity.vehicles.values());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mListRecyclerView = (RecyclerView) v.findViewById(R.id.vehicles_list_recycler_view);
        mListRecyclerView.setLayoutManager(mLayoutManager);
        mListRecyclerView.setAdapter(mListRecyclerAdapter);

        screenShadowTV = (TextView) v.findViewById(R.id.vehicles_list_shadow_tv);

        mProgressView = (ProgressView) v.findViewById(R.id.vehicles_list_progress);

        // Search box: real-time search and auto-filtering by entered symbols
        searchBarET = (EditText) getActivity().findViewById(R.id.main_activity_search_bar_et);
        searchBarWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The adapter is checked for null because the listener can fire whenever the
                // activity's text changes.
                if (mListRecyclerAdapter != null) {
                    mListRecyclerAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        searchBarET.addTextChangedListener(searchBarWatcher);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        searchBarET.removeTextChangedListener(searchBarWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(vehiclesUpdatesReceiver);
        Log.i(LOG_TAG, "Fragment destroyed");
    }

    /**
     * Allows to get intents.
     *
     * @return result intent filter
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("refresh_completed");
        intentFilter.addAction("update_list");
        intentFilter.addAction("scroll_position");
        intentFilter.addAction("select_disabled");
        intentFilter.addAction("refresh_is_running");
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
}
