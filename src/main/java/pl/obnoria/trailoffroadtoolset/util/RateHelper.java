/*
 * Opens the app's store page, first through the market scheme and, if no activity handles that,
 * through the web address. It then logs a rate event and sets the rated flag.
 */
package pl.obnoria.trailoffroadtoolset.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends the user to the app's store page to rate it; a rated user gets the higher free limits.
 */
public class RateHelper {

    public static void takeUserToPlayStore(Activity activity, Tracker tracker) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
        // Reached only once a page has opened. If the web fallback also finds no activity, its
        // exception propagates and neither the event nor the rated flag is recorded.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("rate")
                .setLabel("")
                .build());
        // Set as soon as the page opens, whether or not the user then rates.
        PreferencesUtil.setRated(activity, true);
    }
}
