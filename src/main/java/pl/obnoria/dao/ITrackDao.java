/*
 * Declares reading every point of one track by id and storing a single point.
 */
package pl.obnoria.dao;

import java.util.List;

import pl.obnoria.model.TrackPoint;

public interface ITrackDao {
    public List<TrackPoint> getTrack(long trackId);

    public void setTrack(TrackPoint track);
}
