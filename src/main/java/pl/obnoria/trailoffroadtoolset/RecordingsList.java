/*
 * Shows the user's finished GPS recordings in a list, with a close button and a back action that
 * both return to the TrailOffRoad screen. While building the list it starts a background GPX
 * export for each track that has no exported file or no URL. Tapping a row opens a dialog that
 * gets the track, the shared adapter and the analytics tracker. While the screen is resumed, a
 * broadcast receiver asks the adapter to redraw on a reload request. In-app billing is also set
 * up: on success the owned SKUs are queried, and owning the full-version SKU stores the
 * full-version flag in preferences.
 */
package pl.obnoria.trailoffroadtoolset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.obnoria.adapter.RecordingsAdapter;
import pl.obnoria.config.TrailOffroadApp;
import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.trailoffroadtoolset.util.FontUtils;
import pl.obnoria.trailoffroadtoolset.util.IabHelper;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;
import pl.obnoria.util.GpxUtils;
import pl.obnoria.util.StringUtil;

public class RecordingsList extends Activity {

	private static final String TAG = "RecordingsList";

	private ListView lvRecordings;
	private RecordingsAdapter recordigsAdapter;
	private TextView tvEmpty;
	private ChangeReceiver changeReceiver;
	private Tracker tracker;
	private ImageView btnClose;

	public boolean fullVersion = true;
	public float freeVersionRecordingLimit = 0.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordings_list);

		tracker = ((TrailOffroadApp) getApplication())
				.getTracker(TrailOffroadApp.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

		lvRecordings = (ListView) findViewById(R.id.lv_recordings);
		tvEmpty = (TextView) findViewById(R.id.empty_list);
		btnClose = (ImageView) findViewById(R.id.icon_close);

		TrackDao.getInstance(getApplicationContext()).getLastTrackId(
				getApplicationContext());
		ArrayList<Long> alTrackIds = TrackDao.getInstance(
				getApplicationContext()).getAllTrackIds(getApplicationContext());
		ArrayList<TrackMetaData> tracksList = TrackDao.getInstance(getApplicationContext())
				.getAllTrackMetaDatas(alTrackIds);

		GpxUtils gpxUtils = new GpxUtils(getApplicationContext());

		// An explicit Iterator is used so that it.remove() can drop entries during the loop
		// without a ConcurrentModificationException.
		Iterator<TrackMetaData> it = tracksList.iterator();
		while (it.hasNext()) {
			TrackMetaData trackMetaData = it.next();
			// An end time of 0 marks a recording that has not finished.
			if (trackMetaData.getEndTrackTime() == 0) {
				// unfinished tracks are not listed
				it.remove();
			} else {
				String fileName = gpxUtils
						.createTrailOffRoadFileName(trackMetaData);
				// A finished track is exported again when its file is missing or its URL is empty.
				// For example, a track whose file exists but whose URL is empty is still exported.
				// The isExporting check keeps a second export from starting while one is running,
				// and no completion callback is passed.
				if (!gpxUtils.checkIfAlreadyExported(fileName)
						|| StringUtil.isNullOrEmpty(trackMetaData.getUrl())) {
					if (!trackMetaData.isExporting()) {
						gpxUtils.exportGpxAsync(getApplicationContext(),
								trackMetaData, fileName, null);
					}
				}
			}
		}

		recordigsAdapter = new RecordingsAdapter(this,
				R.layout.recordings_adapter, tracksList);
		lvRecordings.setAdapter(recordigsAdapter);
		// The empty-list message is chosen only once here. Later reload broadcasts do not show or
		// hide it again.
		if (recordigsAdapter.getCount() > 0) {
			tvEmpty.setVisibility(View.GONE);
		} else {
			tvEmpty.setVisibility(View.VISIBLE);
		}

		lvRecordings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The track comes from the row view's tag under recordings_adapter_parent, not
				// from position, so RecordingsAdapter must set that tag on every row.
				TrackMetaData trk = (TrackMetaData) view
						.getTag(R.id.recordings_adapter_parent);

				RecordingsListClickDialog dialog = new RecordingsListClickDialog(
						RecordingsList.this, trk, recordigsAdapter, tracker);
				dialog.show();
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Roboto is applied by walking the whole decor view, and only below API 14.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
			FontUtils.setRobotoFont(this, decorView);
		}

		String jumpingCats = "";
		int one = TrailOffRoad.doesNotSimplyWalk();
		int two = TrailOffRoad.intoMordor();

		if (one > two) {
			TrailOffRoad.stringTransform(jumpingCats, one - two);

		} else {
			if (two - one > 3000) {
				two = 32998;
			}
			TrailOffRoad.stringTransform(jumpingCats, two - one);
		}

		// This listener only ever sets the full-version flag to true. A failed or other purchase
		// leaves the stored value unchanged.
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(boolean bought, String sku) {
				if (bought && SKU_FULL_VERSION.equals(sku)) {
					PreferencesUtil.setFullVersion(RecordingsList.this, true);
				}
			}
		};
		// The inventory result is passed through the purchase listener, so owning the full-version
		// SKU has the same effect as buying it.
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(List<String> ownedSkus) {
				mPurchaseFinishedListener.onIabPurchaseFinished(ownedSkus.contains(SKU_FULL_VERSION), SKU_FULL_VERSION);
			}
		};
		mIabHelper = new IabHelper(this);
		// Both listeners are assigned above this call because the setup callback uses
		// mGotInventoryListener as soon as setup succeeds.
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(boolean success) {
				isIabSetup = success;
				if (success) {
					mIabHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Get an analytics instance from the context:
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new receiver is registered on each resume and unregistered in onPause, so broadcasts
		// are handled only while the screen is in the foreground.
		IntentFilter changeFilter = new IntentFilter(
				"pl.obnoria.gps.action.RECORDING_MODE_CHANGE");
		changeReceiver = new ChangeReceiver();
		registerReceiver(changeReceiver, changeFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(changeReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back always opens TrailOffRoad with a slide animation and then finishes this screen,
		// rather than relying only on the back stack.
		Intent intent = new Intent(this, TrailOffRoad.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_from_bottom,
				R.anim.slide_from_up);
		finish();
		super.onBackPressed();
	}

	public class ChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The adapter only redraws from the list it already holds. The DAO is not queried
			// again, so a newly finished track does not appear until the screen is recreated.
			boolean reload = intent.getBooleanExtra(
					"pl.obnoria.gps.action.RELOAD_TRACK_LIST", false);
			if (reload) {
				recordigsAdapter.notifyDataSetChanged();
			}
		}
	}

	public IabHelper mIabHelper;
	/**
	 * The same SKU string is matched in both the purchase listener and the inventory listener.
	 */
	protected String SKU_FULL_VERSION = "pl.obnoria.trailoffroadtoolset.full_version";
	protected String uniqueUserPayload = "";
	/**
	 * Holds whether billing setup succeeded, as reported by the setup callback.
	 */
	protected boolean isIabSetup = false;

	// Callback for when a purchase is finished
	protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

	// Receives the inventory query results
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from dispose is ignored so that destroying the screen cannot fail, and the
		// helper reference is cleared afterwards.
		try {
			if (mIabHelper != null)
				mIabHelper.dispose();
			mIabHelper = null;
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
