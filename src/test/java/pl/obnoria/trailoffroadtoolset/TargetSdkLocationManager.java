/*
 * Replaces Robolectric's LocationManager behaviour in three calls and keeps the rest of
 * ShadowLocationManager. GPS status listeners are accepted and dropped, and location update
 * requests are checked against the providers the shadow holds before being passed on.
 */
package pl.obnoria.trailoffroadtoolset;

import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The platform refuses GpsStatus listeners only to apps that target API 31 or later; this app
 * targets 22, where Robolectric refuses them by API level alone. Like the platform, and unlike
 * Robolectric, it refuses updates from a provider that the device does not have.
 */
@Implements(LocationManager.class)
public class TargetSdkLocationManager extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Always accepts the listener without keeping it, so the listener never receives GPS
        // status callbacks.
        return true;
    }

    /**
     * Nothing to remove, because the add call kept nothing.
     */
    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance,
            LocationListener listener) {
        // Checks against the providers the shadow holds now, so a provider taken out with
        // removeProvider is refused, as RecordingTest's medium-quality test depends on.
        if (!getAllProviders().contains(provider)) {
            throw new IllegalArgumentException("provider \"" + provider + "\" does not exist");
        }
        super.requestLocationUpdates(provider, minTime, minDistance, listener);
    }
}
