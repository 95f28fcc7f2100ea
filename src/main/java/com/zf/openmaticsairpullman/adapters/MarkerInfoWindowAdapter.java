/*
 * Supplies a custom Google Maps info window for a vehicle marker. The window shows the marker
 * title, an active or inactive status, an elapsed time and a colored dot, all worked out from the
 * marker snippet read as a whole number of minutes.
 */
package com.zf.openmaticsairpullman.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zf.openmaticsairpullman.R;

import java.util.Locale;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private View popup = null;
    private LayoutInflater inflater = null;
    private TextView title;
    private TextView snippet;
    private TextView timeStamp;
    private ImageView timePoint;
    private Context context;

    public MarkerInfoWindowAdapter(LayoutInflater inflater, Context context) {
        this.inflater = inflater;
        this.context = context;
    }

    /**
     * Inflates a fresh popup on each call and stores its views in fields that
     * initializeWindowContent then fills, so the two steps must run in this order. Because this
     * returns a non-null view, the map uses it as the whole window.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View layout = inflater.inflate(R.layout.marker_popup, null);
        title = (TextView) layout.findViewById(R.id.popup_plate_number);
        snippet = (TextView) layout.findViewById(R.id.popup_status);
        timeStamp = (TextView) layout.findViewById(R.id.popup_time_stamp);
        timePoint = (ImageView) layout.findViewById(R.id.popup_time_point);

        initializeWindowContent(marker);

        return layout;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private void initializeWindowContent(Marker marker) {
        title.setText(marker.getTitle());
        // The snippet must parse as an int, or parseInt throws. A value of 5 or more counts as
        // inactive with a red dot; anything lower counts as active with a blue dot.
        long time = Integer.parseInt(marker.getSnippet());
        snippet.setText(time >= 5L ? context.getString(R.string.inactive) : context.getString(R.string.active));
        // 65 minutes shows as "1:05 h", with the remainder zero-padded below 10, 130 shows as
        // "2:10 h", and 3 shows as "3 min".
        if (time / 60L > 0) {
            if ((time % 60L) < 10) {
                timeStamp.setText(String.format(Locale.ITALY,"%d:%s h", time / 60L, "0" + Long.toString(time % 60L)));
            } else {
                timeStamp.setText(String.format(Locale.ITALY,"%d:%d h", time / 60L, time % 60L));
            }
        } else {
            timeStamp.setText(String.format(Locale.ITALY,"%d min", time));
        }
        timePoint.setImageResource(time >= 5L ? R.drawable.little_red_point : R.drawable.little_blue_point);
    }
}
