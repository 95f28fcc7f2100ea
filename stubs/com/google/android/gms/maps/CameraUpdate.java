// Stand-in for the Google Maps Android SDK's CameraUpdate: holds a target and zoom, or bounds and
// padding, and works out the camera position they lead to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply() {
        if (bounds == null) {
            return new CameraPosition(target, clamp(zoom));
        }
        // Never fails before layout, unlike the SDK, where a bounds update then throws.
        return new CameraPosition(bounds.getCenter(), fitZoom(bounds));
    }

    // Simple fit that ignores padding and view size: log2(360 / largest span).
    static float fitZoom(LatLngBounds b) {
        double span = Math.max(b.northeast.latitude - b.southwest.latitude,
                b.northeast.longitude - b.southwest.longitude);
        if (span <= 0) {
            return MAX_ZOOM;
        }
        return clamp((float) (Math.log(360.0 / span) / Math.log(2)));
    }

    static float clamp(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }
}
