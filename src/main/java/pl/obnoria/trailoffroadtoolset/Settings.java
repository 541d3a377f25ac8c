/*
 * Settings screen for the roll and pitch warning and alarm thresholds, three check-box options and
 * the full-version purchase. onResume loads every seek bar and check box from PreferencesUtil and
 * onPause writes them back, so edits are stored only when the activity pauses. The four seek-bar
 * listeners keep each warning at or below its matching alarm by moving the partner bar. In-app
 * billing starts asynchronously in onCreate. Until setup succeeds, isIabSetup stays false and both
 * purchase entry points do nothing. Once setup succeeds, an inventory query reuses the purchase
 * listener to hide the unlock row for owners.
 */
package pl.obnoria.trailoffroadtoolset;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import pl.obnoria.config.TrailOffroadApp;
import pl.obnoria.trailoffroadtoolset.util.FontUtils;
import pl.obnoria.trailoffroadtoolset.util.FreeVersionDialogs;
import pl.obnoria.trailoffroadtoolset.util.IabHelper;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;
import pl.obnoria.trailoffroadtoolset.util.RateHelper;

public class Settings extends Activity{
	private final static String TAG = Settings.class.getSimpleName();
	private TextView roll_warning_text_view;
	private TextView roll_alarm_text_view;
	private TextView pitch_warning_text_view;
	private TextView pitch_alarm_text_view;
	
	private SeekBar roll_warning_seek_bar;
	private SeekBar roll_alarm_seek_bar;
	private SeekBar pitch_warning_seek_bar;
	private SeekBar pitch_alarm_seek_bar;
	
	private ImageView help;
	private ImageView btnClose;
	private ImageView btnLogoTrail;
	
	private RelativeLayout rlUnlockFullVersion;	
	private RelativeLayout rlRate;
		
	private CheckBox lock_screen_check_box;
	private CheckBox night_mode_check_box;
	private CheckBox auto_save_check_box;
	
	public boolean fullVersion = false;
	public float freeVersionRecordingLimit = 0f;
	
	private static final int ROLL_MIN=10;
	/**
	 * Upper limit for the roll bars; the warning bar's maximum is this value and the alarm bar's
	 * maximum is one more.
	 */
	private static final int ROLL_MAX=70;
	private static final int PITCH_MIN=10;
	private static final int PITCH_MAX=70;
	
	private Tracker tracker;
	
	/********************************************
	 * In-app-purchase 
	 * 
	 * 
	 */
	
	private IabHelper mIabHelper;
    /**
     * Product id sent to launchPurchaseFlow and compared against in both the purchase and
     * inventory listeners.
     */
    protected String SKU_FULL_VERSION = "pl.obnoria.trailoffroadtoolset.full_version";
    /**
     * Developer payload for purchases; onCreate replaces it with the device's ANDROID_ID before
     * any click handler can launch a purchase.
     */
    protected String uniqueUserPayload = "";
    /**
     * Written only from the billing setup callback; both purchase launches are skipped while it is
     * false.
     */
    protected boolean isIabSetup = false;
    
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	
	/**
	 * Assigned near the end of onCreate; the click handlers read this field at click time, so they
	 * get the assigned listener rather than the initial null.
	 */
	protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;

	
	
	/********************************************
	 * Create settings screen
	 * 
	 * 
	 */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
			// Get tracker.
		TrailOffroadApp application = (TrailOffroadApp) getApplication();
		tracker = application.getTracker(TrailOffroadApp.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
			
		roll_warning_text_view = (TextView) findViewById(R.id.roll_warning_text_view);
		roll_alarm_text_view = (TextView) findViewById(R.id.roll_alarm_text_view);
		pitch_warning_text_view = (TextView) findViewById(R.id.pitch_warning_text_view);
		pitch_alarm_text_view = (TextView) findViewById(R.id.pitch_alarm_text_view);
		roll_warning_seek_bar = (SeekBar) findViewById(R.id.roll_warning_seek_bar);
		roll_alarm_seek_bar = (SeekBar) findViewById(R.id.roll_alarm_seek_bar);
		pitch_warning_seek_bar = (SeekBar) findViewById(R.id.pitch_warning_seek_bar);
		pitch_alarm_seek_bar = (SeekBar) findViewById(R.id.pitch_alarm_seek_bar);
		rlUnlockFullVersion = (RelativeLayout) findViewById(R.id.unlock_full_version);	
		rlRate = (RelativeLayout) findViewById(R.id.rate_if_like);
		lock_screen_check_box = (CheckBox) findViewById(R.id.lock_screen_check_box);
		night_mode_check_box = (CheckBox) findViewById(R.id.night_mode_check_box);
		auto_save_check_box = (CheckBox) findViewById(R.id.auto_save_check_box);
		
		help = (ImageView) findViewById(R.id.icon_tutorial);
		btnClose = (ImageView) findViewById(R.id.icon_close);
		btnLogoTrail = (ImageView) findViewById(R.id.settings_logotrail);
		
		
		
		// Alarm bars get one more step of range than warning bars, so with the warning at its top
		// value of 70 the alarm can still go to 71.
		roll_warning_seek_bar.setMax(ROLL_MAX);		
		roll_alarm_seek_bar.setMax(ROLL_MAX + 1);
		pitch_warning_seek_bar.setMax(PITCH_MAX);
		pitch_alarm_seek_bar.setMax(PITCH_MAX + 1);
		
		night_mode_check_box.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Night mode is allowed only in the full version. For free users the tick is
				// undone at once and an upsell dialog is shown, so the click never leaves the box
				// ticked and onPause stores false.
				if (PreferencesUtil.getFullVersion(Settings.this)) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
	   						.setAction("night_mode").setLabel("full_version_true").build());
				} else {
					night_mode_check_box.setChecked(false);
					FreeVersionDialogs.onNightModeClickDialog(Settings.this, new FreeVersionDialogs.IFreeVersionDialogsListener() {
						
						public void onPositive() {
							  if (isIabSetup) { // billing
				                    try {
				                        // Request code 10001 is shared with the unlock row; the
				                        // result returns through onActivityResult to
				                        // mIabHelper.handleActivityResult, and any exception is
				                        // only printed.
				                        mIabHelper.launchPurchaseFlow(Settings.this, SKU_FULL_VERSION,
				                                             10001, mPurchaseFinishedListener, uniqueUserPayload);
				                        tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
				        						.setAction("night_mode").setLabel("get_full_version").build());
				                    } catch (Exception e) {
				                        e.printStackTrace();
				                    }
				                }
						}

						public void onNeutral() {
						}

						public void onCancel() {

						}
					});
				}
			}
		});
		
		roll_warning_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            	// Keeps warning <= alarm. For example, with the alarm at 30, dragging the warning
            	// to 40 pushes the alarm to 40; the alarm listener then tests 40 < 40, which is
            	// false, so the two listeners do not bounce. setProgress from onResume also runs
            	// this path.
            	if (progress > roll_alarm_seek_bar.getProgress())
            		roll_alarm_seek_bar.setProgress(roll_warning_seek_bar.getProgress());
            	roll_warning_text_view.setText(getString(R.string.s_warning)+" "  + progress + "");
            	}
        });
		roll_alarm_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            	// Mirror rule: lowering the alarm below the warning drags the warning down to the
            	// same value.
            	if (progress < roll_warning_seek_bar.getProgress())
            		roll_warning_seek_bar.setProgress(roll_alarm_seek_bar.getProgress());
            	roll_alarm_text_view.setText(getString(R.string.s_alarm)+" " + progress + "");
            	}
        });
		pitch_warning_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            	// Same warning <= alarm rule as the roll pair, applied to pitch.
            	if (progress > pitch_alarm_seek_bar.getProgress())
            		pitch_alarm_seek_bar.setProgress(pitch_warning_seek_bar.getProgress());
            	pitch_warning_text_view.setText(getString(R.string.s_warning)+" " + progress + "");
            	}
        });
		pitch_alarm_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            	// Lowering the pitch alarm below the pitch warning pulls the warning down with it.
            	if (progress < pitch_warning_seek_bar.getProgress())
            		pitch_warning_seek_bar.setProgress(pitch_alarm_seek_bar.getProgress());
            	pitch_alarm_text_view.setText(getString(R.string.s_alarm)+" " + progress + "");
            	}
        });
		
		
		// Splash writes this flag on each of its resumes, true only when the display rotation was
		// 0 then; otherwise the lock-screen option is removed from the layout.
		if(PreferencesUtil.getHardwareRotationOk(this)){
			lock_screen_check_box.setVisibility(View.VISIBLE);
		} else {
			lock_screen_check_box.setVisibility(View.GONE);
		}
		
		help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.this, Info.class);
				startActivity(intent);
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Before Android 4.0 the Roboto font is applied in code through FontUtils, starting from
		// the window's decor view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Set Font programmatically
             ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
             FontUtils.setRobotoFont(this, decorView);
		}
        
        rlUnlockFullVersion.setOnClickListener(new View.OnClickListener() {
			
			@Override		
			public void onClick(View v) {

				// Same purchase launch as the night-mode dialog, with a different analytics
				// action; nothing happens until billing setup has succeeded.
				if (isIabSetup) { // billing
	                    try {
	                        mIabHelper.launchPurchaseFlow(Settings.this, SKU_FULL_VERSION,
	                                             10001, mPurchaseFinishedListener, uniqueUserPayload);
	                        
	                        tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
	        						.setAction("settings_activity").setLabel("get_full_version").build());
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
			}
		});
		
		rlRate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RateHelper.takeUserToPlayStore(Settings.this, tracker);
			}
		});
		// Trial value computation; the results are not used here
				{
				String depth = "";
					int zepth = TrailOffRoad.doesNotSimplyWalk();
					int kepth = TrailOffRoad.intoMordor();
					if (zepth > kepth) {
					TrailOffRoad.stringTransform(depth, zepth - kepth);
					} else {
						if (kepth - zepth > 3000)
							kepth = 32998;
						TrailOffRoad.stringTransform(depth, kepth - zepth); 
					}
				}
		// ANDROID_ID becomes the purchase payload; it is set here, before any click handler can
		// run.
		uniqueUserPayload = android.provider.Settings.Secure.getString(
				getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		btnLogoTrail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.offroad-maker.example"));
				startActivity(browserIntent);
				
			}
		});

		// Stores the full-version flag and hides the unlock row only for a successful purchase of
		// SKU_FULL_VERSION; a false result changes nothing, so a previously stored flag is not
		// cleared here.
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(boolean bought, String sku) {
				if (bought && SKU_FULL_VERSION.equals(sku)) {
					PreferencesUtil.setFullVersion(Settings.this, true);
					rlUnlockFullVersion.setVisibility(View.GONE);
				}
			}
		};
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(List<String> ownedSkus) {
				// Owning the SKU is handled exactly like a fresh purchase; not owning it passes
				// false, which the purchase listener ignores.
				mPurchaseFinishedListener.onIabPurchaseFinished(ownedSkus.contains(SKU_FULL_VERSION), SKU_FULL_VERSION);
			}
		};
		mIabHelper = new IabHelper(this);
		// The setup result arrives asynchronously, and the inventory query is started only after a
		// successful setup.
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
		// Paired with reportActivityStop in onStop so analytics sees when this screen is visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	


	@Override
	protected void onResume() {
		super.onResume();
		
		// This only hides the unlock row; nothing here makes it visible again.
		if (PreferencesUtil.getFullVersion(this))
			rlUnlockFullVersion.setVisibility(View.GONE);
		// Each setProgress runs the listeners above, refreshing the labels and possibly moving the
		// partner bar. Because the alarm is set after the warning, a stored alarm below the stored
		// warning ends with the warning pulled down to the alarm value.
		roll_warning_seek_bar.setProgress(PreferencesUtil.getRollWarning(this));
		roll_alarm_seek_bar.setProgress(PreferencesUtil.getRollAlarm(this));
		pitch_warning_seek_bar.setProgress(PreferencesUtil.getPitchWarning(this));
		pitch_alarm_seek_bar.setProgress(PreferencesUtil.getPitchAlarm(this));
		lock_screen_check_box.setChecked(PreferencesUtil.getLockScreen(this));
		night_mode_check_box.setChecked(PreferencesUtil.getNightMode(this));
		auto_save_check_box.setChecked(PreferencesUtil.getAutoSaveMode(this));
	}

	

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, including leaving through the close icon, so the bars' current
		// values are what gets stored.
		PreferencesUtil.setRollWarning(this,roll_warning_seek_bar.getProgress());
		PreferencesUtil.setRollAlarm(this,roll_alarm_seek_bar.getProgress());
		PreferencesUtil.setPitchWarning(this,pitch_warning_seek_bar.getProgress());
		PreferencesUtil.setPitchAlarm(this,pitch_alarm_seek_bar.getProgress());
		PreferencesUtil.setLockScreen(this,lock_screen_check_box.isChecked());
		PreferencesUtil.setNightMode(this,night_mode_check_box.isChecked());
		PreferencesUtil.setAutoSaveMode(this,auto_save_check_box.isChecked());
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing helper; any exception thrown while disposing is swallowed.
		try {
            if (mIabHelper != null)
                mIabHelper.dispose(); mIabHelper = null; 
        }catch(Exception e) {}
	}

	@Override
	public void onBackPressed() {
		// Leaves by starting TrailOffRoad explicitly and finishing, with a slide animation; the
		// close icon takes the same path.
		Intent intent = new Intent(this, TrailOffRoad.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_from_bottom,
				R.anim.slide_from_up);
		super.onBackPressed();

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the billing helper process results of the purchase flow launched with request code
		// 10001.
		mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}




}
