package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.gps.RecordingServiceImplementation;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.model.TrackPoint;

public class RecordingTest extends AppTestBase {

    private TrailOffRoad main;
    private long fixTime = 1_000_000_000_000L;

    @Before
    public void openMainScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        agreeDisclaimerAndShowInfo();
        main = startFromSplash(TrailOffRoad.class);
    }

    /** A GPS fix at the given latitude, fed through the platform's LocationManager. */
    private void fix(double latitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(19.0);
        location.setAccuracy(5);
        location.setTime(fixTime += 10_000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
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
        long trackId = TrackDao.getInstance(app).getLastTrackId(app) + 1;
        fix(50.0);
        fix(50.00045);
        String afterTwo = counter();
        fix(50.0009);
        fix(50.00135);
        assertFalse(afterTwo.equals(counter()));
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
        assertEquals(150, track.getDistancePassed(), 5);
        List<TrackPoint> points = TrackDao.getInstance(app).getTrack(trackId);
        assertEquals(4, points.size());
    }

    @Test
    public void dontSaveDeletesTheTracksPoints() {
        long trackId = recordFourFixesAndStop();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(TrackDao.getInstance(app).getTrack(trackId).isEmpty());
    }

    @Test
    public void freeVersionStopsRecordingAtItsDistanceLimit() {
        main.findViewById(R.id.btn_record).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        fix(50.0);
        fix(50.0225);

        assertFalse(RecordingServiceImplementation.isRecording());
        assertEquals(main.getString(R.string.s_record_limit_dialog_title, 2000),
                shadowOf(latestDialog()).getTitle().toString());
    }
}
