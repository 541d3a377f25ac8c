/*
 * Value object for one fix. The constructor copies position, accuracy and time from an Android
 * Location and takes the altitude, fix and dilution figures as given. It is Serializable so it can
 * travel in an Intent extra, which is how RecordingServiceImplementation receives it. Only lat and
 * lon (as attributes), altitude (as ele) and gpxTime (as time) are written to GPX.
 */
package pl.obnoria.model;

import android.location.Location;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * One GPS fix of a recorded track, stored in table track_point (raw/ormlite_config) and written
 * as a GPX trkpt.
 */
@Root(name = "trkpt")
public class TrackPoint implements Serializable {

    private Long id;
    private long trackId;
    @Attribute
    private Double lat;
    @Attribute
    private Double lon;
    private float acc;
    private long time;
    @Element(name = "ele")
    private double altitude;
    private double geoid;
    private String fix;
    private int satellites;
    private String satellitesDesc;
    private double locationAltitude;
    private double pdop;
    private double hdop;
    private double vdop;
    @Element(name = "time", required = false)
    private String gpxTime;

    TrackPoint() {
        // for OrmLite
    }

    public TrackPoint(Location location, long trackId, double altitude, double geoid, String fix,
                      int satellites, String satellitesDesc, double locationAltitude,
                      double pdop, double hdop, double vdop) {
        this.lat = location.getLatitude();
        this.lon = location.getLongitude();
        this.acc = location.getAccuracy();
        this.time = location.getTime();
        this.trackId = trackId;
        // This altitude argument, not the Location's own altitude, is the value written as ele.
        this.altitude = altitude;
        this.geoid = geoid;
        this.fix = fix;
        this.satellites = satellites;
        this.satellitesDesc = satellitesDesc;
        this.locationAltitude = locationAltitude;
        this.pdop = pdop;
        this.hdop = hdop;
        this.vdop = vdop;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public float getAcc() {
        return acc;
    }

    public long getTime() {
        return time;
    }

    public void setGpxTime(String gpxTime) {
        this.gpxTime = gpxTime;
    }
}
