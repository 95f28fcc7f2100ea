// Stand-in for the Google Maps Android SDK's MapsInitializer: there is nothing to set up here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        // Always reports success here, while the SDK may return an error code.
        return 0;
    }
}
