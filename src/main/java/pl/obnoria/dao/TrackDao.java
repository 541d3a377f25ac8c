/*
 * Reads and writes recorded tracks through ORMLite DAOs from a TrackDatabaseHelper, with
 * individual points in the track_point table and one metadata record per track. The helper lives
 * in a static field shared by every instance. Each constructor call replaces it, and getInstance
 * reopens it when it is closed, so closeDbHelper affects all callers until getInstance runs again.
 * Methods that catch SQLException log or print it and return an empty list, null, 0 or nothing, so
 * a failure looks like an absent track. Deleting a track's metadata also deletes its points.
 */
package pl.obnoria.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.obnoria.model.TrackMetaData;
import pl.obnoria.model.TrackPoint;

public class TrackDao implements ITrackDao {
    public static final String TAG = "TrackDao";
    private static final boolean DEBUG = true;
    /**
     * Lazily created by getInstance; deleteTrack loads points through this field.
     */
    private static TrackDao instance;
    /**
     * Static and shared, so constructing any TrackDao replaces the helper that every other
     * instance uses.
     */
    private static TrackDatabaseHelper dbHelper;
    private Context ctx;

    public TrackDao(Context ctx) {

        this.ctx = ctx;
        dbHelper = new TrackDatabaseHelper(this.ctx);

        if (DEBUG)
            Log.d(TAG, "TrackDao constructor");
    }

    /**
     * The first call's context stays with the singleton for its lifetime; later contexts are used
     * only to rebuild the helper after it has been closed.
     */
    public final static TrackDao getInstance(Context ctx) {

        if (null == instance) {
            instance = new TrackDao(ctx);

            if (DEBUG)
                Log.d(TAG, "TrackDao getInstance new instance");
        } else {

            if (DEBUG)
                Log.d(TAG, "TrackDao getInstance existing instance");

            if (!dbHelper.isOpen()) {
                dbHelper = new TrackDatabaseHelper(ctx);
            }
        }

        return instance;
    }

    /**
     * createOrUpdate inserts a new point or updates the stored one with the same id; a null point
     * is ignored.
     */
    public void setTrackPoint(Context ctx, TrackPoint tp) {
        if (tp != null) {
            Dao trackPointDao;
            try {
                trackPointDao = dbHelper.getTrackPointDao();
                trackPointDao.createOrUpdate(tp);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public List<TrackPoint> getTrackPoints(long trackId) {

        List<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
        Dao trackPointDao;

        try {

            trackPointDao = dbHelper.getTrackPointDao();

            // Matches on the track_id column, so the result holds every point of that track; null
            // rows are skipped and a failed query yields an empty list.
            for (TrackPoint tp : (List<TrackPoint>) trackPointDao.queryForEq("track_id", trackId)) {
                if (tp != null)
                    trackPoints.add(tp);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Track " + trackId + " points selection failure.");
        }
        return trackPoints;
    }

    public void deleteTrackMetaData(long trackId) {
        Dao trackMetaDataDao;

        try {
            // Metadata is removed first; if that throws, deleteTrack is never reached and the
            // points stay stored.
            trackMetaDataDao = dbHelper.getTrackMetaDataDao();
            trackMetaDataDao.deleteById(trackId);
            deleteTrack(trackId);
        } catch (SQLException e) {
            Log.e(TAG, "Track meta data deletion failure trackId: " + Long.toString(trackId));
        }
    }

    public TrackMetaData getTrackMetaData(Long trackId) {
        Dao trackMetaDataDao;
        TrackMetaData data = null;

        try {
            trackMetaDataDao = dbHelper.getTrackMetaDataDao();
            data = (TrackMetaData) trackMetaDataDao.queryForId(trackId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Each id is queried separately, and a failure for one id is logged and skipped, so the result
     * can be shorter than the input; ids without metadata add nothing.
     */
    public ArrayList<TrackMetaData> getAllTrackMetaDatas(ArrayList<Long> alTrackIds) {
        ArrayList<TrackMetaData> alTrackMetaDatas = new ArrayList<TrackMetaData>();
        Dao trackMetaDataDao;

        for (int i = 0; i < alTrackIds.size(); i++) {

            try {

                trackMetaDataDao = dbHelper.getTrackMetaDataDao();

                for (TrackMetaData tmd : (List<TrackMetaData>) trackMetaDataDao.queryForEq("track_id", alTrackIds.get(i))) {
                    if (tmd != null)
                        alTrackMetaDatas.add(tmd);
                }
            } catch (SQLException e) {
                Log.e(TAG, "Track " + String.valueOf(alTrackIds.get(i)) + " points selection failure.");
            }
        }

        return alTrackMetaDatas;
    }

    public void saveNewTrackMetaData(TrackMetaData trackMetaData) {
        if (trackMetaData != null) {
            Dao trackMetaDataDao;
            try {
                trackMetaDataDao = dbHelper.getTrackMetaDataDao();
                trackMetaDataDao.createOrUpdate(trackMetaData);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Long> getAllTrackIds(Context context) {
        ArrayList<Long> alTrackIds = new ArrayList<Long>();
        Dao trackPointDao;

        try {
            trackPointDao = dbHelper.getTrackPointDao();
            // Each row has one column, so Arrays.toString gives e.g. "[7]", which is stripped to
            // "7" and parsed to 7; a non-numeric value throws NumberFormatException, which is not
            // caught here.
            GenericRawResults<String[]> rawResults =
                    trackPointDao.queryRaw("select distinct track_id from track_point");
            List<String[]> results = rawResults.getResults();

            for (int i = 0; i < results.size(); i++) {
                String trackToAdd = Arrays.toString(results.get(i))
                        .replace("[", "")
                        .replace("]", "").trim();
                Log.e(TAG, "tt11 another Track id :" + trackToAdd + ":");
                long longTrackToAdd = Long.parseLong(trackToAdd);
                alTrackIds.add(longTrackToAdd);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return alTrackIds;
    }

    /**
     * Queries every point time for each given id but only logs them; the list returned is the same
     * one passed in.
     */
    public ArrayList<Long> getAllTrackTimes(Context context, ArrayList<Long> alTrackIds) {
        Dao trackPointDao;
        Log.e(TAG, "tt11 trackTimes altrackIds.size(): " + alTrackIds.size());

        try {

            for (int j = 0; j < alTrackIds.size(); j++) {
                trackPointDao = dbHelper.getTrackPointDao();

                GenericRawResults<String[]> rawResults =
                        trackPointDao.queryRaw("select time from track_point where track_id = " + String.valueOf(alTrackIds.get(j)));
                List<String[]> results = rawResults.getResults();
                for (int i = 0; i < results.size(); i++) {
                    Log.e(TAG, "tt11 trackTimes j: " + j + " time: "
                            + Arrays.toString(results.get(i)));

                }

            }


        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        return alTrackIds;
    }

    public long getLastTrackId(Context ctx) {

        long lastTrackId;
        Dao trackPointDao;
        lastTrackId = 0;

        try {

            trackPointDao = dbHelper.getTrackPointDao();

            // max over an empty table still returns one row whose value is null, so with no points
            // stored the result stays 0.
            GenericRawResults<String[]> rawResults =
                    trackPointDao.queryRaw("select max(track_id) from track_point");
            String[] resultArray = rawResults.getResults().get(0);
            if (resultArray[0] != null) {
                String highestTrack = resultArray[0];

                lastTrackId = Long.parseLong(highestTrack);
                Log.e(TAG, "tt11 highest Track id : " + Arrays.toString(resultArray));
            } else {
                Log.e(TAG, "tt11 highest Track id is null");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return lastTrackId;
    }

    public void deleteTrack(long trackId) {
        Dao trackPointDao;
        try {
            trackPointDao = dbHelper.getTrackPointDao();
            // Loads the points through the singleton and deletes them as one collection, so
            // getInstance must have run before this is called.
            trackPointDao.delete(instance.getTrackPoints(trackId));

        } catch (SQLException e) {
            Log.e(TAG, "Track " + trackId + " delete failure.");
        }
    }

    public void closeDbHelper() {
        if (DEBUG)
            Log.d(TAG, "TrackDao closeDbHelper()");

        dbHelper.close();
    }

    /**
     * Both interface methods delegate to the point methods, and writes use the constructor's
     * context.
     */
    @Override
    public List<TrackPoint> getTrack(long trackId) {

        return getTrackPoints(trackId);
    }

    @Override
    public void setTrack(TrackPoint track) {

        setTrackPoint(ctx, track);
    }
}
