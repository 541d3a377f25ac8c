package com.google.android.gms.maps.model;

/**
 * STAND-IN for the Google Maps Android API (a map renderer, not to be had here): keeps what
 * MapsActivity gives it and draws no map.
 */
public class CameraPosition {

    public final LatLngBounds bounds;

    /**
     * Carries bounds in place of the real class's target, zoom, tilt and bearing.
     */
    public CameraPosition(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
