/*
 * Creates analytics trackers lazily and caches one per TrackerName, so every caller asking for the
 * same name shares a single Tracker.
 */
package pl.obnoria.config;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: holds one analytics tracker per tracker name.
 */
public class TrailOffroadApp extends Application {

    private static final String PROPERTY_ID = "";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so that two threads asking at once cannot both create a tracker for the same
     * name. The first call for a name builds the tracker from PROPERTY_ID.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return trackers.get(trackerName);
    }
}
