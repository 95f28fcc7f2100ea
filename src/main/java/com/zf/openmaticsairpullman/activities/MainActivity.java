/*
 * Hosts the main screen and drives its vehicle refresh through broadcasts. onCreate registers one
 * receiver, builds the toolbar, drawer, two-page pager and tabs, then starts a timer on a
 * main-thread Handler. The receiver turns the actions it is sent into refreshes, timer changes,
 * search-bar clearing, the trips list, a language switch or a logout. Static fields hold state
 * that other classes read or write: the vehicles map, the auto-refresh switch and interval, the
 * trips period and the three menu items. The menu items stay null until onCreateOptionsMenu runs,
 * so visibility changes made before then are skipped and reapplied there.
 */
package com.zf.openmaticsairpullman.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zf.openmaticsairpullman.Constants;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.adapters.DrawerRecyclerAdapter;
import com.zf.openmaticsairpullman.apitasks.ActiveVehiclesFromTimeTask;
import com.zf.openmaticsairpullman.fragments.MapOverviewFragment;
import com.zf.openmaticsairpullman.fragments.TripsRecordListFragment;
import com.zf.openmaticsairpullman.fragments.VehiclesListFragment;
import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The main screen: the map and the vehicles list in two tabs, the drawer, and the trips list laid
 * over them. Vehicles are refreshed on the "refresh" broadcast and by a timer.
 */
public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    // Vehicles by registration plate, replaced by BasicInfoByVehiclesTask on every refresh.
    public static Map<String, BasicVehicleInfo> vehicles = new HashMap<>();
    /**
     * Read by scheduleAutoRefresh each time it runs, so a change to this or to REFRESH_INTERVAL
     * (in ms, 30000 = 30 s) takes effect only at the next reschedule, such as on a
     * "refresh_changed" broadcast.
     */
    public static boolean isAutoRefreshOn = true;
    public static int REFRESH_INTERVAL = 30000;

    // The period of the trips list.
    public static Date startDate;
    public static Date stopDate;

    /**
     * Null until onCreateOptionsMenu fills them; setMenuItemsVisible checks only search, which is
     * enough because all three are set together.
     */
    public static MenuItem search;
    public static MenuItem refresh;
    public static MenuItem filter;

    /**
     * Created with the activity on the main thread, so the timer's runnable runs on the main
     * looper; isRefreshPaused is flipped only by the pause and resume broadcasts.
     */
    private Handler refreshHandler = new Handler();
    private boolean isRefreshPaused;

    private EditText searchBarET;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    static {
        // Runs once when the class loads, so startDate and stopDate are set before any screen or
        // the period picker reads them.
        initDateForDatePicker();
    }

    /**
     * Resets the trips period to today, from 00:00 to the next midnight.
     */
    public static void initDateForDatePicker() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // clear() drops the seconds and milliseconds of the current moment, so both bounds fall
        // exactly on midnight.
        calendar.clear();
        calendar.set(year, month, day, 0, 0);
        startDate = calendar.getTime();
        // Calendar is lenient by default, so day + 1 rolls over: on 31 January, day 32 becomes 1
        // February 00:00.
        calendar.set(year, month, day + 1, 0, 0);
        stopDate = calendar.getTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "MainActivity started");
        super.onCreate(savedInstanceState);
        // The saved language is applied before setContentView, so the layout and the strings read
        // below come out in that language.
        LoginActivity.setLocale(getResources(), Utils.getLanguage(getApplicationContext()));
        setContentView(R.layout.activity_main);

        // Registered before the fragments are made: the map fragment asks for a refresh at once.
        registerReceiver(receiver, makeIntentFilter());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        toggle.syncState();

        searchBarET = (EditText) findViewById(R.id.main_activity_search_bar_et);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Page 0 is the map and page 1 the vehicles list; the tab listener and onCreateOptionsMenu
        // rely on those indexes.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new MapOverviewFragment() : new VehiclesListFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.map_overview : R.string.vehicles_list);
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The same as the drawer's map and list rows.
                setMenuItemsVisible(tab.getPosition() == 1, false);
                // Leaving for the map clears and hides the search bar, since the search item is
                // shown only on the list page.
                if (tab.getPosition() == 0) {
                    sendBroadcast(new Intent(Constants.ACTION_CLEAR_SEARCH_BAR));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // After recreate, as on the language switch, the fragment manager restores a trips list
        // that was shown, so the tabs must stay hidden under it.
        if (isTripsListShown()) {
            tabLayout.setVisibility(View.GONE);
        }

        // Titles and icons are matched by index, so a row added to one array needs its icon at the
        // same place in the other.
        String[] navTitles = {getString(R.string.map_overview), getString(R.string.vehicles_list),
                getString(R.string.trip_record), getString(R.string.language), getString(R.string.logout)};
        int[] icons = {R.drawable.pin_active, R.drawable.avatar_bus_blue, R.drawable.route_circle_blue,
                R.drawable.little_blue_point, R.drawable.login_blue};
        RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawer_recycler_view);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        // The first value of the saved credentials pair is the user name, handed to the drawer
        // adapter together with an avatar icon.
        drawerList.setAdapter(new DrawerRecyclerAdapter(navTitles, icons,
                Utils.getCredentials(getApplicationContext()).first, R.drawable.avatar_bus_blue, this, drawer));

        // Posts the first timed refresh; later ones are chained by autoRefresh itself.
        scheduleAutoRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending refresh is removed and the receiver unregistered here, pairing with
        // onCreate, so neither acts for a destroyed activity.
        refreshHandler.removeCallbacks(autoRefresh);
        unregisterReceiver(receiver);
        Log.i(LOG_TAG, "MainActivity destroyed");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        search = menu.findItem(R.id.search);
        refresh = menu.findItem(R.id.refresh);
        filter = menu.findItem(R.id.filter);
        // Search and refresh show only on the list page with no trips list on top, and filter only
        // with the trips list: with the trips list open this gives (false, true).
        setMenuItemsVisible(!isTripsListShown() && viewPager.getCurrentItem() == 1, isTripsListShown());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                searchBarET.setVisibility(View.VISIBLE);
                searchBarET.requestFocus();
                return true;
            case R.id.refresh:
                // Sends the same action the timer sends, so a manual refresh follows the same path
                // as a timed one.
                sendBroadcast(new Intent(Constants.ACTION_REFRESH));
                return true;
            case R.id.filter:
                // Starts the two-step pick at the start bound, with no start chosen yet.
                pickTripsPeriod(true, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each branch tests one action from makeIntentFilter; an action is handled only if it is both
     * in the filter and matched here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("refresh")) {
                refreshVehicles();
            }
            if (action.equals("pause_refresh") || action.equals("resume_refresh")) {
                // A pause cancels the pending refresh and posts none; a resume posts a fresh full
                // interval rather than the time that was left.
                isRefreshPaused = action.equals("pause_refresh");
                scheduleAutoRefresh();
            }
            if (action.equals("refresh_changed")) {
                scheduleAutoRefresh();
            }
            if (action.equals("clear_search_bar")) {
                searchBarET.setText("");
                searchBarET.setVisibility(View.GONE);
            }
            if (action.equals("open_trip_record_fragment")) {
                // vehicleId falls back to 0 when the sender put no such extra.
                openTripsRecord(intent.getStringExtra("registrationPlate"), intent.getLongExtra("vehicleId", 0L));
            }
            if (action.equals("change_language")) {
                // Toggles between the two languages: Italian becomes English, and any other saved
                // language becomes Italian.
                Locale locale = Utils.getLanguage(getApplicationContext()).equals(Locale.ITALIAN) ?
                        Locale.ENGLISH : Locale.ITALIAN;
                Utils.saveLanguage(getApplicationContext(), locale);
                LoginActivity.setLocale(getResources(), locale);
                // recreate runs onCreate again, which reapplies the saved locale and rebuilds
                // every view in it.
                recreate();
            }
            if (action.equals("logout")) {
                // The credentials and the timer are cleared before leaving, so no timed refresh
                // fires between finish() and onDestroy.
                Utils.saveCredentials(getApplicationContext(), null, null);
                refreshHandler.removeCallbacks(autoRefresh);
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
            if (action.equals("connection_error")) {
                Toast.makeText(MainActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    private Runnable autoRefresh = new Runnable() {
        @Override
        public void run() {
            // Rescheduling after each send makes the refresh repeat every REFRESH_INTERVAL until
            // the runnable is removed, paused or switched off.
            sendBroadcast(new Intent(Constants.ACTION_REFRESH));
            scheduleAutoRefresh();
        }
    };

    /**
     * Restarts the timer: the next timed refresh comes REFRESH_INTERVAL ms from now, and none
     * while auto-refresh is off or paused.
     */
    private void scheduleAutoRefresh() {
        // Removing first keeps at most one pending post, so repeated calls from the broadcasts
        // never stack refreshes.
        refreshHandler.removeCallbacks(autoRefresh);
        if (isAutoRefreshOn && !isRefreshPaused) {
            refreshHandler.postDelayed(autoRefresh, REFRESH_INTERVAL);
        }
    }

    private void refreshVehicles() {
        // Without a network only the connection-error action goes out and no task starts;
        // otherwise the running action is sent before the task is started.
        if (!Utils.isNetworkAvailable(getApplicationContext())) {
            sendBroadcast(new Intent(Constants.ACTION_CONNECTION_ERROR));
        } else {
            sendBroadcast(new Intent(Constants.ACTION_REFRESH_IS_RUNNING));
            new ActiveVehiclesFromTimeTask(getApplicationContext()).execute();
        }
    }

    /**
     * Lays the trips list of the given vehicle over the tabs, as the drawer's trips row does.
     */
    private void openTripsRecord(String registrationPlate, long vehicleId) {
        // Gives the same menu state that onCreateOptionsMenu sets when isTripsListShown is true.
        tabLayout.setVisibility(View.GONE);
        setMenuItemsVisible(false, true);

        TripsRecordListFragment fragment = new TripsRecordListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("registrationPlate", registrationPlate);
        bundle.putLong("vehicleId", vehicleId);
        fragment.setArguments(bundle);
        // The fragment goes under TripsRecordListFragment.TAG, the tag isTripsListShown looks up,
        // and replaces whatever the coordinator layout held; no back-stack entry is added.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_coordinator_layout, fragment, TripsRecordListFragment.TAG).commit();
    }

    private boolean isTripsListShown() {
        // Read from the fragment manager rather than from a flag, so the answer stays right after
        // recreate.
        return getSupportFragmentManager().findFragmentByTag(TripsRecordListFragment.TAG) != null;
    }

    private void setMenuItemsVisible(boolean isSearchAndRefresh, boolean isFilter) {
        if (search != null) {
            search.setVisible(isSearchAndRefresh);
            refresh.setVisible(isSearchAndRefresh);
            filter.setVisible(isFilter);
        }
    }

    /**
     * Asks for the start date and time, then the end date and time, then sends the period to the
     * trips list.
     */
    private void pickTripsPeriod(final boolean isStart, final Calendar start) {
        // The dialogs open at the current bound: the start pick at startDate, the end pick at
        // stopDate. For example, after initDateForDatePicker the start pick opens at today, 00:00.
        Calendar shown = Calendar.getInstance();
        shown.setTime(isStart ? startDate : stopDate);
        final int hour = shown.get(Calendar.HOUR_OF_DAY);
        final int minute = shown.get(Calendar.MINUTE);
        // Months are zero-based here as in Calendar, so the shown values pass straight in, and
        // year, month and day go straight back into Calendar.set.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                        Calendar picked = Calendar.getInstance();
                        // clear() drops the seconds and milliseconds, so the bound is exactly the
                        // minute picked.
                        picked.clear();
                        picked.set(year, month, day, hourOfDay, minuteOfHour);
                        if (isStart) {
                            // The first pass calls itself for the end bound and carries the picked
                            // start; the second pass sends both bounds.
                            pickTripsPeriod(false, picked);
                        } else {
                            sendTripsPeriod(start, picked);
                        }
                    }
                }, hour, minute, true).show();
            }
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void sendTripsPeriod(Calendar start, Calendar end) {
        // Storing both bounds makes the next filter pick open at this period.
        startDate = start.getTime();
        stopDate = end.getTime();
        Intent intent = new Intent(Constants.ACTION_UPDATE_TRIPS_LIST_DATE);
        // Each bound goes out as separate fields; the month is Calendar's zero-based value, so
        // January is sent as 0.
        intent.putExtra("startYear", start.get(Calendar.YEAR));
        intent.putExtra("startMonth", start.get(Calendar.MONTH));
        intent.putExtra("startDay", start.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("startHour", start.get(Calendar.HOUR_OF_DAY));
        intent.putExtra("startMinute", start.get(Calendar.MINUTE));
        intent.putExtra("endYear", end.get(Calendar.YEAR));
        intent.putExtra("endMonth", end.get(Calendar.MONTH));
        intent.putExtra("endDay", end.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("endHour", end.get(Calendar.HOUR_OF_DAY));
        intent.putExtra("endMinute", end.get(Calendar.MINUTE));
        sendBroadcast(intent);
    }

    private IntentFilter makeIntentFilter() {
        // Every action here needs a branch in the receiver, and an action that is sent but missing
        // here never reaches it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh");
        intentFilter.addAction("refresh_changed");
        intentFilter.addAction("pause_refresh");
        intentFilter.addAction("resume_refresh");
        intentFilter.addAction("clear_search_bar");
        intentFilter.addAction("open_trip_record_fragment");
        intentFilter.addAction("change_language");
        intentFilter.addAction("logout");
        intentFilter.addAction("connection_error");
        return intentFilter;
    }
}
