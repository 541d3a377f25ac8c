package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.parse.Parse;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.util.GpxUtils;

/**
 * Needs the upload server running on this machine (server/start.sh).
 */
public class UploadTest extends AppTestBase {

    /**
     * Sends a GET with the Parse application id and master key headers and returns the body as
     * UTF-8 text. The master key reads rows without a user session, and an error status makes
     * getInputStream throw, which fails the test.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Master-Key", "trailoffroad-master-key");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theListsExportUploadsTheTrackAndOffersToShareItsLink() throws Exception {
        agreeDisclaimerAndShowInfo();
        storeTrack(7, "Quarry", 50.0, 19.0, 50.001, 19.001, 50.002, 19.002);
        TrailOffRoad main = startFromSplash(TrailOffRoad.class);
        main.findViewById(R.id.btn_recordings_list).performClick();
        launchNext(RecordingsList.class);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits for notification 1 by sleeping 50 ms and calling idle() up to 400 times, about 20
        // seconds; if it never appears, the assertions below fail.
        for (int i = 0; i < 400 && shadowOf(notifications).getNotification(1) == null; i++) {
            Thread.sleep(50);
            idle();
        }

        TrackMetaData track = TrackDao.getInstance(app).getTrackMetaData(7L);
        assertFalse(track.isExporting());
        // The Parse id saved on the track's metadata names its row. The row text is also the
        // failure message, so a mismatch shows what the server holds.
        String trackRow = get("http://127.0.0.1:1337/parse/classes/Track/" + track.getParseId());
        assertTrue(trackRow, trackRow.contains("\"trackName\":\"Quarry\""));
        assertTrue(trackRow, trackRow.contains("\"trackId\":7"));
        // Matched as exact text, so attribute order and number format in the hosted file matter.
        assertTrue(get(track.getUrl()).contains("<trkpt lat=\"50.002\" lon=\"19.002\">"));

        Notification notification = shadowOf(notifications).getNotification(1);
        Intent share = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.gpx_host_url) + track.getParseId(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackWhoseFileIsNotWrittenOrNotReadBackIsNotUploaded() throws Exception {
        // The interceptor adds to this list from network threads while the test reads it, hence a
        // copy-on-write list.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Parse is set up again with an interceptor that records the path of every request, so any
        // upload attempt shows up in requests.
        Parse.initialize(new Parse.Configuration.Builder(app)
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server("http://127.0.0.1:1337/parse/")
                .clientBuilder(new OkHttpClient.Builder().addInterceptor(chain -> {
                    requests.add(chain.request().url().encodedPath());
                    return chain.proceed(chain.request());
                }))
                .build());
        agreeDisclaimerAndShowInfo();
        storeTrack(1, "One fix", 50.0, 19.0);
        TrackMetaData blocked = storeTrack(2, "Blocked", 50.0, 19.0, 50.001, 19.001);
        TrackMetaData removed = storeTrack(3, "Removed", 50.0, 19.0, 50.001, 19.001);
        GpxUtils gpxUtils = new GpxUtils(app);
        File storage = Environment.getExternalStorageDirectory();
        // a folder in the file's place: writing fails, as on a full card
        assertTrue(new File(storage, gpxUtils.createTrailOffRoadFileName(blocked) + ".gpx").mkdirs());
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask background work now waits in this executor until runAll, so the files are
        // written at a moment the test chooses.
        ShadowPausedAsyncTask.overrideExecutor(background);
        TrailOffRoad main = startFromSplash(TrailOffRoad.class);
        main.findViewById(R.id.btn_recordings_list).performClick();
        launchNext(RecordingsList.class);
        background.runAll();
        // delete() returning true shows that runAll wrote this file; removing it now means it is
        // gone when the flow reads it back.
        assertTrue(new File(storage, gpxUtils.createTrailOffRoadFileName(removed) + ".gpx").delete());

        for (long id = 1; id <= 3; id++) {
            TrackMetaData track = TrackDao.getInstance(app).getTrackMetaData(id);
            // Each track gets up to 200 rounds of 50 ms, about 10 seconds, to clear its exporting
            // flag, which must clear even when the upload is skipped.
            for (int i = 0; i < 200 && track.isExporting(); i++) {
                Thread.sleep(50);
                idle();
                track = TrackDao.getInstance(app).getTrackMetaData(id);
            }
            assertFalse(track.isExporting());
        }
        // No request of any kind reached the server; the recorded paths form the failure message.
        assertTrue(requests.toString(), requests.isEmpty());
    }
}
