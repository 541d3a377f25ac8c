/*
 * A started Android service registers itself with the system LocationManager as location,
 * GPS-status and NMEA listener in one of three quality modes. It keeps the latest fix and the GPS
 * metadata in static fields, and broadcasts each accepted location as a TrackPoint to the app's
 * own package. onCreate subscribes in SELECTED_QUALITY_MODE and registers two receivers: one
 * switches the mode or drops all listeners, the other sets the static recording flag. NMEA
 * sentences fill the altitude, geoid, fix type, satellite count and DOP fields that
 * onLocationChanged copies into each TrackPoint. All of this state is static and exposed through
 * static getters, and onDestroy removes the receivers and listeners.
 */
package pl.obnoria.gps;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;

import pl.obnoria.model.TrackPoint;

/**
 * One object implements all three listener interfaces, so the same instance can be passed to every
 * add and remove call on LocationManager.
 */
@SuppressLint("NewApi")
public class LocationService extends Service implements LocationListener,
		GpsStatus.Listener, GpsStatus.NmeaListener {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	private static final String TAG = "LocationService";

	private Location bestLocation;
	private ChangeReceiver changeReceiver;
	private RecordingCommandsReceiver recordingCommandsReceiver;

	/**
	 * Set in onCreate; ChangeReceiver passes it to LocationManager when it removes listeners.
	 */
	private LocationService ref;

	/**
	 * Assigned by each subscribe method and again during satellite-status handling; onDestroy
	 * relies on the subscribe call in onCreate having set it.
	 */
	private LocationManager lm;

	/**
	 * States held by networkState and gpsState.
	 */
	public final static int OFF = 0;
	public final static int SEARCHING = 1;
	public final static int FOUND = 2;

	/**
	 * Broadcast with the app's package set and the TrackPoint stored under LOCATION_OBJECT.
	 */
	public static final String TRAIL_LOCATION_UPDATE = "pl.trailoffroadtoolset.gps.action.LOCATION_UPDATE";
	/**
	 * Action that ChangeReceiver listens for; it reads the QUALITY_MODE and
	 * UNSUBSCRIBE_FROM_LOCATION_SERVICE extras.
	 */
	public static final String TRAIL_MODE_CHANGE = "pl.trailoffroadtoolset.gps.action.MODE_CHANGE";
	public static final String LOCATION_OBJECT = "location_object";

	/**
	 * Values switched on by subscribeToLocationUpdates; any other value subscribes nothing.
	 */
	public static final int LOW_QUALITY_MODE = 0;
	public static final int MEDIUM_QUALITY_MODE = 1;
	public static final int HIGH_QUALITY_MODE = 2;

	public static final String QUALITY_MODE = "quality_mode";

	public static final String UNSUBSCRIBE_FROM_LOCATION_SERVICE = "unsubscribeFromLocationService";

	/**
	 * Static, so a mode chosen through ChangeReceiver is still used by a later service instance;
	 * the default high mode starts in GPS-only filtering.
	 */
	public static int SELECTED_QUALITY_MODE = HIGH_QUALITY_MODE;

	// Set per quality mode by the subscribeToLocationUpdates*() methods
	private static int MIN_UPDATE_TIME = 1 * 1000;

	/**
	 * Indexed by the fix-mode field of the last $GPGSA sentence; 0, which is also the value after
	 * a failed parse, maps to the empty string.
	 */
	private static final String[] FIX = { "", "none", "2d", "3d", "dgps", "pps" };

	/**
	 * elapsedRealtime at the last non-network fix; the satellite-status handler uses it to judge
	 * freshness.
	 */
	private static long locationMillis = 0L;

	/**
	 * Fix time of the location last handled on a satellite-status event, so repeated events for
	 * the same fix skip the satellite count.
	 */
	private static long lastTimestamp = 0L;

	/**
	 * Altitude and geoid come from the last $GPGGA sentence and are 0 when a field is empty or
	 * unparsable.
	 */
	private static double altitude = 0;

	private static double geoid = 0;

	private static int fix = 0;

	/**
	 * Becomes true on the first-fix event, then is recomputed from the age of the last non-network
	 * fix.
	 */
	private static boolean isGPSFix = false;

	/**
	 * Counts satellites that GpsStatus reports as used in the fix; satellitesNmeaNum counts the
	 * satellite slots filled in the last $GPGSA.
	 */
	private static int satellitesNum = 0;

	private static int satellitesNmeaNum = 0;

	private static double pdop = 0;

	private static double hdop = 0;

	private static double vdop = 0;

	/**
	 * Cleared on each subscribe and satellite count and passed unchanged into each TrackPoint.
	 */
	private static String satellitesDesc = "";

	private static int networkState = OFF;
	private static int gpsState = OFF;

	private static boolean recording = false;

	public static boolean isRecording() {
		return recording;
	}

	public static void setRecording(boolean recording) {
		LocationService.recording = recording;
	}

	public static boolean isGpsOnly() {
		return gpsOnly;
	}

	public static void setGpsOnly(boolean gpsOnly) {
		LocationService.gpsOnly = gpsOnly;
	}

	public static long getRecordingTrackId() {
		return recordingTrackId;
	}

	public static void setRecordingTrackId(long recordingTrackId) {
		LocationService.recordingTrackId = recordingTrackId;
	}

	/**
	 * Set to true only by the high-quality subscribe; while true, onLocationChanged filters which
	 * fixes are broadcast.
	 */
	private static boolean gpsOnly = false;

	/**
	 * Copied into every TrackPoint this service broadcasts.
	 */
	private static long recordingTrackId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and runs only when started.
		return null;
	}

	@Override
	public void onCreate() {
		// ref must be set before any receiver can fire, because ChangeReceiver uses it.
		ref = this;
		subscribeToLocationUpdates();

		// rejestrujemy BroadcastReceiver do nasuchiwania intentów;

		IntentFilter filter = new IntentFilter(TRAIL_MODE_CHANGE);

		changeReceiver = new ChangeReceiver();
		registerAppReceiver(changeReceiver, filter);

		// Register a receiver for recording commands
		IntentFilter recordingCommandsFilter = new IntentFilter(
				"pl.obnoria.gps.action.RECORDING_COMMAND_CHANGE");

		recordingCommandsReceiver = new RecordingCommandsReceiver();
		registerAppReceiver(recordingCommandsReceiver, recordingCommandsFilter);
	}

	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// On Android 13 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away
		// from these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (changeReceiver != null)
			this.unregisterReceiver(changeReceiver);
		if (recordingCommandsReceiver != null)
			this.unregisterReceiver(recordingCommandsReceiver);
		lm.removeUpdates(this);
		lm.removeGpsStatusListener(this);
		lm.removeNmeaListener(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location loc) {
		if (LocationService.location != null) {

			long deltaTime = (loc.getTime() - LocationService.location.getTime()) / 1000;
			if (deltaTime > 0) {
				float distance[] = { 0, 0, 0 };
				Location
						.distanceBetween(LocationService.location.getLatitude(),
								LocationService.location.getLongitude(), loc
										.getLatitude(), loc.getLongitude(),
								distance);
			}
		}

		if (loc.getExtras() != null && loc.getExtras().keySet() != null) {
			for (@SuppressWarnings("unused")
			String key : loc.getExtras().keySet()) {

			}
		}

		// A network fix is stored only while GPS is not FOUND, so a GPS fix is not replaced by a
		// coarser one; when it is ignored, the broadcast below still goes out with the stored GPS
		// location.
		if ("network".equals(loc.getProvider())) {
			if (this.getGpsState() != LocationService.FOUND) {
				setNetworkState(LocationService.FOUND);
				setLocation(loc);
			}
		} else if ("gps".equals(loc.getProvider())) {
			// Only non-network fixes update the arrival time used for the freshness test.
			LocationService.locationMillis = SystemClock.elapsedRealtime();

			setGpsState(LocationService.FOUND);
			setLocation(loc);

		} else {
			// Any provider other than network and gps, such as one picked through Criteria, is
			// treated like GPS.
			LocationService.locationMillis = SystemClock.elapsedRealtime();

			setGpsState(LocationService.FOUND);
			setLocation(loc);
		}

		// In GPS-only mode the stored location is sent only if it came from gps or its accuracy is
		// under 20 m; for example, a non-gps fix at 12 m passes and one at 25 m is dropped.
		if (isGpsOnly()) {
			if ("gps".equals(LocationService.getLocation(this).getProvider())
					|| LocationService.getLocation(this).getAccuracy() < 20) {
				// The NMEA-derived values are whatever the latest sentences left, so they need not
				// belong to this exact fix.
				TrackPoint trackPoint = new TrackPoint(
						LocationService.getLocation(this),
						getRecordingTrackId(), altitude, geoid, FIX[fix],
						satellitesNmeaNum, satellitesDesc, LocationService
								.getLocation(this).getAltitude(), pdop, hdop,
						vdop);

				// setPackage limits delivery to receivers in this app's package.
				sendBroadcast(new Intent(TRAIL_LOCATION_UPDATE).setPackage(
						getPackageName()).putExtra(LOCATION_OBJECT, trackPoint));
			}
		} else {
			TrackPoint trackPoint = new TrackPoint(LocationService
					.getLocation(this), getRecordingTrackId(), altitude, geoid,
					FIX[fix], satellitesNmeaNum, satellitesDesc, LocationService
							.getLocation(this).getAltitude(), pdop, hdop, vdop);

			sendBroadcast(new Intent(TRAIL_LOCATION_UPDATE).setPackage(
					getPackageName()).putExtra(LOCATION_OBJECT, trackPoint));

		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		// If GPS returns after being OFF, the service resubscribes in the current mode; the state
		// is then set to SEARCHING, overriding whatever the subscribe method set.
		if ("network".equals(provider)) {
			setNetworkState(LocationService.SEARCHING);
		} else if ("gps".equals(provider)) {
			if (getGpsState() == LocationService.OFF) {
				subscribeToLocationUpdates();
			}

			setGpsState(LocationService.SEARCHING);

		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if ("network".equals(provider)) {
			setNetworkState(LocationService.OFF);

		} else if ("gps".equals(provider)) {
			// Re-registers the requests in the current mode when GPS goes away while active;
			// gpsState ends OFF in both cases.
			if (getGpsState() != LocationService.OFF) {
				subscribeToLocationUpdates();
			}
			setGpsState(LocationService.OFF);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (location != null) {

		}

	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			isGPSFix = true;
			break;
		case GpsStatus.GPS_EVENT_STARTED:
			break;
		case GpsStatus.GPS_EVENT_STOPPED:

			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

			// Without a fix the timestamp is reset, so the next status event always recounts.
			if (isGPSFix == false) {
				lastTimestamp = 0L;
			}

			if (getLocation(this) != null) {
				// Satellites are counted once per new fix time, not on every status event.
				if (lastTimestamp != getLocation(this).getTime()) {
					lastTimestamp = getLocation(this).getTime();
					// The fix counts as current if the last non-network fix is younger than two
					// update intervals: under 2000 ms in high mode, and under 60 s in low mode.
					isGPSFix = (SystemClock.elapsedRealtime() - locationMillis) < MIN_UPDATE_TIME * 2;

					satellitesNum = 0;
					satellitesDesc = "";
					int allSats = 0;

					// getGpsStatus(null) returns a new snapshot of the satellites on each call.
					lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					GpsStatus gpsStatus = lm.getGpsStatus(null);

					Iterator<GpsSatellite> satIt = gpsStatus.getSatellites()
							.iterator();
					while (satIt.hasNext()) {
						GpsSatellite sat = satIt.next();

						// Only satellites used in the fix go into satellitesNum; allSats counts
						// every reported satellite but stays local.
						if (sat.usedInFix()) {
							satellitesNum++;
						}
						allSats++;
					}
					if (isGPSFix) {

					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Low mode uses only the network provider every 30 s, marks GPS OFF and turns GPS-only
	 * filtering off; its Criteria only picks a provider whose last known fix can seed the
	 * location.
	 */
	public void subscribeToLocationUpdatesLow() {
		LocationService.MIN_UPDATE_TIME = 30 * 1000;
		lm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria critLow = new Criteria();


		critLow.setAccuracy(Criteria.ACCURACY_COARSE);
		critLow.setSpeedRequired(false);
		critLow.setAltitudeRequired(false);
		critLow.setBearingRequired(false);
		critLow.setCostAllowed(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			critLow.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
			critLow.setVerticalAccuracy(Criteria.ACCURACY_LOW);
			critLow.setSpeedAccuracy(Criteria.ACCURACY_LOW);
		}

		critLow.setPowerRequirement(Criteria.POWER_LOW);

		// With enabledOnly false, a disabled provider can be chosen, and its last known fix is
		// still used as a seed.
		String providerLocalLow = lm.getBestProvider(critLow, false);

		Location locLow = null;

		if (providerLocalLow != null) {

			locLow = lm.getLastKnownLocation(providerLocalLow);
		}

		// getLocation first tries its own default-criteria lookup, so locLow is stored only when
		// that lookup found nothing.
		if (getLocation(this) == null) {
			setLocation(locLow);
		}

		// Removing all three listeners first drops the previous mode's requests, for example the
		// GPS request left by high mode.
		try {
			lm.removeUpdates(this);
			lm.removeGpsStatusListener(this);
			lm.removeNmeaListener(this);
			LocationService.satellitesNum = 0;
			LocationService.satellitesDesc = "";

			lm.addNmeaListener(this);
			lm.addGpsStatusListener(this);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					MIN_UPDATE_TIME, 0, this);

			Log.d(TAG,
					"subscribeToLocationUpdates, provider: NETWORK_PROVIDER");

			setNetworkState(SEARCHING);
			setGpsState(OFF);

			LocationService.setGpsOnly(false);

		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
	}

	public void subscribeToLocationUpdatesMedium() {
		Log.d(TAG, "SET MEDIUM_QUALITY_MODE");

		// Medium mode asks for both network and GPS every 10 s and keeps GPS-only filtering off.
		LocationService.MIN_UPDATE_TIME = 10 * 1000;
		lm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria critMedium = new Criteria();

		critMedium.setAccuracy(Criteria.ACCURACY_FINE);
		critMedium.setSpeedRequired(false);
		critMedium.setAltitudeRequired(false);
		critMedium.setBearingRequired(false);
		critMedium.setCostAllowed(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			critMedium.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
			critMedium.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
			critMedium.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
		}

		critMedium.setPowerRequirement(Criteria.POWER_MEDIUM);

		String providerLocalMedium = lm.getBestProvider(critMedium, false);

		Location locMedium = null;

		if (providerLocalMedium != null) {

			locMedium = lm.getLastKnownLocation(providerLocalMedium);
		}

		if (getLocation(this) == null) {
			setLocation(locMedium);
		}

		try {
			lm.removeUpdates(this);
			lm.removeGpsStatusListener(this);
			lm.removeNmeaListener(this);
			LocationService.satellitesNum = 0;
			LocationService.satellitesDesc = "";

			// A device without a network provider refuses this request; GPS is asked for anyway.
			try {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						MIN_UPDATE_TIME, 0, this);

				setNetworkState(SEARCHING);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "" + e.getMessage());
			}

			// GPS_PROVIDER is named directly whenever gps is not the best enabled match, so GPS is
			// requested even if another provider fits the criteria better.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				String prvdr = lm.getBestProvider(critMedium, true);

				if ("gps".equalsIgnoreCase(prvdr)) {

					lm.requestLocationUpdates(LocationService.MIN_UPDATE_TIME,
							0, critMedium, this, null);

				} else {

					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							MIN_UPDATE_TIME, 0, this);

				}
			} else {

				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						MIN_UPDATE_TIME, 0, this);
			}

			// SEARCHING is set whether or not the GPS provider is currently enabled.
			setGpsState(SEARCHING);

			LocationService.setGpsOnly(false);

		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
	}

	public void subscribeToLocationUpdatesHigh() {

		Log.d(TAG, "SET HIGH_QUALITY_MODE");

		// High mode asks only for GPS every second, with no network request, and turns on GPS-only
		// filtering.
		LocationService.MIN_UPDATE_TIME = 1000;

		lm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria critHigh = new Criteria();
		critHigh.setAccuracy(Criteria.ACCURACY_FINE);

		critHigh.setSpeedRequired(false);
		critHigh.setAltitudeRequired(false);
		critHigh.setBearingRequired(false);
		critHigh.setCostAllowed(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			critHigh.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
			critHigh.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
			critHigh.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
		}

		critHigh.setPowerRequirement(Criteria.POWER_MEDIUM);

		String providerLocalHigh = lm.getBestProvider(critHigh, false);

		Location locHigh = null;

		if (providerLocalHigh != null) {

			locHigh = lm.getLastKnownLocation(providerLocalHigh);
		}

		if (getLocation(this) == null) {
			setLocation(locHigh);
		}

		try {
			lm.removeUpdates(this);
			lm.removeGpsStatusListener(this);
			lm.removeNmeaListener(this);
			LocationService.satellitesNum = 0;
			LocationService.satellitesDesc = "";

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				String prvdr = lm.getBestProvider(critHigh, true);

				if ("gps".equalsIgnoreCase(prvdr)) {

					lm.requestLocationUpdates(LocationService.MIN_UPDATE_TIME,
							0, critHigh, this, null);

				} else {

					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							MIN_UPDATE_TIME, 0, this);

				}
			} else {

				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						MIN_UPDATE_TIME, 0, this);
			}
			setGpsState(SEARCHING);

			LocationService.setGpsOnly(true);

		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
	}

	/**
	 * Drops the location, status and NMEA listeners but leaves the receivers and the state fields
	 * as they are; a later mode change resubscribes.
	 */
	public void unsubscribeFromLocationService() {
		if (lm != null) {
			lm.removeUpdates(this);
			lm.removeGpsStatusListener(this);
			lm.removeNmeaListener(this);
		}
	}

	/**
	 * An unknown mode value does nothing, so lm and MIN_UPDATE_TIME keep their previous values.
	 */
	public void subscribeToLocationUpdates() {
		switch (SELECTED_QUALITY_MODE) {
		case LocationService.LOW_QUALITY_MODE:
			this.subscribeToLocationUpdatesLow();
			break;
		case LocationService.MEDIUM_QUALITY_MODE:
			this.subscribeToLocationUpdatesMedium();
			break;
		case LocationService.HIGH_QUALITY_MODE:
			this.subscribeToLocationUpdatesHigh();
			break;
		}
	}

	/**
	 * Latest accepted location; it is static, so it can be read without a running service.
	 */
	private static Location location;

	/**
	 * Loads a value only while the field is null, using the last known fix of the default-criteria
	 * best provider; a null lookup leaves the field null, so the next call tries again, and a null
	 * context with nothing stored returns null.
	 */
	public static Location getLocation(Context ctx) {
		if (location == null) {
			if (ctx == null) {
				return null;
			} else {

				LocationManager tempLm = (LocationManager) ctx
						.getSystemService(Context.LOCATION_SERVICE);

				Criteria crit = new Criteria();

				String prvdr = tempLm.getBestProvider(crit, false);

				Location loc = null;

				if (prvdr != null) {
					loc = tempLm.getLastKnownLocation(prvdr);
				}

				location = loc;
			}
		}

		return location;
	}

	private static void setLocation(Location loc) {
		location = loc;
	}

	/**
	 * An unsubscribe extra of true drops all listeners; otherwise the receiver removes the
	 * location and status listeners, stores the new mode and resubscribes, and the subscribe also
	 * removes the NMEA listener.
	 */
	public class ChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean unsubscription = intent.getBooleanExtra(
					LocationService.UNSUBSCRIBE_FROM_LOCATION_SERVICE, false);

			if (unsubscription) {
				unsubscribeFromLocationService();
			} else {
				// lm is null if no subscribe has run yet.
				if (lm != null) {
					lm.removeUpdates(ref);
					lm.removeGpsStatusListener(ref);
				}

				// A missing extra selects the medium mode.
				int newQualityMode = intent.getIntExtra(
						LocationService.QUALITY_MODE, LocationService.MEDIUM_QUALITY_MODE);

				setSELECTED_QUALITY_MODE(newQualityMode);

				subscribeToLocationUpdates();
			}

		}
	}

	public static int getNetworkState() {
		return networkState;
	}

	private static void setNetworkState(int state) {
		networkState = state;
	}

	public static int getGpsState() {
		return gpsState;
	}

	private static void setGpsState(int state) {
		gpsState = state;
	}

	/**
	 * Only $GPGGA and $GPGSA sentences are parsed, and every other sentence is ignored; an empty
	 * field makes the parse throw NumberFormatException, which stores 0.
	 */
	@Override
	public void onNmeaReceived(long timestamp, String nmea) {

		if (nmea.startsWith("$GPGGA")) {

			String[] gpgga = nmea.split(",");

			try {
				// In GGA, field 9 is the altitude above mean sea level and field 11 is the geoid
				// separation.
				altitude = Double.parseDouble(gpgga[9]);
			} catch (NumberFormatException e) {
				altitude = 0;
			}
			try {
				geoid = Double.parseDouble(gpgga[11]);
			} catch (NumberFormatException e) {
				geoid = 0;
			}

		} else if (nmea.startsWith("$GPGSA")) {

			String[] gpgsa = nmea.split(",");

			try {
				// In GSA, field 2 is the fix mode: 1 is none, 2 is 2D and 3 is 3D, which match FIX
				// indices 1 to 3.
				fix = Integer.parseInt(gpgsa[2]);
			} catch (NumberFormatException e) {
				fix = 0;
			}

			satellitesNmeaNum = 0;

			// Fields 3 to 14 are the twelve satellite ID slots; for example, ",04,05,,09,,,,,,,,,"
			// gives a count of 3.
			for (int i = 3; i < 15; i++) {
				if (gpgsa[i].length() > 0) {
					satellitesNmeaNum++;
				}
			}
			try {
				// Fields 15 and 16 hold PDOP and HDOP.
				pdop = Double.parseDouble(gpgsa[15]);
			} catch (NumberFormatException e) {
				pdop = 0;
			}
			try {
				hdop = Double.parseDouble(gpgsa[16]);
			} catch (NumberFormatException e) {
				hdop = 0;
			}
			try {
				// VDOP carries the "*" checksum suffix, which is cut off before parsing, unless
				// an NMEA 4.10 system id follows it.
				vdop = Double.parseDouble(gpgsa[17].split("\\*")[0]);
			} catch (NumberFormatException e) {
				vdop = 0;
			}

		}

	}

	/**
	 * Copies the "recording" boolean extra into the static flag, and a missing extra clears it;
	 * both branches do the same thing.
	 */
	public class RecordingCommandsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isMakingRecord = intent.getBooleanExtra(
					"recording", false);

			if (isMakingRecord) {
				LocationService
						.setRecording(isMakingRecord);
			} else {
				LocationService
						.setRecording(isMakingRecord);
			}

		}
	}

	/**
	 * Returns the mode that the next subscribe or service start will use.
	 */
	public static int getSELECTED_QUALITY_MODE() {
		return SELECTED_QUALITY_MODE;
	}

	public static void setSELECTED_QUALITY_MODE(int sELECTED_QUALITY_MODE) {
		SELECTED_QUALITY_MODE = sELECTED_QUALITY_MODE;
	}

}
