package pl.obnoria.trailoffroadtoolset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import pl.obnoria.config.TrailOffroadApp;
import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.model.TrackPoint;

/**
 * Shows one stored track on a map with start and finish markers and lets the user share its
 * exported GPX link.
 */
public class MapsActivity extends FragmentActivity {

    private GoogleMap mMap; // Might be null if Google Play services APK is not available.
    private List<TrackPoint> points;
    private TrackMetaData metaData = null;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setUpMapIfNeeded();

        // Obtain the shared Tracker instance.
        TrailOffroadApp application = (TrailOffroadApp) getApplication();
        tracker = application.getTracker(TrailOffroadApp.TrackerName.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    /**
     * Sets up the map if it has not already been instantiated. If the map
     * cannot be obtained, an error is shown and the activity is finished.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            } else {
                // Without a map there is nothing to show, so the user gets a toast and the
                // activity closes.
                showErrorAndGoHome();
            }
        }
    }

    private void showErrorAndGoHome()
    {
        Toast.makeText(this, R.string.map_error, Toast.LENGTH_SHORT).show();
        finish();
    }
    /**
     * Loads the track given by the "id" extra and, once the map is laid out,
     * draws it with start and finish markers and fits the camera to it.
     * <p/>
     * This should only be called once and when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        mMap.setMyLocationEnabled(true);

        // -1 is the fallback when no "id" extra was passed.
        long id = getIntent().getLongExtra("id", -1);
        metaData = TrackDao.getInstance(getApplicationContext()).getTrackMetaData(id);
        points = TrackDao.getInstance(getApplicationContext()).getTrack(id);

        // A missing id or a track with no points ends the activity, because the markers below read
        // the first and last points.
        if (id == -1 || points.size() == 0) {
            showErrorAndGoHome();
        }
        else
        {
            // The drawing is deferred until the first camera change, since bounds-based camera
            // updates need the map to have finished layout.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(final CameraPosition cameraPosition) {
                    // We unset the OnCameraChangeListener so that it doesn't invoke this code every time the
                    // camera stops moving, only once just after the map is laid out
                    
                    PolylineOptions rectOptions = new PolylineOptions();
                    LatLngBounds.Builder builder = LatLngBounds.builder();
                    for (TrackPoint tp : points) {
                        rectOptions.add(new LatLng(tp.getLat(), tp.getLon()));
                        builder.include(new LatLng(tp.getLat(), tp.getLon()));
                    }

                    mMap.addPolyline(rectOptions);

                    //mark START
                    TrackPoint tp = points.get(0);
                    // The first point gets a green "Start" marker and the last point a red "Meta"
                    // marker; for a one-point track both sit at the same place.
                    mMap.addMarker(new MarkerOptions().position(new LatLng(tp.getLat(), tp.getLon())).title("Start")
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                    //mark META
                    tp = points.get(points.size() - 1);
                    mMap.addMarker(new MarkerOptions().position(new LatLng(tp.getLat(), tp.getLon())).title("Meta")
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));


                    // Fits the camera to all track points with 48 pixels of padding on each side.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 48));

                    // Removing the listener makes the polyline and markers be added only once, not
                    // on every later pan or zoom.
                    mMap.setOnCameraChangeListener(null);



                }
            });
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_maps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        if (item.getItemId() == R.id.action_share) {
            // Sharing needs a non-empty stored URL even when a Parse id exists; otherwise an error
            // toast is shown and no event is sent.
            if (metaData == null || metaData.getUrl() == null || "".equals(metaData.getUrl())) {
                Toast.makeText(this, R.string.map_share_error, Toast.LENGTH_LONG).show();
            }
            else
            {
                // With no Parse id, the stored URL is shared as is; with one, the link is
                // gpx_host_url followed by the id.
                if (metaData.getParseId() == null || "".equals(metaData.getParseId()))
                {
                    shareExportedGpxUrl(metaData.getUrl());
                }
                else
                {
                    shareExportedGpxUrl(getString(R.string.gpx_host_url) + metaData.getParseId());
                }

                // The analytics event is sent only after a share intent has been started.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("share_exported_gps_url")
                        .setLabel("")
                        .build());
            }
        } else {
            // Any other item goes to the default handling, and its result is returned.
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }


    protected void shareExportedGpxUrl(String url)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // NEW_DOCUMENT opens the share flow as a separate document in recents, and
        // CLEAR_WHEN_TASK_RESET drops it when the task is reset.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.email_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.choose_app_to_share)));
    }
}
