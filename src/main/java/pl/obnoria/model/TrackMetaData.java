/*
 * Plain bean for one track's summary: the track id, the name, start and end times in milliseconds,
 * the distance and the export fields. Duration is not stored; it is derived from the two
 * timestamps each time it is read. formatIntoHHMMSS turns a second count into clock text.
 */
package pl.obnoria.model;

import java.util.Locale;

/**
 * A recorded track's name, times, distance and export state, stored in table track_meta_data
 * keyed by its track id (raw/ormlite_config).
 */
public class TrackMetaData {

    private long trackId;
    private String trackName;
    private long startTrackTime;
    private long endTrackTime;
    private float distancePassed;
    private String url;
    private String parseId;
    private boolean exporting;

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public long getStartTrackTime() {
        return startTrackTime;
    }

    public void setStartTrackTime(long startTrackTime) {
        this.startTrackTime = startTrackTime;
    }

    public long getEndTrackTime() {
        return endTrackTime;
    }

    public void setEndTrackTime(long endTrackTime) {
        this.endTrackTime = endTrackTime;
    }

    /**
     * Metres.
     */
    public float getDistancePassed() {
        return distancePassed;
    }

    public void setDistancePassed(float distancePassed) {
        this.distancePassed = distancePassed;
    }

    public long getDistanceTimeTaken() {
        // Recomputed on every call, so it follows later changes to either timestamp.
        return calculateAndGetDistanceTimeTaken();
    }

    /**
     * Seconds from start to end.
     */
    public long calculateAndGetDistanceTimeTaken() {
        // Integer division truncates: 3,725,999 ms give 3725 s. An end time still at 0 after a
        // positive start gives a negative result.
        return (endTrackTime - startTrackTime) / 1000;
    }

    /**
     * Example: 3725 seconds give "01:02:05".
     */
    public String formatIntoHHMMSS(long seconds) {
        // Uses only its argument, not the track's fields. Hours are not capped, so 90000 seconds
        // give "25:00:00". Locale.US keeps Latin digits whatever the device language.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60,
                seconds % 60);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParseId() {
        return parseId;
    }

    public void setParseId(String parseId) {
        this.parseId = parseId;
    }

    public boolean isExporting() {
        return exporting;
    }

    public void setExporting(boolean exporting) {
        this.exporting = exporting;
    }
}
