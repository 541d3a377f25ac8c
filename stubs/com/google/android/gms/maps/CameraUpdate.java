package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * STAND-IN for the Google Maps Android API (a map renderer, not to be had here): keeps what
 * MapsActivity gives it and draws no map.
 */
public class CameraUpdate {

    final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
