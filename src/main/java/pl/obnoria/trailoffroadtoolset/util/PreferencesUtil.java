/*
 * Typed getters and setters over one private SharedPreferences file, with one key constant per
 * setting. Every call reopens the file by name, and each setter writes its single value with
 * commit, so a later getter sees it at once. Getters return a default while a key has never been
 * written. The free-version limits instead depend on the rated flag, which is read afresh on each
 * call.
 */
package pl.obnoria.trailoffroadtoolset.util;

import android.content.Context;
import android.content.SharedPreferences;

import pl.obnoria.trailoffroadtoolset.TrailOffRoad;

/**
 * The app's settings and state, kept in its SharedPreferences.
 */
public class PreferencesUtil {

    /**
     * These file and key names are what is stored on the device. Renaming one makes the saved
     * setting read back as its default.
     */
    private static final String PREFERENCES = "trail_offroad_preferences";
    private static final String DISCLAIMER_AGREED = "disclaimer_agreed";
    private static final String INFO_SHOWN = "info_shown";
    private static final String HARDWARE_ROTATION_OK = "hardware_rotation_ok";
    private static final String FULL_VERSION = "full_version";
    private static final String FULL_VERSION_MESSAGE = "full_version_message";
    private static final String RATED = "rated";
    private static final String SOUND_ALARM = "sound_alarm";
    private static final String NIGHT_MODE = "night_mode";
    private static final String LOCK_SCREEN = "lock_screen";
    private static final String AUTO_SAVE_MODE = "auto_save_mode";
    private static final String PITCH_CALIBRATION = "pitch_calibration";
    private static final String ROLL_CALIBRATION = "roll_calibration";
    private static final String ROLL_WARNING = "roll_warning";
    private static final String ROLL_ALARM = "roll_alarm";
    private static final String PITCH_WARNING = "pitch_warning";
    private static final String PITCH_ALARM = "pitch_alarm";
    private static final String FREE_VERSION_EXPORTS_COUNTER = "free_version_exports_counter";

    /**
     * MODE_PRIVATE keeps the file to this app. Every accessor goes through this one name, so all
     * settings share a single file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here.
        preferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Like getBoolean, this returns the default only when the key is absent. A key holding another
     * type makes SharedPreferences throw ClassCastException.
     */
    private static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    private static void setInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).commit();
    }

    /**
     * Defaults to false, as do info shown, hardware rotation, full version, its message, rated,
     * night mode, lock screen and auto save.
     */
    public static boolean getDisclaimerAgreed(Context context) {
        return getBoolean(context, DISCLAIMER_AGREED, false);
    }

    public static void setDisclaimerAgreed(Context context, boolean agreed) {
        setBoolean(context, DISCLAIMER_AGREED, agreed);
    }

    public static boolean getInfoShown(Context context) {
        return getBoolean(context, INFO_SHOWN, false);
    }

    public static void setInfoShown(Context context, boolean shown) {
        setBoolean(context, INFO_SHOWN, shown);
    }

    public static boolean getHardwareRotationOk(Context context) {
        return getBoolean(context, HARDWARE_ROTATION_OK, false);
    }

    public static void setHardwareRotationOk(Context context, boolean ok) {
        setBoolean(context, HARDWARE_ROTATION_OK, ok);
    }

    public static boolean getFullVersion(Context context) {
        return getBoolean(context, FULL_VERSION, false);
    }

    public static void setFullVersion(Context context, boolean fullVersion) {
        setBoolean(context, FULL_VERSION, fullVersion);
    }

    public static boolean getFullVersionMessage(Context context) {
        return getBoolean(context, FULL_VERSION_MESSAGE, false);
    }

    public static void setFullVersionMessage(Context context, boolean shown) {
        setBoolean(context, FULL_VERSION_MESSAGE, shown);
    }

    public static boolean getRated(Context context) {
        return getBoolean(context, RATED, false);
    }

    /**
     * Also changes the export counter's default and the save and track limits below.
     */
    public static void setRated(Context context, boolean rated) {
        setBoolean(context, RATED, rated);
    }

    /**
     * The only boolean that defaults to true, so the alarm sound is on until turned off.
     */
    public static boolean getSoundAlarm(Context context) {
        return getBoolean(context, SOUND_ALARM, true);
    }

    public static void setSoundAlarm(Context context, boolean soundAlarm) {
        setBoolean(context, SOUND_ALARM, soundAlarm);
    }

    public static boolean getNightMode(Context context) {
        return getBoolean(context, NIGHT_MODE, false);
    }

    public static void setNightMode(Context context, boolean nightMode) {
        setBoolean(context, NIGHT_MODE, nightMode);
    }

    public static boolean getLockScreen(Context context) {
        return getBoolean(context, LOCK_SCREEN, false);
    }

    public static void setLockScreen(Context context, boolean lockScreen) {
        setBoolean(context, LOCK_SCREEN, lockScreen);
    }

    public static boolean getAutoSaveMode(Context context) {
        return getBoolean(context, AUTO_SAVE_MODE, false);
    }

    public static void setAutoSaveMode(Context context, boolean autoSave) {
        setBoolean(context, AUTO_SAVE_MODE, autoSave);
    }

    /**
     * Defaults to 0, a zero offset; the roll calibration below does the same.
     */
    public static int getPitchCalibration(Context context) {
        return getInt(context, PITCH_CALIBRATION, 0);
    }

    public static void setPitchCalibration(Context context, int calibration) {
        setInt(context, PITCH_CALIBRATION, calibration);
    }

    public static int getRollCalibration(Context context) {
        return getInt(context, ROLL_CALIBRATION, 0);
    }

    public static void setRollCalibration(Context context, int calibration) {
        setInt(context, ROLL_CALIBRATION, calibration);
    }

    /**
     * Defaults are 20 for the roll and pitch warnings and 30 for the roll and pitch alarms, so
     * each warning default lies below its alarm.
     */
    public static int getRollWarning(Context context) {
        return getInt(context, ROLL_WARNING, 20);
    }

    public static void setRollWarning(Context context, int angle) {
        setInt(context, ROLL_WARNING, angle);
    }

    public static int getRollAlarm(Context context) {
        return getInt(context, ROLL_ALARM, 30);
    }

    public static void setRollAlarm(Context context, int angle) {
        setInt(context, ROLL_ALARM, angle);
    }

    public static int getPitchWarning(Context context) {
        return getInt(context, PITCH_WARNING, 20);
    }

    public static void setPitchWarning(Context context, int angle) {
        setInt(context, PITCH_WARNING, angle);
    }

    public static int getPitchAlarm(Context context) {
        return getInt(context, PITCH_ALARM, 30);
    }

    public static void setPitchAlarm(Context context, int angle) {
        setInt(context, PITCH_ALARM, angle);
    }

    /**
     * Until an export lowers it: FREE_VERSION_EXPORT_LIMIT, or FREE_VERSION_EXPORT_LIMIT_AFTER_RATE
     * once the user has rated.
     */
    public static int getFreeVersionExportsCounter(Context context) {
        // The rated flag only chooses the default. Before any counter is written, rating raises
        // the value at once. Once setFreeVersionExportsCounter has stored a number, rating no
        // longer changes it.
        return getInt(context, FREE_VERSION_EXPORTS_COUNTER, getRated(context)
                ? TrailOffRoad.FREE_VERSION_EXPORT_LIMIT_AFTER_RATE
                : TrailOffRoad.FREE_VERSION_EXPORT_LIMIT);
    }

    public static void setFreeVersionExportsCounter(Context context, int counter) {
        // Stores whatever number the caller passes; this class itself never counts down.
        setInt(context, FREE_VERSION_EXPORTS_COUNTER, counter);
    }

    public static int getFreeVersionSaveLimit(Context context) {
        // Never stored; it is computed from the rated flag on each call, so it follows a rating
        // immediately.
        return getRated(context) ? TrailOffRoad.FREE_VERSION_SAVE_LIMIT_AFTER_RATE
                : TrailOffRoad.FREE_VERSION_SAVE_LIMIT;
    }

    /**
     * Metres.
     */
    public static float getFreeVersionRecordingLimit(Context context) {
        // Makes the same choice as the save limit, returning one of the two TrailOffRoad track
        // limits.
        return getRated(context) ? TrailOffRoad.FREE_VERSION_TRACK_LIMIT_AFTER_RATE
                : TrailOffRoad.FREE_VERSION_TRACK_LIMIT;
    }
}
