/*
 * Runs whole recordings through the real main screen and the location and recording services,
 * feeding GPS fixes through Robolectric's LocationManager shadow and checking the track database
 * afterwards. A recording starts with the record button and the dialog it shows. Each fix moves
 * north along one meridian, and stopping opens a save dialog whose buttons decide whether the
 * track and its points are kept. Separate tests cover the free version's distance and save limits,
 * the counter reset, the NMEA values stored with each point, which provider each quality mode
 * uses, and the full version's auto-save and export.
 */
package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.gps.LocationService;
import pl.obnoria.gps.RecordingServiceImplementation;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.model.TrackPoint;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;
import pl.obnoria.util.GpxUtils;

public class RecordingTest extends AppTestBase {

    private TrailOffRoad main;
    /**
     * Fix timestamps in milliseconds. Each fix adds 10 000, so successive fixes are ten seconds
     * apart and always increase within a test.
     */
    private long fixTime = 1_000_000_000_000L;

    @Before
    public void openMainScreen() {
        agreeDisclaimerAndShowInfo();
        main = startFromSplash(TrailOffRoad.class);
    }

    /** A GPS fix at the given latitude, fed through the platform's LocationManager. */
    private void fix(double latitude) {
        // Advancing the main looper ten seconds runs pending work and moves the device clock, so
        // the elapsed-realtime stamp below also advances ten seconds per fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(19.0);
        location.setAccuracy(5);
        location.setAltitude(590);
        location.setTime(fixTime += 10_000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes through the platform LocationManager, so it reaches the service by the same
        // route as a real GPS update.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    private String counter() {
        return ((TextView) main.findViewById(R.id.meters_counter)).getText().toString();
    }

    private long recordFourFixesAndStop() {
        main.findViewById(R.id.btn_record).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(RecordingServiceImplementation.isRecording());
        // The new track's id is predicted as one past the last stored id, read before any fix is
        // recorded.
        long trackId = TrackDao.getInstance(app).getLastTrackId(app) + 1;
        // Each step of 0.00045° of latitude is about 50 m, so four fixes make three steps, about
        // 150 m.
        fix(50.0);
        fix(50.00045);
        String afterTwo = counter();
        fix(50.0009);
        fix(50.00135);
        // The counter has to change between the second and the fourth fix, which shows it follows
        // the recording.
        assertFalse(afterTwo.equals(counter()));
        // The second record press stops recording and opens the save dialog that the callers
        // answer.
        main.findViewById(R.id.btn_record).performClick();
        idle();
        assertFalse(RecordingServiceImplementation.isRecording());
        return trackId;
    }

    @Test
    public void recordAndSaveStoresTheNamedTrackWithItsPoints() {
        long trackId = recordFourFixesAndStop();
        AlertDialog nameDialog = latestDialog();
        LinearLayout container = (LinearLayout) shadowOf(nameDialog).getView();
        ((EditText) container.getChildAt(1)).setText("Forest loop");
        click(nameDialog, DialogInterface.BUTTON_POSITIVE);

        TrackMetaData track = TrackDao.getInstance(app).getTrackMetaData(trackId);
        assertEquals("Forest loop", track.getTrackName());
        assertTrue(track.getEndTrackTime() > 0);
        // Three steps of about 50 m each, checked to within 5 m.
        assertEquals(150, track.getDistancePassed(), 5);
        List<TrackPoint> points = TrackDao.getInstance(app).getTrack(trackId);
        assertEquals(4, points.size());
    }

    @Test
    public void dontSaveDeletesTheTracksPoints() {
        long trackId = recordFourFixesAndStop();
        // The negative button discards the recording, so no points remain under the predicted id.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(TrackDao.getInstance(app).getTrack(trackId).isEmpty());
    }

    @Test
    public void freeVersionStopsRecordingAtItsDistanceLimit() {
        main.findViewById(R.id.btn_record).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        fix(50.0);
        // 0.0225° of latitude is about 2.5 km, past the free version's 2000 m recording limit, so
        // recording stops on this fix and the limit dialog names 2000.
        fix(50.0225);

        assertFalse(RecordingServiceImplementation.isRecording());
        assertEquals(main.getString(R.string.s_record_limit_dialog_title, 2000),
                shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void tappingTheCounterResetsItButKeepsTheTracksDistance() {
        main.findViewById(R.id.btn_record).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        long trackId = TrackDao.getInstance(app).getLastTrackId(app) + 1;
        fix(50.0);
        fix(50.00045);
        // Tapping the counter after the first 50 m step zeroes only the on-screen counter.
        main.findViewById(R.id.meters_counter).performClick();
        assertEquals("0 0.0 0 0", counter());
        fix(50.0009);
        // The next 50 m step shows as "0 0.0 5 0", while the track keeps both steps, 100 m, as
        // checked after saving.
        assertEquals("0 0.0 5 0", counter());

        main.findViewById(R.id.btn_record).performClick();
        idle();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, TrackDao.getInstance(app).getTrackMetaData(trackId).getDistancePassed(), 5);
    }

    @Test
    public void pointsCarryTheNmeaValuesAndTheLowQualityModeUsesTheNetworkOnly() {
        main.findViewById(R.id.btn_record).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        LocationService locationService = service(LocationService.class);
        // The GGA sentence carries the 545.4 m altitude and a 46.9 m geoid separation. The GSA
        // sentence carries a 3D fix, five satellite ids (04, 05, 09, 12, 24) and PDOP 2.5, HDOP
        // 1.3 and VDOP 2.1. Both arrive before the first fix, so its stored point takes these
        // values.
        locationService.onNmeaReceived(0, "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        locationService.onNmeaReceived(0, "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
        fix(50.0);
        // NMEA 4.10 receivers add a system id after the VDOP
        locationService.onNmeaReceived(0, "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,1.9,1*2F");
        fix(50.00045);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("trackgpsrecorder.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Reads the table directly, ordered by id so the first row is the first fix. altitude
        // holds the NMEA value, while locationAltitude holds the fix's 590.
        try (Cursor point = db.rawQuery("select geoid, fix, satellites, pdop, hdop, vdop, altitude, locationAltitude"
                + " from track_point order by id", null)) {
            assertTrue(point.moveToFirst());
            assertEquals(46.9, point.getDouble(0), 1e-9);
            assertEquals("3d", point.getString(1));
            assertEquals(5, point.getInt(2));
            assertEquals(2.5, point.getDouble(3), 1e-9);
            assertEquals(1.3, point.getDouble(4), 1e-9);
            assertEquals(2.1, point.getDouble(5), 1e-9);
            assertEquals(545.4, point.getDouble(6), 1e-9);
            assertEquals(590, point.getDouble(7), 1e-9);
            assertTrue(point.moveToNext());
            // The second point takes VDOP 1.9 from the longer sentence, so the extra trailing
            // field must not shift the parse.
            assertEquals(1.9, point.getDouble(5), 1e-9);
        }
        db.close();

        // Low quality needs a network provider. After the mode broadcast GPS is off and the
        // network provider is searching.
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationService.TRAIL_MODE_CHANGE)
                .putExtra(LocationService.QUALITY_MODE, LocationService.LOW_QUALITY_MODE));
        idle();
        assertEquals(LocationService.OFF, LocationService.getGpsState());
        assertEquals(LocationService.SEARCHING, LocationService.getNetworkState());
    }

    @Test
    public void mediumQualityModeWithoutANetworkProviderStillFollowsTheGps() {
        // With the network provider removed, TargetSdkLocationManager throws on any request for
        // it. The test checks that medium mode still follows GPS and reaches FOUND after a fix.
        shadowOf(app.getSystemService(LocationManager.class)).removeProvider(LocationManager.NETWORK_PROVIDER);
        app.sendBroadcast(new Intent(LocationService.TRAIL_MODE_CHANGE)
                .putExtra(LocationService.QUALITY_MODE, LocationService.MEDIUM_QUALITY_MODE));
        idle();
        fix(50.0);

        assertEquals(LocationService.FOUND, LocationService.getGpsState());
    }

    @Test
    public void freeVersionPastTheSaveLimitRecordsAnywayButDropsTheTrack() {
        for (int id = 1; id <= 5; id++) {
            // Five stored tracks are past the free save limit of 3, so the record press below
            // opens a dialog titled with that limit before recording starts.
            storeTrack(id, "Track " + id, 50.0, 19.0);
        }
        main.findViewById(R.id.btn_record).performClick();
        AlertDialog limit = latestDialog();
        assertEquals(main.getString(R.string.s_record_finish_dialog_title, 3), shadowOf(limit).getTitle().toString());
        // The positive button records anyway.
        click(limit, DialogInterface.BUTTON_POSITIVE);
        fix(50.0);
        fix(50.00045);
        main.findViewById(R.id.btn_record).performClick();
        idle();

        AlertDialog finish = latestDialog();
        assertEquals(main.getString(R.string.s_record_finish_dialog_title, 3), shadowOf(finish).getTitle().toString());
        // Declining the finish dialog drops the track. No metadata or points exist under id 6, the
        // id after the five stored tracks.
        click(finish, DialogInterface.BUTTON_NEGATIVE);
        assertNull(TrackDao.getInstance(app).getTrackMetaData(6L));
        assertTrue(TrackDao.getInstance(app).getTrack(6).isEmpty());
    }

    @Test
    public void fullVersionAutoSaveSavesUnderTheStartDateAndExports() throws Exception {
        PreferencesUtil.setFullVersion(app, true);
        PreferencesUtil.setAutoSaveMode(app, true);
        // The preferences are set before restarting from the splash, so the new main screen starts
        // in full-version auto-save mode and the record press starts without a dialog.
        main = startFromSplash(TrailOffRoad.class);
        main.findViewById(R.id.btn_record).performClick();
        idle();
        long trackId = TrackDao.getInstance(app).getLastTrackId(app) + 1;
        fix(50.0);
        fix(50.00045);
        fix(50.0009);
        main.findViewById(R.id.btn_record).performClick();
        idle();

        TrackMetaData track = TrackDao.getInstance(app).getTrackMetaData(trackId);
        // Export and upload are not finished by idle alone. The loop polls up to 200 times, 50 ms
        // apart (about ten seconds), rereading the metadata until export ends and a Parse id is
        // set.
        for (int i = 0; i < 200 && (track.isExporting() || track.getParseId() == null); i++) {
            Thread.sleep(50);
            idle();
            track = TrackDao.getInstance(app).getTrackMetaData(trackId);
        }
        // Auto-save names the track after its start time in the default locale's format.
        assertEquals(new Date(track.getStartTrackTime()).toLocaleString(), track.getTrackName());
        GpxUtils gpxUtils = new GpxUtils(app);
        assertTrue(gpxUtils.checkIfAlreadyExported(gpxUtils.createTrailOffRoadFileName(track)));
        assertNotNull(track.getParseId());
    }
}
