package com.google.android.gms.maps.model;

/**
 * STAND-IN for the Google Maps Android API (a map renderer, not to be had here): keeps what
 * MapsActivity gives it and draws no map.
 */
public class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
