/*
 * Robolectric base for app tests that drives the real activities and services as the system would.
 * setUpDevice runs before each test and prepares the fake device: permissions, media playback and
 * an accelerometer. Tests start at the splash with startFromSplash, follow each started activity
 * with launchNext, and let runServices create, start and destroy the services the app asked for;
 * tilt feeds the accelerometer. resetApp runs after each test, ends every activity and service,
 * and resets static state that would otherwise carry into the next test.
 */
package pl.obnoria.trailoffroadtoolset;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.parse.Parse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.gps.LocationService;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.model.TrackPoint;
import pl.obnoria.trailoffroadtoolset.util.IabHelper;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;

/**
 * Plays the device and the system around the app: a phone with an accelerometer and a sound
 * player, which launches the activities and runs the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    /**
     * Keyed by class name, with one controller per service, so a second start reuses the created
     * service as the system does.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Activities launched and not yet destroyed, in launch order, so resetApp can end those still
     * open.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // granted at install to an app that targets API 22; INTERNET is left out so that
        // analytics stays off, as nothing but the upload server can be reached here
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Every sound source gets media info, so the app's player can be prepared. The two numbers
        // are the duration and the preparation delay in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Gives getDefaultSensor an accelerometer to return when Compass.start registers.
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void resetApp() throws Exception {
        for (ActivityController<? extends Activity> activity : activities) {
            activity.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Closes the database helper behind TrackDao.getInstance, so no open database carries into
        // the next test.
        TrackDao.getInstance(app).closeDbHelper();
        // These statics live on between tests in one JVM, so each is put back to the value tests
        // assume at start.
        IabHelper.setPaid(false);
        LocationService.setSELECTED_QUALITY_MODE(LocationService.HIGH_QUALITY_MODE);
        setStatic(pl.obnoria.gps.RecordingServiceImplementation.class, "recording", false);
        setStatic(TrailOffRoad.class, "trackMetaData", null);
        // each test's app initialises Parse afresh
        Method initialized = Parse.class.getDeclaredMethod("isInitialized");
        initialized.setAccessible(true);
        if ((Boolean) initialized.invoke(null)) {
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField looks only at the given class, not its superclasses. The null owner
        // passed to set works only for static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object field(Object owner, String name) throws Exception {
        // Looks the field up on the runtime class only, so a field declared in a superclass is not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Stores a finished track of the given points, each pair a latitude and a longitude. */
    protected TrackMetaData storeTrack(long trackId, String name, double... latLons) {
        // Each track id starts an hour later, and points come 10 s apart because i steps by two.
        // For id 2, the second point is at 1_700_007_210_000.
        long time = 1_700_000_000_000L + trackId * 3_600_000L;
        // An odd number of values makes latLons[i + 1] run past the end and throw.
        for (int i = 0; i < latLons.length; i += 2) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latLons[i]);
            location.setLongitude(latLons[i + 1]);
            location.setAccuracy(5);
            location.setTime(time + i * 5_000L);
            TrackDao.getInstance(app).setTrackPoint(app, new TrackPoint(location, trackId,
                    200 + i, 40, "3d", 8, "", 200 + i, 1.5, 1.0, 1.2));
        }
        TrackMetaData track = new TrackMetaData();
        track.setTrackId(trackId);
        track.setTrackName(name);
        track.setStartTrackTime(time);
        // 3,725,000 ms give a duration of 3725 s, shown as "01:02:05". The distance is fixed, not
        // measured from the points.
        track.setEndTrackTime(time + 3_725_000L);
        track.setDistancePassed(1234.4f);
        TrackDao.getInstance(app).saveNewTrackMetaData(track);
        return track;
    }

    protected void agreeDisclaimerAndShowInfo() {
        PreferencesUtil.setDisclaimerAgreed(app, true);
        PreferencesUtil.setInfoShown(app, true);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the activity the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launchNext(Class<T> expected) {
        // Takes the next intent from the started-activity queue, so each started activity is
        // launched only once.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        // Finished activities are ended before the new one is set up. Services are run afterwards
        // because setup runs onCreate through onResume, and those callbacks can start services.
        closeFinishedActivities();
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        activities.add(controller);
        runServices();
        return controller.get();
    }

    /** Takes the activities that finished through onPause, onStop and onDestroy. */
    protected void closeFinishedActivities() {
        // Iterates over a copy because controllers are removed from activities inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
        runServices();
    }

    /** Starts the launcher activity and waits out the splash. */
    protected <T extends Activity> T startFromSplash(Class<T> expected) {
        activities.add(Robolectric.buildActivity(Splash.class).setup());
        // Runs the main-looper tasks due within the next three seconds, letting the splash's
        // delayed work happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return launchNext(expected);
    }

    /** Creates the services the app started and destroys those it stopped. */
    @SuppressWarnings("unchecked")
    protected void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // analytics' own service
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // Created once per class; later starts of the same class only deliver the
                    // intent again.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            // A stop for a service never created here is ignored.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        // Then runs the main-looper work posted by the services' callbacks, such as broadcasts.
        idle();
    }

    protected boolean isRunning(Class<? extends Service> service) {
        return services.containsKey(service.getName());
    }

    protected <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException when the service is not running, so check isRunning first.
        return type.cast(services.get(type.getName()).get());
    }

    /**
     * Holds the phone leaned back to the given pitch (90: upright) and turned sideways by the
     * given roll, long enough for the averages to settle; then lets the screen refresh.
     */
    protected void tilt(double pitch, double roll) throws InterruptedException {
        double p = Math.toRadians(pitch);
        double r = Math.toRadians(roll);
        // Inverts Compass's formulas. hypot(x, y) = 9.81 sin p and z = 9.81 cos p give back pitch
        // p, and atan2(x, y) gives back roll r while sin p > 0. Example: pitch 90 and roll 30 give
        // (4.905, 8.496, 0). At pitch 0 the roll is lost, and Compass reads roll 0.
        float[] gravity = {(float) (9.81 * Math.sin(r) * Math.sin(p)),
                (float) (9.81 * Math.cos(r) * Math.sin(p)), (float) (9.81 * Math.cos(p))};
        SensorManager sensors = app.getSystemService(SensorManager.class);
        for (int i = 0; i < 6; i++) {
            Thread.sleep(250); // the averages run on the wall clock
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(gravity).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        Thread.sleep(100);
        idle();
    }

    protected static AlertDialog latestDialog() {
        // The cast throws ClassCastException if the shadow's latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected void click(AlertDialog dialog, int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE. idle then runs the work
        // the click posted.
        dialog.getButton(button).performClick();
        idle();
    }
}
