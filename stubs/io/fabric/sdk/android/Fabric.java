// Stand-in for Fabric's entry point: starts nothing and keeps nothing, so crash reports go nowhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    /**
     * Ignores kits and starts nothing, unlike Fabric, which initializes them.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
