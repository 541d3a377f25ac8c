/*
 * Opens the SQLite database that holds track points and track metadata through ORMLite. It creates
 * both tables on first use and rebuilds them on any version change. DAOs for each entity are built
 * lazily on first request and then reused from cached fields.
 */
package pl.obnoria.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import pl.obnoria.model.TrackMetaData;
import pl.obnoria.model.TrackPoint;
import pl.obnoria.trailoffroadtoolset.R;

public class TrackDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "trackgpsrecorder.db";
    /**
     * Raising this value makes onUpgrade run, which discards every stored track.
     */
    private static final int DATABASE_VERSION = 3;
    private Dao<TrackPoint, Long> trackPointDao = null;
    private RuntimeExceptionDao<TrackPoint, Long> trackPointRuntimeDao = null;

    private Dao<TrackMetaData, Long> trackMetaDataDao = null;
    private RuntimeExceptionDao<TrackMetaData, Long> trackMetaDataRuntimeDao = null;

    public TrackDatabaseHelper(Context context) {
        // Table configuration is loaded from the raw ormlite_config resource.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(TrackDatabaseHelper.class.getName(), "onCreate");
            // The points table is created before the metadata table; any failure is rethrown
            // unchecked, so opening the database fails rather than going on without tables.
            TableUtils.createTable(connectionSource, TrackPoint.class);
            TableUtils.createTable(connectionSource, TrackMetaData.class);
        } catch (SQLException e) {
            Log.e(TrackDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        try {
            Log.i(TrackDatabaseHelper.class.getName(), "onUpgrade");
            // Both tables are dropped with errors ignored, so a missing table does not stop the
            // rebuild; all data is lost, e.g. moving from version 2 to 3 empties every track.
            TableUtils.dropTable(connectionSource, TrackPoint.class, true);
            TableUtils.dropTable(connectionSource, TrackMetaData.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(TrackDatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Created once and cached; getDao can throw SQLException, which the TrackDao callers catch.
     */
    public Dao<TrackMetaData, Long> getTrackMetaDataDao() throws SQLException {
        if (trackMetaDataDao == null) {
            trackMetaDataDao = getDao(TrackMetaData.class);
        }
        return trackMetaDataDao;
    }

    /**
     * Same lazy caching, but this DAO reports failures as unchecked exceptions.
     */
    public RuntimeExceptionDao<TrackMetaData, Long> getTrackMetaDataRuntimeDao() {
        if (trackMetaDataRuntimeDao == null) {
            trackMetaDataRuntimeDao = getRuntimeExceptionDao(TrackMetaData.class);
        }
        return trackMetaDataRuntimeDao;
    }

    public Dao<TrackPoint, Long> getTrackPointDao() throws SQLException {
        if (trackPointDao == null) {
            trackPointDao = getDao(TrackPoint.class);
        }
        return trackPointDao;
    }

    public RuntimeExceptionDao<TrackPoint, Long> getTrackPointRuntimeDao() {
        if (trackPointRuntimeDao == null) {
            trackPointRuntimeDao = getRuntimeExceptionDao(TrackPoint.class);
        }
        return trackPointRuntimeDao;
    }

    /**
     * Only the runtime DAO caches are cleared after closing; the checked DAO fields keep their
     * instances.
     */
    @Override
    public void close() {
        super.close();
        trackPointRuntimeDao = null;
        trackMetaDataRuntimeDao = null;
    }
}
