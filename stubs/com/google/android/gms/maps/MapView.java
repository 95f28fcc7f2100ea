// Stand-in for the Google Maps Android SDK's MapView: a plain FrameLayout that owns one GoogleMap,
// draws nothing and holds the shown info window as a child view.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE5E3DF);
        // A tap on the view itself is a tap on the map.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onMapTapped();
            }
        });
    }

    /**
     * These do nothing here, while the SDK map needs them forwarded to work.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
