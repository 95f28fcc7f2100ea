/*
 * Lists vehicles newest-data-first, marking each row active (blue) when its latest data record is
 * under 5 minutes old and inactive (grey) otherwise, and showing that age as minutes or hours. The
 * adapter keeps the full vehicle list, plus a sorted list that is what gets displayed; the filter
 * rebuilds that list from plate matches. Avatar and row taps change the map selection held in
 * static fields of MapOverviewFragment, send broadcasts so the map can react, and rebind every row
 * so the highlighted avatar follows the selection. A row tap also opens DetailViewActivity for
 * that plate.
 */
package com.zf.openmaticsairpullman.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.activities.DetailViewActivity;
import com.zf.openmaticsairpullman.activities.MainActivity;
import com.zf.openmaticsairpullman.fragments.MapOverviewFragment;
import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VehiclesRecyclerAdapter extends RecyclerView.Adapter<VehiclesRecyclerAdapter.ViewHolder> implements Filterable {
    private static final String LOG_TAG = VehiclesRecyclerAdapter.class.getSimpleName();
    private Context context;
    /**
     * Unsorted, unfiltered copy of the vehicles last supplied, used as the source for every filter
     * pass.
     */
    private List<BasicVehicleInfo> vehicles;
    /**
     * The list actually displayed: getItemCount and onBindViewHolder index into it, and it is
     * replaced on update or when filter results are published.
     */
    private List<BasicVehicleInfo> vehiclesSortedList;

    public VehiclesRecyclerAdapter(Context context, Collection<BasicVehicleInfo> vehicles) {
        this.context = context;
        this.vehicles = new ArrayList<>(vehicles);
        vehiclesSortedList = sortVehiclesByTime(this.vehicles);
    }

    /**
     * Rebuilds the displayed list from the full set, so a search text that was applied earlier
     * stops taking effect until the filter is run again.
     */
    public void updateVehiclesList(Collection<BasicVehicleInfo> vehicles) {
        this.vehicles = new ArrayList<>(vehicles);
        vehiclesSortedList = sortVehiclesByTime(this.vehicles);
        this.notifyDataSetChanged();
    }


    @Override
    public VehiclesRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Date date = new Date();
        BasicVehicleInfo vehicle = vehiclesSortedList.get(position);

        // Age in whole minutes, truncated by integer division: a record 299,999 ms old gives 4 and
        // counts as active, while 300,000 ms gives 5 and counts as inactive.
        final long time = (date.getTime() - vehicle.getCurrentDataRecord().getDataTimestamp().getValue()) / (60 * 1000);
        final String registrationPlate = vehicle.getRegistrationPlate();

        if (time < 5) {
            // The avatar is highlighted when this row's plate equals the plate stored as the
            // current selection.
            holder.vehicleAvatar.setImageResource(registrationPlate.equals(MapOverviewFragment.selectedMarkerRegistrationPlate) ?
                    R.drawable.avatar_bus_blue_selected : R.drawable.avatar_bus_blue);
            holder.vehicleStatus.setText(context.getString(R.string.active));
            holder.vehicleStatus.setTextColor(Color.parseColor("#0b97f8"));
            holder.vehicleTimePoint.setImageResource(R.drawable.little_blue_point);
            holder.vehicleRegistrationPlate.setTextColor(Color.parseColor("#0b97f8"));
            holder.vehicleTimeStamp.setTextColor(Color.parseColor("#0b97f8"));
        } else {
            holder.vehicleAvatar.setImageResource(registrationPlate.equals(MapOverviewFragment.selectedMarkerRegistrationPlate) ?
                    R.drawable.avatar_bus_grey_selected : R.drawable.avatar_bus_grey);
            holder.vehicleStatus.setText(context.getString(R.string.inactive));
            holder.vehicleStatus.setTextColor(Color.parseColor("#bdbdbd"));
            holder.vehicleTimePoint.setImageResource(R.drawable.little_red_point);
            holder.vehicleRegistrationPlate.setTextColor(Color.parseColor("#bdbdbd"));
            holder.vehicleTimeStamp.setTextColor(Color.parseColor("#bdbdbd"));
        }
        holder.vehicleRegistrationPlate.setText(vehicle.getRegistrationPlate());

        // Ages of an hour or more show as h:mm with the minutes zero-padded by hand, e.g. 125
        // gives "2:05 h" and 130 gives "2:10 h"; below an hour, 45 gives "45 min".
        if (time / 60 > 0) {
            if (time % 60 < 10)
                holder.vehicleTimeStamp.setText(String.format(Locale.ITALY, "%d:%s h", (time / 60), "0" + Long.toString(time % 60)));
            else
                holder.vehicleTimeStamp.setText(String.format(Locale.ITALY, "%d:%d h", (time / 60), (time % 60)));
        } else {
            holder.vehicleTimeStamp.setText(String.format(Locale.ITALY, "%d min", time));
        }

        // An avatar tap only changes the selection and never opens the detail screen; a second tap
        // on the selected vehicle clears the selection.
        holder.vehicleAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNewVehicle(holder, position, true);
            }
        });

        holder.vehicleItemRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap can select a vehicle but never deselects it, then opens the detail
                // screen keyed by the plate text under the extra name "registration plate".
                selectNewVehicle(holder, position, false);
                Intent intent = new Intent(context, DetailViewActivity.class);
                intent.putExtra("registration plate", holder.vehicleRegistrationPlate.getText().toString());
                // The new-task flag lets the activity start even when the stored context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Selection rules: with no marker selected, this plate is selected; an avatar tap on the
     * selected plate clears it (plate set to ""), and on another plate switches to it; a row tap
     * switches only when the plate differs. The marker is looked up in MapOverviewFragment.markers
     * using the plate text shown in the holder.
     */
    private void selectNewVehicle(ViewHolder holder, int position, boolean isJustSelectVehicle) {

        if (MapOverviewFragment.selectedMarker == null) {
            MapOverviewFragment.selectedMarker = MapOverviewFragment.markers.get(holder.vehicleRegistrationPlate.getText().toString());
            MapOverviewFragment.selectedMarkerRegistrationPlate = holder.vehicleRegistrationPlate.getText().toString();
        } else {
            if (isJustSelectVehicle) {
                if (MapOverviewFragment.selectedMarkerRegistrationPlate.equals(holder.vehicleRegistrationPlate.getText().toString())) {
                    MapOverviewFragment.selectedMarker = null;
                    MapOverviewFragment.selectedMarkerRegistrationPlate = "";
                } else {
                    MapOverviewFragment.selectedMarker = MapOverviewFragment.markers.get(holder.vehicleRegistrationPlate.getText().toString());
                    MapOverviewFragment.selectedMarkerRegistrationPlate = holder.vehicleRegistrationPlate.getText().toString();
                }
            } else {
                if (!MapOverviewFragment.selectedMarkerRegistrationPlate.equals(holder.vehicleRegistrationPlate.getText().toString())) {
                    MapOverviewFragment.selectedMarker = MapOverviewFragment.markers.get(holder.vehicleRegistrationPlate.getText().toString());
                    MapOverviewFragment.selectedMarkerRegistrationPlate = holder.vehicleRegistrationPlate.getText().toString();
                }
            }
        }

        // Exactly one of "update_zoom" or "change_lock_view_vehicle" is sent, depending on the
        // lock-view flag, and "setup_map" always follows it.
        if (!MapOverviewFragment.isLockViewPushed) {
            Intent intent = new Intent("update_zoom");
            context.sendBroadcast(intent);
        } else {
            Intent changeLockViewMarker = new Intent("change_lock_view_vehicle");
            context.sendBroadcast(changeLockViewMarker);
        }

        Intent updateMapIntent = new Intent("setup_map");
        context.sendBroadcast(updateMapIntent);

        // Rebinding every row updates the avatars, because the highlighted one depends on the
        // static selected plate.
        notifyDataSetChanged();
        MainActivity.initDateForDatePicker();
    }

    @Override
    public int getItemCount() {
        return vehiclesSortedList.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<BasicVehicleInfo> vehiclesTempFilteredList = new ArrayList<>();
                // A null or whitespace-only constraint shows the full list again.
                if (constraint == null || constraint.toString().trim().length() == 0) {
                    results.values = vehicles;
                } else {
                    // Both sides are upper-cased, so the match ignores case and looks for the text
                    // anywhere in the plate, e.g. "ab1" matches "XAB12".
                    String charSequenceString = constraint.toString().toUpperCase();
                    for (BasicVehicleInfo vehicle : vehicles) {
                        if (vehicle.getRegistrationPlate().toUpperCase().contains(charSequenceString)) {
                            vehiclesTempFilteredList.add(vehicle);
                        }
                    }
                    results.values = vehiclesTempFilteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                if (filterResults.values != null) {
                    // Results are sorted again because the source list is kept unsorted; the cast
                    // holds because both possible values are ArrayLists.
                    vehiclesSortedList = sortVehiclesByTime((ArrayList<BasicVehicleInfo>) filterResults.values);
                    notifyDataSetChanged();
                }
            }
        };
        return filter;
    }

    /**
     * Exchange sort on a copy, newest timestamp first: each position i is compared with every
     * later j and swapped when j is strictly newer. For example, [1,3,2] becomes [3,1,2] on the
     * first pass and [3,2,1] on the second. Entries with equal timestamps are not swapped. The
     * cost grows with n².
     */
    private List<BasicVehicleInfo> sortVehiclesByTime(List<BasicVehicleInfo> vehiclesList) {
        List<BasicVehicleInfo> sortedList = new ArrayList<>(vehiclesList);
        for (int i = 0; i < sortedList.size(); i++) {
            for (int j = i + 1; j < sortedList.size(); j++) {
                Date date1 = new Date(sortedList.get(i).getCurrentDataRecord().getDataTimestamp().getValue());
                Date date2 = new Date(sortedList.get(j).getCurrentDataRecord().getDataTimestamp().getValue());
                if (date2.after(date1)) {
                    BasicVehicleInfo tempVehicle = sortedList.get(i);
                    sortedList.set(i, sortedList.get(j));
                    sortedList.set(j, tempVehicle);
                }
            }
        }
        return sortedList;
    }

    /**
     * Looks up the child views of one inflated vehicle_item row a single time, so binding does not
     * search for them again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private MaterialRippleLayout vehicleItemRipple;
        private TextView vehicleRegistrationPlate;
        private TextView vehicleStatus;
        private TextView vehicleTimeStamp;
        private CircleImageView vehicleAvatar;
        private ImageView vehicleTimePoint;

        public ViewHolder(View itemView) {
            super(itemView);
            vehicleItemRipple = (MaterialRippleLayout) itemView.findViewById(R.id.vehicle_item_ripple);
            vehicleRegistrationPlate = (TextView) itemView.findViewById(R.id.vehicle_registration_plate);
            vehicleStatus = (TextView) itemView.findViewById(R.id.vehicle_status);
            vehicleTimeStamp = (TextView) itemView.findViewById(R.id.vehicle_time_stamp);
            vehicleAvatar = (CircleImageView) itemView.findViewById(R.id.vehicle_item_circle_view);
            vehicleTimePoint = (ImageView) itemView.findViewById(R.id.vehicle_time_point);
        }
    }
}
