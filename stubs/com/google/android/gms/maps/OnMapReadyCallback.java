// Stand-in for the Google Maps Android SDK's OnMapReadyCallback: called once the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
