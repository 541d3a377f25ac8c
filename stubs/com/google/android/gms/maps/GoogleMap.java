package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Google Maps Android API (a map renderer, not to be had here): keeps what
 * MapsActivity gives it and draws no map.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View view;
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private LatLngBounds cameraBounds;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(View view) {
        this.view = view;
    }

    /**
     * Does nothing here, while the real map shows the my-location layer and requires a location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** The listener hears the camera once the map's view is laid out. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
        if (listener != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (cameraChangeListener != null) {
                        cameraChangeListener.onCameraChange(new CameraPosition(cameraBounds));
                    }
                }
            });
        }
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /**
     * Only records the bounds, even before layout, where the real map throws IllegalStateException
     * for a newLatLngBounds update.
     */
    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }
}
