/*
 * Holds the drawable resource ids for the map marker pins, so map code picks pin icons through
 * these names.
 */
package com.zf.openmaticsairpullman;

public class AirPullmanResources {

    // Map resources //

    public static final int MARKER_PIN_ACTIVE = R.drawable.pin_active;
    public static final int MARKER_PIN_INACTIVE = R.drawable.pin_inactive;
    public static final int MARKER_PIN_SELECTED = R.drawable.pin_selected;

}
