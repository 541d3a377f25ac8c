/*
 * Exports a recorded track to a GPX file on external storage and uploads it to Parse.
 * exportTrackToGPX loads the track's points from TrackDao, stamps each with a UTC time string,
 * wraps them in Trk and Gpx models and serializes them with Simple XML to the storage root as the
 * given base name plus ".gpx". createTrailOffRoadFileName and checkIfAlreadyExported build and
 * check that same name and path. AsyncGpxExport runs the export off the UI thread, then reads the
 * file back, uploads it as a ParseFile and saves a Track ParseObject, persisting the TrackMetaData
 * and broadcasting list reloads along the way.
 */
package pl.obnoria.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.Gpx;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.model.TrackPoint;
import pl.obnoria.model.Trk;
import pl.obnoria.trailoffroadtoolset.R;

public class GpxUtils {

    public static final String GENERATED_GPX_NOTIFICATION = "pl.obnoria.trailoffroadtoolset.generated_gpx";
    public static final String TRACK_ID = "track_id";

    /**
     * Used for resources and for posting toasts; toasts appear only when this context is an
     * Activity.
     */
    private Context context;

    public GpxUtils(Context _context) {
        this.context = _context;
        // Parse is initialized here, so every instance is ready before any ParseFile or
        // ParseObject is saved.
        Parse.initialize(this.context, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
    }

    /**
     * With an app name "A B", track id 7 and start time 1000 ms, the result is
     * "AB_id_7_time_1000"; no extension is added, since the export, lookup and read methods append
     * ".gpx".
     */
    public String createTrailOffRoadFileName(TrackMetaData _trackMetaData) {
        String fileName = context.getResources().getString(R.string.app_name)
                .replaceAll(" ", "")
                .trim();
        fileName+="_id_"+ Long.toString(_trackMetaData.getTrackId());
        fileName+="_time_"+Long.toString(_trackMetaData.getStartTrackTime());
        return fileName;
    }

    public boolean checkIfAlreadyExported(String _fileName) {
        boolean gpxExist=false;
        // Looks only at the root of external storage, the same path exportTrackToGPX writes to.
        File resultFile = new File(Environment.getExternalStorageDirectory()
                +File.separator+_fileName+".gpx");
        gpxExist=resultFile.exists();
        return gpxExist;
    }

    /**
     * Returns whether the file was written.
     */
    public boolean exportTrackToGPX(Context context,
                                 TrackMetaData track,
                                 String _fileName) {
        // The context parameter serves the DAO and the error string, while the toast goes through
        // the instance field's context.
        long _trackId=track.getTrackId();
        List<TrackPoint> tps=TrackDao.getInstance(context)
                .getTrackPoints(_trackId);
        // At least two points are required; with zero or one point a failure toast is shown and
        // false is returned without creating a file.
        if(!tps.isEmpty()&&tps.size()>1){
            // Each point's epoch-millisecond time and the track start time are rendered as UTC
            // text with this one pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            for (TrackPoint tp:tps) {
                // Epoch milliseconds become UTC text, e.g. time 0 gives "1970-01-01T00:00:00Z".
                tp.setGpxTime(dateFormat.format(new Date(tp.getTime())));
            }
            Trk trk=new Trk(tps);

            // String concatenation turns a null track name or URL into the text "null".
            Gpx gpx=new Gpx("Trail Offroad",
                    "1.1",
                    trk,
                    ""+track.getTrackName(),
                    "TrailOffroad https://play.google.com/store/apps/details?id=pl.obnoria.trailoffroadtoolset",
                    ""+track.getUrl(),
                    dateFormat.format(new Date(track.getStartTrackTime())));

            Serializer serializer = new Persister();
            File resultFile = new File(Environment.getExternalStorageDirectory()
                    +File.separator+_fileName+".gpx");
            // Write errors are printed and reported as false.
            try {
                serializer.write(gpx, resultFile);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showToastFromBackground(context.getResources().getString(R.string.track_export_fail));
        }
        return false;
    }

    /**
     * Posts the toast to the UI thread, so it may be called from a background thread; with a
     * non-Activity context nothing is shown.
     */
    public void showToastFromBackground(final String message) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns at once; the work continues in AsyncGpxExport and its Parse callbacks.
     */
    public void exportGpxAsync(Context context, TrackMetaData _trk,
                               String _fileName, ArrayAdapter<TrackMetaData> _recordingsAdapter) {
        AsyncGpxExport mExport=new AsyncGpxExport(_trk,
                context,
                _fileName,
                _recordingsAdapter);
        mExport.execute();
    }

    /**
     * Steps run in this order: mark the track exporting, write the file in the background, upload
     * the file, then save a Track object that references it. The exporting flag is cleared when no
     * file was written or read back, after either upload step fails, or after the object save
     * finishes.
     */
    public class AsyncGpxExport
            extends AsyncTask<String,String,String> {

        private static final String TAG = "AsyncGpxExport";

        Context context;
        long trackId;
        String fileName;
        ArrayAdapter<TrackMetaData> recordingsAdapter;
        TrackMetaData trk;

        public AsyncGpxExport(TrackMetaData _trk,
                              Context _context,
                              String _fileName,
                              ArrayAdapter<TrackMetaData> _recordingsAdapter) {
            this.trackId=_trk.getTrackId();
            this.context=_context;
            this.trk=_trk;
            this.fileName=_fileName;
            this.recordingsAdapter=_recordingsAdapter;
        }

        /**
         * Runs on the UI thread before doInBackground: persists the exporting flag and broadcasts
         * a request for listeners to reload the track list.
         */
        @Override
        protected void onPreExecute() {
            trk.setExporting(true);
            TrackDao.getInstance(context)
                    .saveNewTrackMetaData(trk);
            context
                    .sendBroadcast(new Intent("pl.obnoria.gps.action.RECORDING_MODE_CHANGE")
                            .putExtra("pl.obnoria.gps.action.RELOAD_TRACK_LIST", true));
        }

        /**
         * Runs on a worker thread; a failure toast inside exportTrackToGPX is posted back to the
         * UI thread.
         */
        @Override
        protected String doInBackground(String... params) {
            // The file name, or null when no file was written
            return exportTrackToGPX(context,trk,fileName) ? fileName : null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Saves and broadcasts again after the background step; the exporting flag is still
            // true here and is cleared only on the branches below.
            TrackDao.getInstance(context)
                    .saveNewTrackMetaData(trk);
            context
                    .sendBroadcast(new Intent("pl.obnoria.gps.action.RECORDING_MODE_CHANGE")
                            .putExtra("pl.obnoria.gps.action.RELOAD_TRACK_LIST", true));
            // Upload the GPX file first, then save a Track object referencing it
            Log.d(TAG, "Parse starting sync");
            // The written file is read back from disk to get the bytes for the ParseFile; a null
            // result skips the read.
            byte[] data = result == null ? null : readFile(fileName);
            // Without a whole file nothing is uploaded, as after a failed upload.
            if (data == null) {
                trk.setExporting(false);
                TrackDao.getInstance(context)
                        .saveNewTrackMetaData(trk);
                return;
            }
            // The uploaded file keeps the local name, base name plus ".gpx".
            final ParseFile file = new ParseFile(fileName+".gpx", data);
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.e(TAG, "Parse file sync ERROR " + e);
                        // On upload failure the flag is cleared and saved; no URL is set and no
                        // Track object is created.
                        trk.setExporting(false);
                        TrackDao.getInstance(context)
                                .saveNewTrackMetaData(trk);
                    } else {
                        Log.d(TAG, "Parse file sync DONE "+file.getUrl());
                        // The URL is saved locally before the object save, so it is kept even if
                        // the Track save then fails.
                        trk.setUrl(file.getUrl());
                        TrackDao.getInstance(context)
                                .saveNewTrackMetaData(trk);
                        Log.d(TAG, "Parse starting object sync ");
                        final ParseObject pTrack=new ParseObject("Track");
                        // The empty-string prefix stores "null" rather than a null value if no id
                        // is available.
                        pTrack.put("deviceId", ""+DeviceUtil.getDeviceId(context));
                        pTrack.put("deviceName", ""+DeviceUtil.getDeviceName());
                        pTrack.put("trackId", trk.getTrackId());
                        pTrack.put("trackName", trk.getTrackName());
                        pTrack.put("startTrackTime", trk.getStartTrackTime());
                        pTrack.put("endTrackTime", trk.getEndTrackTime());
                        pTrack.put("distancePassed", trk.getDistancePassed());
                        pTrack.put("distanceTimeTaken", trk.getDistanceTimeTaken());
                        // Links the uploaded file to the object, so the Track record refers to the
                        // stored GPX.
                        pTrack.put("gpx", file);
                        pTrack.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Cleared on both outcomes of the object save, and each branch
                                // persists it.
                                trk.setExporting(false);
                                if (e != null) {
                                    Log.e(TAG, "Parse object sync ERROR " + e);
                                    TrackDao.getInstance(context)
                                            .saveNewTrackMetaData(trk);
                                } else {
                                    Log.d(TAG, "Parse object sync DONE");
                                    // The object id exists only after a successful save, so it is
                                    // recorded here along with the URL already set.
                                    trk.setParseId(pTrack.getObjectId());
                                    TrackDao.getInstance(context)
                                            .saveNewTrackMetaData(trk);
                                    showToastFromBackground(context.getResources()
                                            .getString(R.string.track_export_success));
                                    showNotification(context,trk.getTrackId());
                                }
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Broadcasts the track id under TRACK_ID with the GENERATED_GPX_NOTIFICATION action once an
     * export and both uploads have succeeded.
     */
    private void showNotification(Context context,long trackId) {
        context.sendBroadcast(new Intent(GENERATED_GPX_NOTIFICATION)
                .putExtra(TRACK_ID,trackId)
        );
    }

    /**
     * Rejoins lines with '\n', so every line, including the last, ends with '\n'. Returns null
     * when the file cannot be read whole.
     */
    private byte[] readFile(String fileName) {
        File file = new File(Environment.getExternalStorageDirectory()
                +File.separator+fileName+".gpx");
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                String line;
                // readLine strips line terminators, so "\r\n" endings come back as "\n" and the
                // bytes may differ from the file on disk.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            } finally {
                // Closes the reader even when a read throws; the IOException is then caught below.
                br.close();
            }
        }
        catch (IOException e) {
            // Missing or unreadable files give null, which makes the caller skip the upload and
            // clear the exporting flag.
            return null;
        }
        // Encoded with the platform default charset, the same one FileReader used to decode the
        // file.
        return text.toString().getBytes();
    }
}
