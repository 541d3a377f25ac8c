/*
 * Checks that tracks saved with the inherited storeTrack helper (an id, a name, then latitude and
 * longitude pairs) come back from TrackDao in order and vanish with their points when deleted. It
 * also checks that GpxUtils writes a namespaced GPX 1.1 file to external storage for a track of
 * several points, and no file for a single point. The first test expects a last track id of 0, so
 * it needs an empty database at its start.
 */
package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.util.GpxUtils;

public class TrackTest extends AppTestBase {

    private static final String GPX = "http://www.topografix.com/GPX/1/1";

    @Test
    public void tracksAndTheirPointsMakeTheRoundTripThroughTheDatabase() {
        TrackDao dao = TrackDao.getInstance(app);
        assertEquals(0, dao.getLastTrackId(app));
        storeTrack(1, "Ridge", 50.0, 19.0, 50.001, 19.0);
        storeTrack(2, "Valley", 49.0, 20.0);

        assertEquals(2, dao.getLastTrackId(app));
        // The list is compared in order, so the ids must come back as 1 then 2.
        assertEquals(Arrays.asList(1L, 2L), dao.getAllTrackIds(app));
        assertEquals(2, dao.getAllTrackMetaDatas(dao.getAllTrackIds(app)).size());
        TrackMetaData ridge = dao.getTrackMetaData(1L);
        assertEquals("Ridge", ridge.getTrackName());
        // Points keep the order they were given: index 1 is the second pair, whose latitude is
        // 50.001.
        assertEquals(50.001, dao.getTrack(1).get(1).getLat(), 1e-9);

        dao.deleteTrackMetaData(1);
        // Deleting the metadata also drops the points: a missing track reads as null metadata, but
        // as an empty point list rather than null.
        assertNull(dao.getTrackMetaData(1L));
        assertTrue(dao.getTrack(1).isEmpty());
        assertEquals(Arrays.asList(2L), dao.getAllTrackIds(app));
    }

    @Test
    public void exportWritesAGpxFileOfTheTracksPoints() throws Exception {
        TrackMetaData track = storeTrack(3, "Pass", 50.0, 19.0, 50.001, 19.001, 50.002, 19.002);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is pinned while exporting, so the time checked below comes from one
        // fixed zone; finally restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            new GpxUtils(app).exportTrackToGPX(app, track, "pass");
        } finally {
            TimeZone.setDefault(zone);
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName, getNamespaceURI and the NS lookups below
        // would give null or nothing.
        factory.setNamespaceAware(true);
        Document gpx = factory.newDocumentBuilder().parse(
                new File(Environment.getExternalStorageDirectory(), "pass.gpx"));
        Element root = gpx.getDocumentElement();
        assertEquals(GPX, root.getNamespaceURI());
        assertEquals("gpx", root.getLocalName());
        assertEquals("1.1", root.getAttribute("version"));
        assertEquals("Pass", gpx.getElementsByTagNameNS(GPX, "name").item(0).getTextContent());
        NodeList points = gpx.getElementsByTagNameNS(GPX, "trkpt");
        assertEquals(3, points.getLength());
        Element last = (Element) points.item(2);
        assertEquals("trkseg", last.getParentNode().getLocalName());
        assertFalse(last.getParentNode().hasAttributes());
        assertEquals(50.002, Double.parseDouble(last.getAttribute("lat")), 1e-9);
        assertEquals(19.002, Double.parseDouble(last.getAttribute("lon")), 1e-9);
        // Compared as numbers, so 204 and 204.0 in the file both pass.
        assertEquals(204, Double.parseDouble(
                last.getElementsByTagNameNS(GPX, "ele").item(0).getTextContent()), 1e-9);
        // Compared as text, so the time must be written exactly in this UTC form with a trailing
        // Z.
        assertEquals("2023-11-15T01:13:40Z",
                last.getElementsByTagNameNS(GPX, "time").item(0).getTextContent());
    }

    @Test
    public void aTrackOfOnePointWritesNoFile() {
        TrackMetaData track = storeTrack(4, "Stop", 50.0, 19.0);
        new GpxUtils(app).exportTrackToGPX(app, track, "stop");

        // One point is not enough to export, so no stop.gpx may exist afterwards.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "stop.gpx").exists());
    }
}
