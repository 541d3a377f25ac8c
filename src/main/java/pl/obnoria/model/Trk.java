/*
 * Wraps a track's points as the GPX trk element, with a single trkseg list.
 */
package pl.obnoria.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * GPX trk element: one trkseg holding the track's points.
 */
@Root(name = "trk")
public class Trk {

    // declared as the class it holds, so that no class attribute is written
    @ElementList(name = "trkseg")
    private ArrayList<TrackPoint> trkseg;

    public Trk(List<TrackPoint> trkseg) {
        // Copies the list, so later changes to the caller's list do not reach the XML.
        this.trkseg = new ArrayList<TrackPoint>(trkseg);
    }
}
