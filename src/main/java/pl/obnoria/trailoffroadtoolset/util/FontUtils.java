/*
 * Walks a view tree depth first and sets one Roboto typeface, loaded from the app's assets, on
 * every TextView in it.
 */
package pl.obnoria.trailoffroadtoolset.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives text views the Roboto typeface of the assets, for platforms that lack it (below API 14).
 */
public class FontUtils {

    public static void setRobotoFont(Activity activity, View view) {
        // The typeface is loaded from the assets on each call, not cached.
        Typeface roboto = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
        setFont(view, roboto);
    }

    private static void setFont(View view, Typeface typeface) {
        // Subclasses such as Button and EditText count as TextView. Views that are neither a
        // TextView nor a ViewGroup are left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i), typeface);
            }
        }
    }
}
