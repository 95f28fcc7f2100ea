/*
 * Checks the marker info window from MarkerInfoWindowAdapter, whose marker snippet carries an age
 * in minutes. Ages under five minutes show Active with a blue dot, and five or more show Inactive
 * with a red dot. The age text changes from "N min" to "h:mm h" at 60 minutes.
 */
package com.zf.openmaticsairpullman.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zf.openmaticsairpullman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MarkerInfoWindowAdapterTest {

    @Test
    public void activeUnderFiveMinutesAndAgeText() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda hand the map out. getMapAsync delivers it only after
        // the main looper is idled.
        final GoogleMap[] map = new GoogleMap[1];
        new MapView(context).getMapAsync(googleMap -> map[0] = googleMap);
        ShadowLooper.idleMainLooper();
        MarkerInfoWindowAdapter adapter = new MarkerInfoWindowAdapter(LayoutInflater.from(context), context);

        // Each row holds the snippet minutes, the expected status, the age text and the dot
        // colour. 4 against 5 marks the activity boundary, and 125 shows as "2:05 h" with padded
        // minutes.
        String[][] cases = {{"4", "Active", "4 min", "blue"}, {"5", "Inactive", "5 min", "red"},
                {"42", "Inactive", "42 min", "red"}, {"60", "Inactive", "1:00 h", "red"},
                {"125", "Inactive", "2:05 h", "red"}, {"130", "Inactive", "2:10 h", "red"}};
        for (String[] c : cases) {
            View window = adapter.getInfoWindow(map[0].addMarker(new MarkerOptions()
                    .position(new LatLng(45, 9)).title("XY").snippet(c[0])));
            assertEquals(c[1], ((TextView) window.findViewById(R.id.popup_status)).getText().toString());
            assertEquals(c[2], ((TextView) window.findViewById(R.id.popup_time_stamp)).getText().toString());
            assertEquals(c[3].equals("blue") ? R.drawable.little_blue_point : R.drawable.little_red_point,
                    shadowOf(((ImageView) window.findViewById(R.id.popup_time_point)).getDrawable()).getCreatedFromResId());
        }
    }
}
