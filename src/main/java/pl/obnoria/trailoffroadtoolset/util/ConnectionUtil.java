/*
 * Reports whether the device is online by passing the context to TrailOffRoad.isOnlineIsntIt.
 */
package pl.obnoria.trailoffroadtoolset.util;

import android.content.Context;

import pl.obnoria.trailoffroadtoolset.TrailOffRoad;

public class ConnectionUtil {

    public static boolean isOnline(Context context) {
        return TrailOffRoad.isOnlineIsntIt(context);
    }
}
