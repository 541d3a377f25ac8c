/*
 * Turns accelerometer readings into pitch and roll angles in degrees and smooths each one through
 * a MovingAverage. Callers share one instance from getInstance, which also sets the calibration
 * offsets. start registers the instance for accelerometer events and stop unregisters it.
 * onSensorChanged feeds both averages, the getters read them, and the calibrated getters take off
 * the stored offsets.
 */
package pl.obnoria.gps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import pl.obnoria.trailoffroadtoolset.util.MovingAverage;

/**
 * Pitch and roll of the device from its accelerometer, averaged over time. A phone standing
 * upright reads pitch 90 and roll 0; lying flat it reads pitch 0.
 */
public class Compass implements SensorEventListener {

    private static final long AVERAGE_WINDOW_MILLIS = 250;
    /**
     * Shared by every getInstance caller, so calibration values set by one caller apply to all of
     * them.
     */
    private static Compass instance;

    private Context context;
    private int pitchCal;
    private int rollCal;
    private int rollScreenCal;
    private boolean useDeclination;
    private boolean landscape;
    private final MovingAverage pitchAverage = new MovingAverage(AVERAGE_WINDOW_MILLIS);
    private final MovingAverage rollAverage = new MovingAverage(AVERAGE_WINDOW_MILLIS);

    private Compass() {
    }

    /**
     * rollScreenCal is the screen rotation in degrees (0, 90, 180 or -90), which the roll read-out
     * takes off so that level reads 0 in every rotation.
     */
    public static synchronized Compass getInstance(Context context, int pitchCal, int rollCal,
                                                   int rollScreenCal) {
        if (instance == null) {
            instance = new Compass();
        }
        // Keeps the application context rather than the caller's, so the long-lived instance holds
        // no Activity. start and stop both fetch the SensorManager through this context.
        instance.context = context.getApplicationContext();
        instance.pitchCal = pitchCal;
        instance.rollCal = rollCal;
        instance.rollScreenCal = rollScreenCal;
        return instance;
    }

    public void setUseDeclination(boolean useDeclination) {
        this.useDeclination = useDeclination;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public void start() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Pitch is the angle between the device's z axis and gravity, in 0..180. Lying flat, (0,
        // 0, 9.81) gives 0; standing upright, (0, 9.81, 0) gives 90.
        pitchAverage.update(Math.toDegrees(Math.atan2(Math.hypot(x, y), z)));
        // Roll is the direction of gravity within the screen plane: (0, 9.81) gives 0, and equal x
        // and y give 45.
        rollAverage.update(Math.toDegrees(Math.atan2(x, y)));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public float getAvgPitch() {
        return (float) pitchAverage.getAverage();
    }

    public float getAvgRoll() {
        return (float) rollAverage.getAverage();
    }

    public float getAvgPitchCalibrated() {
        // No wrapping is needed here, because raw pitch already lies in 0..180.
        return getAvgPitch() - pitchCal;
    }

    public float getAvgRollCalibrated() {
        // Example: a raw roll of 170 with rollScreenCal -90 gives 260, and (260 + 540) % 360 - 180
        // gives -100.
        float roll = getAvgRoll() - rollCal - rollScreenCal;
        // keeps the result in -180..180 whatever the rotation
        return (roll + 540) % 360 - 180;
    }

    public void setPitchCal(int pitchCal) {
        this.pitchCal = pitchCal;
    }

    public void setRollCal(int rollCal) {
        this.rollCal = rollCal;
    }
}
