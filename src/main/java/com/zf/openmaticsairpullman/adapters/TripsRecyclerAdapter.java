/*
 * Shows a list of trips, newest start time first, each row giving start and stop times, start and
 * stop addresses and a driver line. The constructor and updateTripsList both copy the given trips
 * and store a time-sorted copy; that sorted list alone drives the item count and binding. Tapping
 * a row opens TripRecordDetailActivity for that trip's vehicle and time span. Missing data is
 * spotted by the literal text "null" or a card number of "-1", and is shown with fallback strings.
 */
package com.zf.openmaticsairpullman.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.activities.TripRecordDetailActivity;
import com.zf.openmaticsairpullman.model.responseobjects.BasicTripInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.BasicLocationInfo;
import com.zf.openmaticsairpullman.model.sharedobjects.Driver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class TripsRecyclerAdapter extends RecyclerView.Adapter<TripsRecyclerAdapter.ViewHolder> {

    private static final String LOG_TAG = TripsRecyclerAdapter.class.getSimpleName();
    private List<BasicTripInfo> trips;
    /**
     * Read by getItemCount and onBindViewHolder; trips keeps the copy in its given order.
     */
    private List<BasicTripInfo> tripsSortedByTime;
    private Context context;

    static class ViewHolder extends RecyclerView.ViewHolder {
        private MaterialRippleLayout tripItemRipple;
        private TextView tripStartTime;
        private TextView tripStartAddress;
        private TextView tripEndTime;
        private TextView tripEndAddress;
        private TextView tripDriver;

        public ViewHolder(View itemView) {
            super(itemView);
            tripItemRipple = (MaterialRippleLayout) itemView.findViewById(R.id.trip_item_ripple);
            tripStartTime = (TextView) itemView.findViewById(R.id.trip_start_value_time);
            tripStartAddress = (TextView) itemView.findViewById(R.id.trip_start_value_address);
            tripEndTime = (TextView) itemView.findViewById(R.id.trip_end_value_time);
            tripEndAddress = (TextView) itemView.findViewById(R.id.trip_end_value_address);
            tripDriver = (TextView) itemView.findViewById(R.id.trip_driver_value);
        }
    }

    public TripsRecyclerAdapter(Context context, Collection<BasicTripInfo> trips) {
        this.context = context;
        // Copying into a new ArrayList means later changes to the caller's collection do not
        // change the rows.
        this.trips = new ArrayList<>(trips);
        tripsSortedByTime = sortTripsByTime(this.trips);
    }

    public void updateTripsList(Collection<BasicTripInfo> trips) {
        this.trips = new ArrayList<>(trips);
        tripsSortedByTime = sortTripsByTime(this.trips);
        // Every row is rebound, because the whole sorted list is replaced.
        notifyDataSetChanged();
    }

    @Override
    public TripsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final TripsRecyclerAdapter.ViewHolder holder, final int position) {
        final BasicTripInfo trip = tripsSortedByTime.get(position);

        holder.tripStartTime.setText(trip.getStartTimeFormattedString());
        BasicLocationInfo startAddress = trip.getStartLocation();
        // An address whose text is the string "null" is treated the same as a missing location and
        // shows the fallback text.
        if (startAddress != null && !startAddress.getAddress().equals("null"))
            holder.tripStartAddress.setText(startAddress.getAddress());
        else
            holder.tripStartAddress.setText(context.getString(R.string.unknown_start_location));

        holder.tripEndTime.setText(trip.getStopTimeFormattedString());
        BasicLocationInfo endAddress = trip.getStopLocation();
        if (endAddress != null && !endAddress.getAddress().equals("null"))
            holder.tripEndAddress.setText(endAddress.getAddress());
        else
            holder.tripEndAddress.setText(context.getString(R.string.unknown_stop_location));
        holder.tripDriver.setText(getDriverString(trip));

        // Sends the start and stop times as their toString text, along with the vehicle id, to the
        // detail activity.
        holder.tripItemRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, TripRecordDetailActivity.class);
                intent.putExtra("start_date", trip.getStartTime().toString());
                intent.putExtra("stop_date", trip.getStopTime().toString());
                intent.putExtra("vehicle_id", trip.getVehicle().getVehicleId());
                Log.d(LOG_TAG,trip.getStartTime().toString());
                Log.d(LOG_TAG,trip.getStopTime().toString());
                // Needed so the start works when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tripsSortedByTime.size();
    }

    /**
     * Exchange sort into descending start time: for each slot i, any later trip that starts after
     * the one in slot i is swapped in. Start times 1, 3, 2 become 3, 1, 2, then 3, 2, 1. Equal
     * times are never swapped, and the work grows with the square of the list size.
     */
    private List<BasicTripInfo> sortTripsByTime(List<BasicTripInfo> tripsList) {
        List<BasicTripInfo> sortedList = new ArrayList<>(tripsList);

        for (int i = 0; i < sortedList.size(); i++) {
            for (int j = i+1; j < sortedList.size(); j++) {
                Date date1 = new Date(sortedList.get(i).getStartTime().getValue());
                Date date2 = new Date(sortedList.get(j).getStartTime().getValue());

                if (date2.after(date1)) {
                    BasicTripInfo tempTrip = sortedList.get(i);
                    sortedList.set(i, sortedList.get(j));
                    sortedList.set(j, tempTrip);
                }
            }
        }

        return sortedList;
    }

    private String getDriverString (BasicTripInfo trip) {
        // Copies the drivers so they can be read by index.
        List<Driver> driversList = new ArrayList<>(trip.getDrivers());
        List<String> knownDrivers = new ArrayList<>();
        List<String> unknownDrivers = new ArrayList<>();

        for (int i = 0; i < driversList.size(); i++) {
            Driver d = driversList.get(i);
            String driverName = d.getDriverName();
            String driverCardNumber = d.getDriverCardNumber();
            // A name of "null" falls back to the card number; if that is also "-1", the driver
            // counts as unknown.
            if (driverName.equals("null")) {
                if (driverCardNumber.equals("-1")) {
                    unknownDrivers.add(context.getString(R.string.unknown_driver));
                } else {
                    knownDrivers.add(driverCardNumber);
                }
            } else {
                knownDrivers.add(driverName);
            }
        }

        StringBuilder sb = new StringBuilder();
        // Known entries win: a named driver and an unknown one give just the name. With only
        // unknowns, the fallback label repeats once per driver, joined by ", ". With no drivers at
        // all, the label appears once.
        if (knownDrivers.size() > 0) {
            for (int i = 0; i < knownDrivers.size(); i++) {
                sb.append(knownDrivers.get(i));
                if (i < knownDrivers.size() - 1)
                    sb.append(", ");
            }
        } else if (unknownDrivers.size() > 0) {
            for (int i = 0; i < unknownDrivers.size(); i++) {
                sb.append(unknownDrivers.get(i));
                if (i < unknownDrivers.size() - 1)
                    sb.append(", ");
            }
        } else {
            sb.append(context.getString(R.string.unknown_driver));
        }

        return sb.toString();
    }
}
