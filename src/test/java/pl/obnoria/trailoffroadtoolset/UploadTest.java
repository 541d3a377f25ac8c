package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.TrackMetaData;

/**
 * Needs the upload server running on this machine (server/start.sh).
 */
public class UploadTest extends AppTestBase {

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
        for (int i = 0; i < 400 && shadowOf(notifications).getNotification(1) == null; i++) {
            Thread.sleep(50);
            idle();
        }

        TrackMetaData track = TrackDao.getInstance(app).getTrackMetaData(7L);
        assertFalse(track.isExporting());
        String trackRow = get("http://127.0.0.1:1337/parse/classes/Track/" + track.getParseId());
        assertTrue(trackRow, trackRow.contains("\"trackName\":\"Quarry\""));
        assertTrue(trackRow, trackRow.contains("\"trackId\":7"));
        assertTrue(get(track.getUrl()).contains("<trkpt lat=\"50.002\" lon=\"19.002\">"));

        Notification notification = shadowOf(notifications).getNotification(1);
        Intent share = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.gpx_host_url) + track.getParseId(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
