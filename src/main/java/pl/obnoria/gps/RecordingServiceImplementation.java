/*
 * Started service that listens for two broadcasts. A recording-mode change switches recording on
 * or off. Each location update from LocationService is fed to a MetersCounter while recording is
 * on. recording and metersCounter are static, so other code reads them through isRecording and
 * getMetersCounter without binding. A point the counter adopts as its start point is saved through
 * TrackDao, and every point received sends DISTANCE_UPDATE with the running total.
 */
package pl.obnoria.gps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.TrackPoint;

/**
 * Records a track while TrailOffRoad says so: counts the distance of LocationService's points
 * with a MetersCounter, stores the points it keeps and reports the distance.
 */
public class RecordingServiceImplementation extends Service {

    public static final String RECORDING_MODE_CHANGE = "pl.obnoria.gps.action.RECORDING_MODE_CHANGE";
    public static final String DISTANCE_UPDATE = "pl.obnoria.gps.action.DISTANCE_UPDATE";

    private static boolean recording = false;
    /**
     * Replaced each time recording starts and left in place when it stops, so the last totals stay
     * readable.
     */
    private static MetersCounter metersCounter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (RECORDING_MODE_CHANGE.equals(intent.getAction())) {
                // GpxUtils sends this action without "recording" to reload the track list
                if (intent.hasExtra("recording")) {
                    // recording_track_id defaults to 0 when the extra is absent.
                    setRecording(intent.getBooleanExtra("recording", false),
                            intent.getLongExtra("recording_track_id", 0));
                }
            } else if (recording) {
                addPoint((TrackPoint) intent.getSerializableExtra(LocationService.LOCATION_OBJECT));
            }
        }
    };

    public static boolean isRecording() {
        return recording;
    }

    public static MetersCounter getMetersCounter() {
        return metersCounter;
    }

    private void setRecording(boolean on, long trackId) {
        if (on) {
            // The counter is created before recording turns true, so addPoint never works on the
            // previous track's counter.
            metersCounter = new MetersCounter();
            LocationService.setRecordingTrackId(trackId);
        }
        recording = on;
    }

    private void addPoint(TrackPoint point) {
        if (!metersCounter.isStartPointPresent()) {
            metersCounter.setTempStartTrackPoint(point);
        } else {
            metersCounter.countAtomicDistance(point);
        }
        // the counter keeps a point by making it its start point
        if (metersCounter.getTempStartTrackPoint() == point) {
            // This check compares by identity. A point the counter did not adopt is not saved, but
            // it still triggers the distance broadcast below.
            TrackDao.getInstance(this).setTrackPoint(this, point);
        }
        sendBroadcast(new Intent(DISTANCE_UPDATE)
                .putExtra("distance_update", metersCounter.getTotalDistance()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(RECORDING_MODE_CHANGE);
        filter.addAction(LocationService.TRAIL_LOCATION_UPDATE);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
