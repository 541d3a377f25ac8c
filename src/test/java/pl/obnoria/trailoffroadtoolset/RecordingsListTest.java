/*
 * Works the recordings list over two stored tracks. The list is opened from the main screen's
 * button, with Parse pointed at a server that refuses connections. Row 0 is Ridge, already
 * exported and linked; row 1 is Valley, which the list exports when it opens. The setup waits for
 * that export to end, so every test starts from a settled state. option taps a row and then an
 * item of that row's menu (0 share, 1 map, 2 rename, 3 delete, 4 export) and returns the dialog
 * that follows; sharedIntent unwraps the chooser that the share actions start.
 */
package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.Parse;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;
import pl.obnoria.util.GpxUtils;

/**
 * The list with two finished tracks: "Ridge" uploaded, "Valley" only on this phone. The upload
 * server is unreachable here, so Valley's export ends with its GPX file and no link.
 */
public class RecordingsListTest extends AppTestBase {

    private RecordingsList list;
    private ListView rows;

    @Before
    public void openList() throws Exception {
        agreeDisclaimerAndShowInfo();
        Parse.initialize(new Parse.Configuration.Builder(app)
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server("http://127.0.0.1:9/parse/")
                .build());
        // Reflection cuts Parse's initial request retry delay to 1 ms, so retries after the
        // refused connection pass quickly and Valley's export can end within the wait below.
        Method retryDelay = Class.forName("com.parse.ParseRequest")
                .getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
        retryDelay.setAccessible(true);
        retryDelay.invoke(null, 1L);

        // Ridge gets a link, a Parse id and its GPX file up front, so the list has nothing to
        // export for it.
        TrackMetaData ridge = storeTrack(1, "Ridge", 50.0, 19.0, 50.001, 19.001, 50.002, 19.0);
        ridge.setUrl("http://127.0.0.1:1337/parse/files/ridge.gpx");
        ridge.setParseId("abc123");
        TrackDao.getInstance(app).saveNewTrackMetaData(ridge);
        GpxUtils gpxUtils = new GpxUtils(app);
        gpxUtils.exportTrackToGPX(app, ridge, gpxUtils.createTrailOffRoadFileName(ridge));
        storeTrack(2, "Valley", 49.0, 20.0, 49.001, 20.0, 49.002, 20.0);

        TrailOffRoad main = startFromSplash(TrailOffRoad.class);
        main.findViewById(R.id.btn_recordings_list).performClick();
        list = launchNext(RecordingsList.class);
        rows = list.findViewById(R.id.lv_recordings);
        // Polls Valley's export up to 200 times, 50 ms apart, because idle alone does not complete
        // it.
        for (int i = 0; i < 200 && track(1).isExporting(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(track(1).isExporting());
    }

    private TrackMetaData track(int row) {
        // Rows are TrackMetaData items in adapter order, which the tests rely on: Ridge at 0,
        // Valley at 1.
        return (TrackMetaData) rows.getAdapter().getItem(row);
    }

    private String fileOf(int row) {
        return new GpxUtils(app).createTrailOffRoadFileName(track(row));
    }

    private AlertDialog option(int row, int item) {
        shadowOf(rows).performItemClick(row);
        shadowOf(latestDialog()).clickOnItem(item);
        idle();
        return latestDialog();
    }

    private Intent sharedIntent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share is wrapped in a chooser, so the real intent is read from its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void rowsShowTheFinishedTracksAndUnexportedOnesGetExported() {
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.empty_list).getVisibility());
        View valley = rows.getChildAt(1);
        assertEquals("Valley", ((TextView) valley.findViewById(R.id.tv_track_name)).getText());
        assertEquals("01.234 km", ((TextView) valley.findViewById(R.id.tv_track_distance)).getText());
        assertEquals("01:02:05", ((TextView) valley.findViewById(R.id.tv_track_time_elapsed)).getText());
        assertTrue(new File(Environment.getExternalStorageDirectory(), fileOf(1) + ".gpx").exists());
        // Valley's GPX file exists, but its URL stays null because the upload could not reach the
        // server.
        assertNull(track(1).getUrl());
    }

    @Test
    public void shareOfTheUploadedTrackSharesItsLink() {
        option(0, 0);

        Intent share = sharedIntent();
        // An uploaded track is shared as the host URL followed by its Parse id.
        assertEquals(list.getString(R.string.gpx_host_url) + "abc123", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOfTheExportedTrackAttachesItsGpxFile() {
        option(1, 0);

        Intent share = sharedIntent();
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A track without a link is shared as its GPX file, whose name ends the stream Uri.
        assertEquals(fileOf(1) + ".gpx", file.getLastPathSegment());
    }

    @Test
    public void renameStoresTheNewName() {
        AlertDialog rename = option(1, 2);
        ((EditText) shadowOf(rename).getView()).setText("Lake");
        click(rename, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Lake", TrackDao.getInstance(app).getTrackMetaData(2L).getTrackName());
    }

    @Test
    public void deleteRemovesTheTrackItsPointsAndItsFile() {
        File file = new File(Environment.getExternalStorageDirectory(), fileOf(0) + ".gpx");
        // Deleting Ridge leaves Valley as the only row, at index 0.
        click(option(0, 3), DialogInterface.BUTTON_POSITIVE);

        assertNull(TrackDao.getInstance(app).getTrackMetaData(1L));
        assertTrue(TrackDao.getInstance(app).getTrack(1).isEmpty());
        assertFalse(file.exists());
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Valley", track(0).getTrackName());
    }

    @Test
    public void freeExportAsksToRateThenCountsTheExportsLeft() {
        AlertDialog offer = option(1, 4);
        assertEquals(list.getString(R.string.s_export_or_share_dialog_title), shadowOf(offer).getTitle());
        // The first free export offers rating first, and the neutral button records the app as
        // rated.
        click(offer, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(PreferencesUtil.getRated(app));

        AlertDialog confirm = option(1, 4);
        // The second attempt asks for confirmation and shows 3 exports left; confirming leaves 2.
        assertEquals(list.getString(R.string.please_note_exports_left, 3), shadowOf(confirm).getTitle());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, PreferencesUtil.getFreeVersionExportsCounter(app));
    }

    @Test
    public void mapShowsTheTrackWithStartAndFinishMarkers() {
        option(0, 1);
        MapsActivity maps = launchNext(MapsActivity.class);
        GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();

        // Ridge's three points become one polyline, with Start and Meta markers at the first and
        // last points. The camera bounds run from the lowest latitude, 50.0, to the highest
        // longitude, 19.001.
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals("Start", map.getMarkers().get(0).getTitle());
        assertEquals(50.0, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("Meta", map.getMarkers().get(1).getTitle());
        assertEquals(50.002, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        assertEquals(50.0, map.getCameraBounds().southwest.latitude, 1e-9);
        assertEquals(19.001, map.getCameraBounds().northeast.longitude, 1e-9);

        // The map's share action also sends the link, because Ridge has a Parse id.
        shadowOf(maps).clickMenuItem(R.id.action_share);
        assertEquals(list.getString(R.string.gpx_host_url) + "abc123",
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
