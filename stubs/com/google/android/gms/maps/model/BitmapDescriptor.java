package com.google.android.gms.maps.model;

/**
 * STAND-IN for the Google Maps Android API (a map renderer, not to be had here): keeps what
 * MapsActivity gives it and draws no map.
 */
public class BitmapDescriptor {

    /**
     * Holds only a hue, where the real descriptor stands for a marker image.
     */
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
