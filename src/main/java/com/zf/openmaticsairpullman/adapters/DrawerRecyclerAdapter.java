/*
 * Builds the rows of a navigation drawer list: position 0 is a profile header showing a user name
 * and avatar, and positions 1 to n show the n titles and icons, with the final row inflated from
 * its own layout. Binding attaches a click listener to each non-header row. The listener briefly
 * flashes the row, then acts on the row's adapter position: it selects a tab, shows or removes the
 * fragment tagged "trips", toggles MainActivity's static menu items or sends a broadcast, and
 * finally closes the drawer. The adapter reads and changes static state held by MainActivity,
 * MapOverviewFragment and TripsRecordListFragment.
 */
package com.zf.openmaticsairpullman.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.activities.MainActivity;
import com.zf.openmaticsairpullman.fragments.MapOverviewFragment;
import com.zf.openmaticsairpullman.fragments.TripsRecordListFragment;

public class DrawerRecyclerAdapter extends RecyclerView.Adapter<DrawerRecyclerAdapter.ViewHolder> {

    private static final String LOG_TAG = DrawerRecyclerAdapter.class.getSimpleName();

    /**
     * Created when the adapter is built, so the delayed reset of a row's pressed color is posted
     * to that thread's Looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Parallel arrays read at index position - 1, because adapter position 0 is the header; mIcons
     * needs at least as many entries as mNavTitles.
     */
    private String[] mNavTitles;
    private int[] mIcons;

    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    private static final int TYPE_ITEM = 1;    // IF the view under inflation and population is header or Item
    private static final int TYPE_LAST_ITEM = 2;

    /**
     * Used only when binding the header row.
     */
    private String userName;
    private int profileAvatar;

    private AppCompatActivity activity;
    private DrawerLayout drawer;

    /**
     * Holds the views of any of the three row types; only the fields for the type passed to the
     * constructor are set, and the others stay null.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private View item;
        private TextView itemName;
        private ImageView itemIcon;
        private TextView profileName;
        private ImageView profileAvatar;
        /**
         * Records the row type so onBindViewHolder can choose what to fill; a header leaves item
         * null, which is how binding skips its click listener.
         */
        private int holderId;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == TYPE_ITEM) {
                item = itemView.findViewById(R.id.drawer_item_ll);
                itemName = (TextView) itemView.findViewById(R.id.rowText);
                itemIcon = (ImageView) itemView.findViewById(R.id.rowIcon);
                holderId = TYPE_ITEM;
            } else if (viewType == TYPE_HEADER) {
                profileName = (TextView) itemView.findViewById(R.id.username_drawer);
                profileAvatar = (ImageView) itemView.findViewById(R.id.circleView);
                holderId = TYPE_HEADER;
            } else if (viewType == TYPE_LAST_ITEM) {
                item = itemView.findViewById(R.id.drawer_last_item_rl);
                itemName = (TextView) itemView.findViewById(R.id.lastRowText);
                itemIcon = (ImageView) itemView.findViewById(R.id.lastRowIcon);
                holderId = TYPE_LAST_ITEM;
            }
        }
    }

    public DrawerRecyclerAdapter(String[] navTitles, int[] icons, String userName, int profileAvatar, AppCompatActivity activity, DrawerLayout drawer) {
        mNavTitles = navTitles;
        mIcons = icons;
        this.userName = userName;
        this.profileAvatar = profileAvatar;
        this.activity = activity;
        this.drawer = drawer;
    }

    @Override
    public DrawerRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only these three types, so one branch always runs and holder is
        // never returned null here.
        DrawerRecyclerAdapter.ViewHolder holder = null;
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false);
            holder = new DrawerRecyclerAdapter.ViewHolder(v, viewType);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
            holder = new DrawerRecyclerAdapter.ViewHolder(v, viewType);
        } else if (viewType == TYPE_LAST_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_last_item, parent, false);
            holder = new DrawerRecyclerAdapter.ViewHolder(v, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final DrawerRecyclerAdapter.ViewHolder holder, final int position) {
        // Item rows are offset by one for the header, so with titles {"A","B"} position 1 shows
        // "A" and position 2, the last row, shows "B".
        if (holder.holderId == TYPE_ITEM || holder.holderId == TYPE_LAST_ITEM) {
            holder.itemName.setText(mNavTitles[position - 1]);
            holder.itemIcon.setImageResource(mIcons[position - 1]);
        } else if (holder.holderId == TYPE_HEADER) {
            holder.profileName.setText(userName);
            holder.profileAvatar.setImageResource(profileAvatar);
        }
        // Looked up on every bind and captured by the listener, which shows, hides and selects
        // tabs on it.
        final TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
        if (holder.item != null) {
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //pressed effect
                    holder.item.setBackgroundColor(Color.parseColor("#0e5089"));
                    // Clears the pressed color again after 100 ms.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.item.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }, 100);
                    // Uses the bound position, so cases 1 to 5 match the first five titles; any
                    // other position does nothing but close the drawer.
                    switch (position) {
                        case 1: {
                            tabLayout.setVisibility(View.VISIBLE);
                            TabLayout.Tab tab = tabLayout.getTabAt(0);
                            if (tab != null)
                                tab.select();
                            // Removes any open trips list before switching back to a tab.
                            hideTripsListFragment();
                            MainActivity.search.setVisible(false);
                            MainActivity.refresh.setVisible(false);
                            MainActivity.filter.setVisible(false);

                            // The same action is sent in case 3, so both views start with a
                            // cleared search bar.
                            Intent intent = new Intent("clear_search_bar");
                            activity.sendBroadcast(intent);

                            break;
                        }
                        case 2: {

                            tabLayout.setVisibility(View.VISIBLE);
                            TabLayout.Tab tab = tabLayout.getTabAt(1);
                            if (tab != null)
                                tab.select();

                            hideTripsListFragment();
                            MainActivity.search.setVisible(true);
                            MainActivity.refresh.setVisible(true);
                            MainActivity.filter.setVisible(false);

                            break;
                        }
                        case 3: {

                            // If the trips list is already showing, the break leaves only the
                            // switch, so the drawer still closes and no second copy is added.
                            TripsRecordListFragment fragment = (TripsRecordListFragment) activity.getSupportFragmentManager().findFragmentByTag("trips");
                            if (fragment != null && fragment.isVisible()) {
                                break;
                            }

                            tabLayout.setVisibility(View.GONE);

                            if (MainActivity.filter != null)
                                MainActivity.filter.setVisible(true);
                            if (MainActivity.refresh != null)
                                MainActivity.refresh.setVisible(false);
                            if (MainActivity.search != null)
                                MainActivity.search.setVisible(false);

                            TripsRecordListFragment newFragment = new TripsRecordListFragment();
                            // With a selected map marker, the new list is limited to that vehicle:
                            // the marker title is the registration plate and is also the key into
                            // MainActivity.vehicles.
                            if(MapOverviewFragment.selectedMarker != null) {
                                Bundle bundle = new Bundle();
                                String registrationPlate = MapOverviewFragment.selectedMarker.getTitle();
                                bundle.putString("registrationPlate",registrationPlate);
                                bundle.putLong("vehicleId", MainActivity.vehicles.get(registrationPlate).getVehicleId());
                                newFragment.setArguments(bundle);
                            }
                            // The "trips" tag is what the check above and hideTripsListFragment
                            // use to find this fragment again.
                            activity.getSupportFragmentManager().beginTransaction().add(R.id.main_activity_coordinator_layout, newFragment, "trips").commit();

                            Intent intent = new Intent("clear_search_bar");
                            activity.sendBroadcast(intent);

                            break;
                        }
                        case 4: {
                            //BROADCAST EVENT
                            Intent intent = new Intent("change_language");
                            activity.sendBroadcast(intent);

                            break;
                        }
                        case 5: {
                            //BROADCAST EVENT
                            Intent intent = new Intent("logout");
                            activity.sendBroadcast(intent);

                            break;
                        }
                        default:
                            break;
                    }
                    // Runs after every case, including the early break in case 3.
                    drawer.closeDrawers();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row for each title plus the header, so 5 titles give 6 rows.
        return mNavTitles.length + 1; // the number of items in the list will be +1 the titles including the header view.
    }

    @Override
    public int getItemViewType(int position) {
        // The header is tested first, so with zero titles position 0 is still the header even
        // though it also equals mNavTitles.length.
        return isPositionHeader(position) ? TYPE_HEADER : isPositionLastItem(position) ? TYPE_LAST_ITEM : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionLastItem(int position) {
        return position == mNavTitles.length;
    }

    /**
     * Does nothing if no fragment tagged "trips" exists; otherwise clears the shared trip list,
     * removes the fragment and broadcasts "refresh".
     */
    private void hideTripsListFragment(){
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        TripsRecordListFragment fragment = (TripsRecordListFragment) fragmentManager.findFragmentByTag("trips");
        if (fragment != null) {
            TripsRecordListFragment.basicTrips.clear();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();

            Intent refreshIntent = new Intent("refresh");
            activity.sendBroadcast(refreshIntent);
        }
    }
}
