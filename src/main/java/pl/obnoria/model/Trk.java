package pl.obnoria.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * GPX trk element: one trkseg holding the track's points.
 */
@Root(name = "trk")
public class Trk {

    @ElementList(name = "trkseg")
    private List<TrackPoint> trkseg;

    public Trk(List<TrackPoint> trkseg) {
        this.trkseg = trkseg;
    }
}
