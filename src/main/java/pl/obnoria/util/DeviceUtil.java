/*
 * Builds a readable device name from the build manufacturer and model, and returns a device
 * identifier. The identifier is the secure Android ID when it is present, otherwise a random UUID
 * created once and kept in private shared preferences, so later calls return the same value.
 */
package pl.obnoria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUtil {

    private static final String   PREF_UNIQUE_ID   = "pref_trail_offroad_device_unique_id";

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model        = Build.MODEL;
        // The match is case-sensitive: manufacturer "ab" with model "ab 5" returns only the
        // capitalized model, while model "AB 5" gets the manufacturer prepended.
        if (model.startsWith(manufacturer)) {
            return StringUtil.capitalize(model);
        } else {
            return StringUtil.capitalize(manufacturer) + " " + model;
        }
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (StringUtil.isNullOrEmpty(id)) {
            // Fall back to a generated id kept in shared preferences
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            // The preferences file and the key share one name, so a single entry holds the
            // generated id.
            id = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (StringUtil.isNullOrEmpty(id)) {
                id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, id);
                // commit writes synchronously, so the id is stored before it is returned.
                editor.commit();
            }

        }
        return id;
    }

}
