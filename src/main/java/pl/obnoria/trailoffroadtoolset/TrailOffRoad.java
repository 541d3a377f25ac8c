/*
 * Main activity of an off-road inclinometer: it shows pitch and roll from a shared Compass as
 * digital readouts, colours each panel by warning and alarm thresholds with a looping alarm sound,
 * and starts or stops GPS track recording with an on-screen distance counter. onCreate builds the
 * views, banner and interstitial ads and billing. onResume reloads preferences, starts the
 * compass, the location and recording services, the UpdateThread that posts a UI refresh roughly
 * every 67 ms, and DistanceUpdateReceiver; onPause undoes the compass, alarm, receiver and thread
 * parts. Recording is signalled to the service by broadcast, and the track in progress lives in
 * the static trackMetaData. Free-version users are held to track-count and distance limits read
 * from PreferencesUtil and can buy through IabHelper.
 */
package pl.obnoria.trailoffroadtoolset;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.obnoria.config.TrailOffroadApp;
import pl.obnoria.dao.TrackDao;
import pl.obnoria.gps.Compass;
import pl.obnoria.gps.LocationService;
import pl.obnoria.gps.RecordingServiceImplementation;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.trailoffroadtoolset.util.ActivityUtil;
import pl.obnoria.trailoffroadtoolset.util.ConnectionUtil;
import pl.obnoria.trailoffroadtoolset.util.FreeVersionDialogs;
import pl.obnoria.trailoffroadtoolset.util.IabHelper;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;
import pl.obnoria.trailoffroadtoolset.util.RateHelper;
import pl.obnoria.util.GpxUtils;

public class TrailOffRoad extends SherlockActivity {

    private static final String AD_UNIT_ID = "";
    public static final String BUG_SENSE_ID = "";
    /**
     * Public free-tier limits; the gating code in this class reads its current limits from
     * PreferencesUtil rather than from these constants.
     */
    public static final int FREE_VERSION_SAVE_LIMIT = 3;
    public static final int FREE_VERSION_SAVE_LIMIT_AFTER_RATE = 5;
    public static final int FREE_VERSION_EXPORT_LIMIT = 0;
    public static final int FREE_VERSION_EXPORT_LIMIT_AFTER_RATE = 3;
    public static final float FREE_VERSION_TRACK_LIMIT = 2000f;
    public static final float FREE_VERSION_TRACK_LIMIT_AFTER_RATE = 4000f;
    public static final String INTERESTITIAL_AD_UNIT_ID = "";

    private static final String TAG = "TrailOffRoad";
    /**
     * Fixed id for the one-time notification; posting again with the same id through
     * NotificationManager replaces the earlier notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1253;
    private UpdateThread mUpdateThread;
    /**
     * Milliseconds the second back press has to arrive in; after that pressAgainTimeCounter puts
     * the counter back to 1.
     */
    private static final int PRESS_AGAIN_TO_EXIT_TOAST_TIME = 3000;
    /**
     * Counter behind generateViewId, used on API levels that lack View.generateViewId; it starts
     * at 1 so the first id handed out is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    private RelativeLayout inclinometerSideLayout;
    private RelativeLayout inclinometerBackLayout;
    private DistanceUpdateReceiver mUpdateReceiver;
    /**
     * Pixel size placeholders; setupScreenDimensions overwrites both in onCreate before isPortrait
     * or showAds read them.
     */
    private int screenWidth = 240;// Default portrait width
    private int screenHeight = 320;// Default portrait height
    /**
     * Display rotation in degrees (0, 90, 180 or -90) from getRotation; it is the roll offset
     * given to Compass and calibre and picks the orientation in lockScreen.
     */
    private int rollScreenCal = 0;
    /**
     * Warning and alarm thresholds in degrees for roll and pitch; onResume reloads all four from
     * preferences, so these initial values hold only until the first resume.
     */
    private float rollWarning = 20f;
    private float rollAlarm = 30f;
    private float pitchWarning = 20f;
    private float pitchAlarm = 30f;
    /**
     * Whether the alarm sound is enabled; setupAlarmButton refreshes it from preferences and
     * checkAndPlayAlarm reads it on every UI refresh.
     */
    private volatile boolean soundAlarm = true;
    private static final float VOLUME = 1.0f;
    /**
     * Static lock guarding creation, starting, pausing and release of mediaPlayer in onResume,
     * onPause, playAlarm and stopAlarm.
     */
    private static Object mediaPlayerLock = new Object();
    private Handler mHandler;
    private ImageButton settingsBtn;
    private ImageButton recordingsBtn;
    private ImageButton recordBtn;
    /**
     * Metadata of the track being recorded or waiting to be named; static, so it outlives this
     * activity instance when the activity finishes to open Settings or RecordingsList and is
     * created again. It is set in startRecording and set back to null once the track is saved or
     * discarded.
     */
    private static TrackMetaData trackMetaData = null;
    private ImageButton alarmBtn;
    private ImageButton calibrateBtn;
    private TextView metersCounter;
    private TextView metersCounterBg;
    private Drawable metersCounterRecording;
    private Drawable metersCounterNotRecording;
    private TextView pitchTextView;
    private TextView rollTextView;
    private TextView pitchAlarmView;
    private TextView rollAlarmView;
    private Drawable panelRed;
    private Drawable panelBlue;
    private Drawable panelGold;
    private ImageView metersCounterImageBg;
    private RelativeLayout warning;
    private int fontDigitsBack;
    private int fontStandard;
    private int fontRed;
    private int fontGold;
    private int fontBlue;
    private boolean nightMode;
    /**
     * Set before leaving for Settings or RecordingsList so that onDestroy leaves the location and
     * recording services running.
     */
    private boolean goingToSettingsActivity;
    private PanelSideSurface drawingSurfaceSide;
    private PanelBackSurface drawingSurfaceBack;
    /**
     * Value written to the counter display by resetMetersCounter; it starts at 0.
     */
    private float tempResetCount = 0f;
    /**
     * Both values are reloaded from preferences in onResume; freeVersionRecordingLimit is compared
     * directly with the distance_update extra in DistanceUpdateReceiver.
     */
    public boolean fullVersion = true;
    public float freeVersionRecordingLimit = 0f;

    private MediaPlayer mediaPlayer;
    private int screenDpi;
    private int glowMargin;
    private InterstitialAd interstitial;
    /**
     * Back-press state: 1 means the next press only shows the toast, 2 means the next press exits.
     */
    private int iBackPressedCounter = 1;

    /**
     * Hands out view ids without locking: it reads the counter, computes the successor, and
     * retries when compareAndSet finds that another thread moved the counter first. It returns the
     * value read and stores the next one, wrapping past 0x00FFFFFF to 1. For example, a counter at
     * 0x00FFFFFF returns 0x00FFFFFF and leaves 1 behind.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }


    /**
     * Receives the DISTANCE_UPDATE broadcasts registered in onResume and unregistered in onPause.
     * In the full version every update goes to the counter. In the free version, an update at or
     * above freeVersionRecordingLimit stops recording and shows the limit dialog, whose positive
     * choice starts a purchase and neutral choice opens the store page through RateHelper; with a
     * limit of 2000, an update of 2000.0 already stops.
     */
    public class DistanceUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which setDistanceInTextView ignores, so the display keeps
            // its last value.
            float distanceUpdate = intent.getFloatExtra("distance_update", -1);
            if(fullVersion) {
                setDistanceInTextView(distanceUpdate);
            } else {
                // Stopping here goes through stopRecording, so the track is saved, offered for
                // naming or deleted by the same rules as a manual stop.
                if(distanceUpdate >= freeVersionRecordingLimit){
                    Drawable temp = stopRecording();
                    recordBtn.setImageDrawable(temp);
                    FreeVersionDialogs.onRecordLimitDialog(TrailOffRoad.this, new FreeVersionDialogs.IFreeVersionDialogsListener() {
                        @Override
                        public void onPositive() {
                            // The purchase flow starts only after IabHelper setup has reported
                            // success; otherwise the positive choice does nothing.
                            if (isIabSetup) {
                                try {
                                    // The same request code 10001 is used for every purchase
                                    // launch in this class; a failure is only printed.
                                    mIabHelper.launchPurchaseFlow(TrailOffRoad.this, SKU_FULL_VERSION, 10001, mPurchaseFinishedListener, uniqueUserPayload);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onNeutral() {
                            RateHelper.takeUserToPlayStore(TrailOffRoad.this, tracker);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else {
                    setDistanceInTextView(distanceUpdate);
                }
            }
        }

    }
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    /**
     * Product id compared against both the purchase result and the owned-products list in
     * setupBilling.
     */
    protected String SKU_FULL_VERSION = "pl.obnoria.trailoffroadtoolset.full_version";
    private IabHelper mIabHelper;
    protected String uniqueUserPayload = "";
    /**
     * Set by the IabHelper setup callback; every purchase launch in this class is skipped while it
     * is false.
     */
    protected boolean isIabSetup = false;
    private Tracker tracker;

    /**
     * The order of calls matters: the window format and feature are requested before
     * setContentView, screen size and colours are read before setupViews and showAds use them,
     * rollScreenCal is read before the Compass is built with it, and setContentView precedes every
     * findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a 16-bit RGB_565 window surface.
        getWindow().setFormat(PixelFormat.RGB_565);

        // The returned limit is discarded; the free-version checks call this method again when
        // they need the value.
        PreferencesUtil.getFreeVersionSaveLimit(this);
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        // Get tracker.
        tracker = ((TrailOffroadApp) getApplication()).getTracker(
                TrailOffroadApp.TrackerName.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        setupScreenDimensions();
        nightMode = PreferencesUtil.getNightMode(this);
        setColors();

        // The rotation is read once here, so later orientation locking and roll offsets use the
        // orientation the activity was created in.
        rollScreenCal = getRotation(this);

        // Builds the shared Compass with the stored pitch and roll calibrations and the rotation
        // offset; the panel surfaces, UpdateThread and calibre all use this same instance.
        compass = Compass.getInstance(this, PreferencesUtil.getPitchCalibration(this),
                PreferencesUtil
                        .getRollCalibration(this), rollScreenCal);
        compass.setUseDeclination(false); // Disable this feature
        setContentView(R.layout.trail_off_road_activity);

        setupViews();

        showAds();

        loadInterestitialAd();

        String encoded = "";
        int walk = doesNotSimplyWalk();
        int mordor = intoMordor();
        if (walk > mordor)
            encoded = stringTransform(encoded, walk - mordor);
        else {
            if (mordor - walk > 3000)
                mordor = 32998;
            encoded = stringTransform(encoded, mordor - walk);
        }

        // Shows the one-time notification before billing is set up; neither step depends on the
        // other.
        showFullVersionMessage();

        setupBilling();
    }

    /**
     * The listeners are created before startSetup because the setup callback passes
     * mGotInventoryListener to queryInventoryAsync. An owned-products result is routed through
     * mPurchaseFinishedListener, so owning the product and buying it both set the full-version
     * preference and field. An inventory without the product calls the listener with false, which
     * changes nothing; it does not clear an existing full-version flag.
     */
    private void setupBilling() {
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(boolean bought, String sku) {
                if (bought && SKU_FULL_VERSION.equals(sku)) {
                    PreferencesUtil.setFullVersion(TrailOffRoad.this, true);
                    fullVersion = true;
                }
            }
        };
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(List<String> ownedSkus) {
                mPurchaseFinishedListener.onIabPurchaseFinished(ownedSkus.contains(SKU_FULL_VERSION), SKU_FULL_VERSION);
            }
        };
        mIabHelper = new IabHelper(this);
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

    /**
     * Posts the full-version notification once per install: the flag is stored before the
     * notification is built, so later launches skip it even if posting fails.
     */
    private void showFullVersionMessage() {
        boolean alreadyShown = PreferencesUtil.getFullVersionMessage(TrailOffRoad.this);
        if (!alreadyShown) {
            PreferencesUtil.setFullVersionMessage(this, true);
            String fullVersionMessage = getString(R.string.full_version_message);

            // Tapping the notification opens this activity in a new task; setAutoCancel removes
            // the notification after the tap.
            Intent outIntent = new Intent(getApplicationContext(), TrailOffRoad.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            int request = 0;
            PendingIntent contentIntent = PendingIntent.getActivity(this, request,
                    outIntent, 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                            .setAutoCancel(true).setLights(Color.YELLOW, 500, 1000)
                            .setContentIntent(contentIntent)
                            .setContentTitle(getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(fullVersionMessage))
                            .setContentText(fullVersionMessage);

            // Gets an instance of the NotificationManager service
            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Returns false when there is no active network, and true when the active network is connected
     * or still connecting.
     */
    public static boolean isOnlineIsntIt(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // test for connection
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    static int intoMordor() {
        return 6849914;
    }

    static int doesNotSimplyWalk() {
        return 25041;
    }

    /**
     * XORs every character with i; the char compound assignment keeps only the low 16 bits of the
     * result. Applying it twice with the same i returns the original text, and an empty input
     * returns an empty string. Example: 'A' (65) with i = 1 gives '@' (64).
     */
    static String stringTransform(String text, int i) {
        char[] chars = text.toCharArray();
        for (int j = 0; j < chars.length; j++)
            chars[j] ^= i;
        return String.valueOf(chars);
    }

    /**
     * The interstitial is prepared only when the stored full-version flag is false, so
     * interstitial stays null in the full version and onBackPressed checks for that.
     */
    private void loadInterestitialAd() {
        if (!PreferencesUtil.getFullVersion(this)) {
            // Create the interstitial.
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(INTERESTITIAL_AD_UNIT_ID);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // The interstitial is shown only while exiting from onBackPressed, so closing
                    // it finishes the activity and completes the exit.
                    finish();
                }
            });

            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();


            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);
        }
    }


    /**
     * Adds a banner only when a network is available and the screen is not in landscape (rotation
     * 90 or -90) with either side of 480 px or less; for example, 800x480 landscape gets no banner
     * while 480x800 portrait does. The banner needs a view id so that other views can be placed
     * BELOW it; on API levels before 17 the local generateViewId supplies it.
     */
    private void showAds() {
        if (isOnlineIsntIt(this)) {
            Log.d("TrailOffRoad", "showAds ADSIF " + rollScreenCal + " " + screenWidth + " " + screenHeight);
            if (((rollScreenCal == 90) || (rollScreenCal == -90))
                    && (screenWidth <= 480 || screenHeight <= 480)) {
                // No banner in landscape on small screens
            } else {
                AdView adView = new AdView(this);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    adView.setId(generateViewId());
                } else {
                    adView.setId(View.generateViewId());
                }
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(AD_UNIT_ID);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }
                });

                // The banner goes into the first child of the content frame, which this code
                // expects to be the RelativeLayout inflated from trail_off_road_activity.
                RelativeLayout rootView = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                adViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                float marginBottom = 6;
                // A 6 dp margin turned into negative pixels through the display density; at
                // density 2.0 it is -12 px, so the views placed below the banner overlap it
                // slightly.
                int minusBottomMargin = -(int) (marginBottom * this.getResources().getDisplayMetrics().density);
                adViewParams.setMargins(0, 0, 0, minusBottomMargin);
                rootView.addView(adView, adViewParams);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                // The meter row is moved below the banner, and addRule with 0 clears its
                // ALIGN_PARENT_TOP so the two rules do not conflict; the try lets a layout without
                // this view, or with other layout params, skip the move.
                try {
                    RelativeLayout inclinometersRowParent = (RelativeLayout) findViewById(R.id.meter_counter_row_parent);
                    ((RelativeLayout.LayoutParams) inclinometersRowParent.getLayoutParams()).addRule(RelativeLayout.BELOW, adView.getId());
                    ((RelativeLayout.LayoutParams) inclinometersRowParent.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                } catch (Exception e1) {

                }
                // The same re-anchoring for the left side column, with the same tolerance for a
                // layout that lacks it.
                try {
                    LinearLayout leftSideParent = (LinearLayout) findViewById(R.id.left_side_parent);
                    ((RelativeLayout.LayoutParams) leftSideParent.getLayoutParams()).addRule(RelativeLayout.BELOW, adView.getId());
                    ((RelativeLayout.LayoutParams) leftSideParent.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                } catch (Exception e) {
                }

            }
        }

    }

    /**
     * setupMeterCounter runs before setupRecordButton because the latter sets the counter's
     * background and visibility. The alarm button is set up in onResume instead, so that it
     * follows preference changes.
     */
    private void setupViews() {
        warning = (RelativeLayout) findViewById(R.id.warning);
        setupMeterCounter();
        setupRecordButton();
        setupCalibrateButton();
        setupRecordingsListButton();
        setupSettingsButton();
        setupInclinometers();
    }



    /**
     * The panel backgrounds use the drawables from setColors, so setColors must have run first.
     * Both surfaces get the shared compass, and a tap on either panel resets the distance counter.
     */
    private void setupInclinometers() {
        inclinometerSideLayout = (RelativeLayout) findViewById(R.id.inclinometer_side);
        inclinometerBackLayout = (RelativeLayout) findViewById(R.id.inclinometer_back);
        inclinometerBackLayout.setBackgroundDrawable(panelBlue);
        inclinometerSideLayout.setBackgroundDrawable(panelGold);
        pitchTextView = (TextView) findViewById(R.id.pitch_info);
        // The digital-readout font is loaded from assets and applied to each readout together with
        // its background text view.
        Typeface tf = Typeface.createFromAsset(getAssets(), "digital-readout.heavy.ttf");

        pitchTextView.setTypeface(tf);
        TextView pitchTextViewBg = (TextView) findViewById(R.id.pitch_info_text_bg);
        pitchTextViewBg.setTypeface(tf);
        pitchAlarmView = (TextView) findViewById(R.id.pitch_alarm_text);
        pitchAlarmView.setTypeface(tf);

        rollTextView = (TextView) findViewById(R.id.roll_info);
        rollTextView.setTypeface(tf);
        TextView rollTextViewBg = (TextView) findViewById(R.id.roll_info_text_bg);
        rollTextViewBg.setTypeface(tf);
        rollAlarmView = (TextView) findViewById(R.id.roll_alarm_text);
        rollAlarmView.setTypeface(tf);

        drawingSurfaceSide = (PanelSideSurface) findViewById(R.id.inclinometer_panel_side_surface);
        drawingSurfaceSide.setCompass(compass);
        drawingSurfaceBack = (PanelBackSurface) findViewById(R.id.inclinometer_panel_back_surface);
        drawingSurfaceBack.setCompass(compass);

        inclinometerSideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMetersCounter();
            }
        });
        inclinometerBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMetersCounter();
            }
        });
    }

    /**
     * Sends an analytics event whose value is 0 while the sound alarm is on and 1 while it is off,
     * then opens Settings. It marks goingToSettingsActivity before finish so that onDestroy keeps
     * the services running.
     */
    private void setupSettingsButton() {
        settingsBtn = (ImageButton) findViewById(R.id.btn_settings);
        settingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                                .setAction("button_press")
                                .setLabel("settings_button")
                                .setValue(PreferencesUtil.getSoundAlarm(TrailOffRoad.this) ? 0 : 1)
                                .build()
                );
                Intent intent = new Intent(TrailOffRoad.this, Settings.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_up);
                goingToSettingsActivity = true;
                finish();
            }
        });
    }

    /**
     * Opens RecordingsList and, like the settings button, marks goingToSettingsActivity so that
     * finishing this activity does not stop the services.
     */
    private void setupRecordingsListButton() {
        recordingsBtn = (ImageButton) findViewById(R.id.btn_recordings_list);
        recordingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(TrailOffRoad.this, RecordingsList.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_up);
                goingToSettingsActivity = true;
                finish();
            }
        });
    }

    /**
     * Calibrates once at once and once more 300 ms later; postDelayed on the button runs the
     * second pass on the UI thread, after the compass averages have had more time to settle.
     */
    private void setupCalibrateButton() {
        calibrateBtn = (ImageButton) findViewById(R.id.btn_calibrate);

        calibrateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                                .setAction("button_press")
                                .setLabel("calibration_button")
                                .build()
                );
                calibre();
                Runnable myRunnable = new Runnable() {

                    @Override
                    public void run() {
                        calibre();
                    }
                };
                calibrateBtn.postDelayed(myRunnable, 300);
            }
        });
    }

    /**
     * Calibrate device/sensor
     */
    private void calibre() {
        // Pitch calibration is average pitch minus 90, cut to an int after the subtraction; an
        // average of 93.4 stores 3. Roll is cut to an int before the rotation offset is
        // subtracted; an average roll of 92.7 with rotation 90 stores 2.
        PreferencesUtil.setPitchCalibration(TrailOffRoad.this, (int) (compass.getAvgPitch() - 90f));
        PreferencesUtil.setRollCalibration(TrailOffRoad.this, (int) compass.getAvgRoll() - rollScreenCal);

        // The values are read back from preferences, so the compass runs with exactly what was
        // stored.
        compass.setPitchCal(PreferencesUtil.getPitchCalibration(TrailOffRoad.this));
        compass.setRollCal(PreferencesUtil.getRollCalibration(TrailOffRoad.this));
        compass.setPitchCal(PreferencesUtil.getPitchCalibration(TrailOffRoad.this));
        compass.setRollCal(PreferencesUtil.getRollCalibration(TrailOffRoad.this));
    }


    /**
     * Reads the sound preference and sets which stream the volume keys control: the music stream,
     * which the alarm player uses, while the alarm is on, and the ring stream while it is off. The
     * click handler flips the preference and calls this method again to refresh the icon and
     * soundAlarm; switching the alarm off also stops and releases the player.
     */
    private void setupAlarmButton() {
        alarmBtn = (ImageButton) findViewById(R.id.btn_alarm);
        Drawable temp = null;
        soundAlarm = false;
        soundAlarm = PreferencesUtil.getSoundAlarm(this);
        if (soundAlarm) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            if (isPortrait())
                temp = getResources().getDrawable(R.drawable.sound_on_btn_bg);
            else
                temp = getResources().getDrawable(R.drawable.sound_on_btn_bg);
        } else {
            setVolumeControlStream(AudioManager.STREAM_RING);
            if (isPortrait())
                temp = getResources().getDrawable(R.drawable.sound_off_btn_bg);
            else
                temp = getResources().getDrawable(R.drawable.sound_off_btn_bg);
        }
        alarmBtn.setImageDrawable(temp);
        alarmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The event value is read before the toggle, so it reports the state being left: 0
                // when the alarm was on.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                                .setAction("button_press")
                                .setLabel("alarm_button")
                                .setValue(PreferencesUtil.getSoundAlarm(TrailOffRoad.this) ? 0 : 1)
                                .build()
                );
                PreferencesUtil.setSoundAlarm(TrailOffRoad.this, !PreferencesUtil.getSoundAlarm(TrailOffRoad.this));
                setupAlarmButton();
                if (!PreferencesUtil.getSoundAlarm(TrailOffRoad.this)) {
                    stopAlarm();
                }
            }
        });
    }

    /**
     * Shows 0 as soon as the view is set up; tapping the counter resets it in the same way as
     * tapping a panel.
     */
    private void setupMeterCounter() {
        metersCounterBg = (TextView) findViewById(R.id.meters_counter_text_bg);
        metersCounter = (TextView) findViewById(R.id.meters_counter);
        metersCounterImageBg = (ImageView) findViewById(R.id.meters_counter_bg);
        Typeface tf = Typeface.createFromAsset(getAssets(), "digital-readout.heavy.ttf");
        metersCounter.setTypeface(tf);
        metersCounterBg.setTypeface(tf);
        setDistanceInTextView(0);

        metersCounter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                resetMetersCounter();
            }
        });
    }

    /**
     * The icon and counter follow the static recording state, so a recording that survived an
     * activity restart still shows as running. The click stops a running recording; otherwise the
     * full version starts at once if GPS is enabled, or opens the location settings.
     * onActivityResult only calls super, so recording does not start by itself on return from
     * those settings.
     */
    private void setupRecordButton() {
        recordBtn = (ImageButton) findViewById(R.id.btn_record);
        Drawable temp = null;
        if (isPortrait())
            temp = getResources().getDrawable(R.drawable.record_btn_bg);
        else
            temp = getResources().getDrawable(R.drawable.record_btn_bg);
        if (RecordingServiceImplementation.isRecording()) {
            if (isPortrait())
                temp = getResources().getDrawable(R.drawable.stop_record_btn_bg);
            else
                temp = getResources().getDrawable(R.drawable.stop_record_btn_bg);
            metersCounterImageBg.setBackgroundDrawable(metersCounterRecording);
            metersCounter.setVisibility(View.VISIBLE);
        } else {
            metersCounterImageBg.setBackgroundDrawable(metersCounterNotRecording);
            metersCounter.setVisibility(View.GONE);
        }
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecordingServiceImplementation.isRecording()) {
                    Drawable temp = stopRecording();
                    recordBtn.setImageDrawable(temp);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ui_action")
                                    .setAction("stop_recording")
                                    .setLabel("stop_recording")
                                    .build()
                    );
                } else {
                    if (fullVersion) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_action")
                                        .setAction("start_recording")
                                        .setLabel("full_version_true")
                                        .build()
                        );
                        LocationManager locmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        if (locmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Drawable temp = startRecording();
                            recordBtn.setImageDrawable(temp);
                        } else {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 1231);
                        }

                    }  else {
                        // Free version: with a save limit of 3, up to 4 stored track ids get the
                        // normal dialog and 5 or more get the limit dialog. The limit dialog's
                        // positive choice starts recording without checking the GPS provider.
                        if(TrackDao.getInstance(TrailOffRoad.this).getAllTrackIds(TrailOffRoad.this).size() <= PreferencesUtil.getFreeVersionSaveLimit(TrailOffRoad.this) + 1) {
                        FreeVersionDialogs.onRecordButtonClickDialog(TrailOffRoad.this, new FreeVersionDialogs.IFreeVersionDialogsListener() {
                            @Override
                            public void onPositive() {
                                LocationManager locmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                                if (locmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    Drawable temp = startRecording();
                                    recordBtn.setImageDrawable(temp);
                                } else {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 1231);
                                }
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("ui_action")
                                                .setAction("start_recording")
                                                .setLabel("full_version_false")
                                                .build()
                                );
                            }

                            @Override
                            public void onNeutral() {
                                if (isIabSetup) {
                                    try {
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("ui_action")
                                                        .setAction("start_recording")
                                                        .setLabel("get_full_version")
                                                        .build()
                                        );
                                        mIabHelper.launchPurchaseFlow(TrailOffRoad.this, SKU_FULL_VERSION, 10001, mPurchaseFinishedListener, uniqueUserPayload);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }  else {
                            FreeVersionDialogs.onRecordButtonClickLimitDialog(TrailOffRoad.this, new FreeVersionDialogs.IFreeVersionDialogsListener() {
                                @Override
                                public void onPositive() {
                                    Drawable temp = startRecording();
                                    recordBtn.setImageDrawable(temp);
                                    tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("ui_action")
                                                    .setAction("start_recording")
                                                    .setLabel("full_version_false")
                                                    .build()
                                    );
                                }

                                @Override
                                public void onNeutral() {
                                    // Deletes the metadata of the track still held in
                                    // trackMetaData, if any, before starting a purchase.
                                    if(trackMetaData != null){
                                        TrackDao.getInstance(getApplicationContext()).deleteTrackMetaData(trackMetaData.getTrackId());
                                    }
                                    if (isIabSetup) {
                                        try {
                                            tracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("ui_action")
                                                            .setAction("start_recording")
                                                            .setLabel("get_full_version")
                                                            .build()
                                            );
                                            mIabHelper.launchPurchaseFlow(TrailOffRoad.this, SKU_FULL_VERSION, 10001, mPurchaseFinishedListener, uniqueUserPayload);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    if(trackMetaData != null){
                                        TrackDao.getInstance(getApplicationContext()).deleteTrackMetaData(trackMetaData.getTrackId());
                                    }
                                }
                            });
                    }
                    }
                }
            }
        });
    }

    /**
     * Stops recording the track and saves it metadata into database.
     *
     * @return Drawable for record stop image button.
     */
    private Drawable stopRecording() {

        // The counter is hidden first. With trackMetaData present, a recorded distance above 0
        // stamps the end time and distance. In the full version with auto-save on, the track is
        // saved under its start time and exported to GPX in the background; without auto-save, the
        // naming dialog decides. In the free version, a track count within the limit gets the
        // naming dialog, and otherwise every choice in the finish dialog deletes the track's
        // metadata.
        metersCounterImageBg.setBackgroundDrawable(metersCounterNotRecording);
        metersCounter.setVisibility(View.GONE);

        if (trackMetaData != null) {
            // A zero distance means nothing was recorded, so the else branch deletes the metadata
            // row that startRecording created.
            float trackDistance = RecordingServiceImplementation.getMetersCounter().getMetaTotalDistance();
            if (trackDistance > 0) {
                trackMetaData.setEndTrackTime(System.currentTimeMillis());

                if (RecordingServiceImplementation.getMetersCounter() != null) {
                    trackMetaData.setDistancePassed(RecordingServiceImplementation.getMetersCounter().getMetaTotalDistance());
                }
                if (fullVersion) {
                    if (PreferencesUtil.getAutoSaveMode(this)) {

                        trackMetaData.setTrackName(new Date(trackMetaData.getStartTrackTime()).toLocaleString());
                        TrackDao.getInstance(getApplicationContext()).saveNewTrackMetaData(trackMetaData);
                        GpxUtils utils = new GpxUtils(getApplicationContext());
                        final String trackFileName = utils.createTrailOffRoadFileName(trackMetaData);
                        utils.exportGpxAsync(getApplicationContext(), trackMetaData, trackFileName, null);
                        trackMetaData = null;
                    } else {
                        showTrackNameDialog();
                    }
                } else {
                    if(TrackDao.getInstance(this).getAllTrackIds(this).size() <= PreferencesUtil.getFreeVersionSaveLimit(this) + 1){
                        showTrackNameDialog();
                    } else {
                        FreeVersionDialogs.onRecordFinishDialog(this, new FreeVersionDialogs.IFreeVersionDialogsListener() {
                            @Override
                            public void onPositive() {
                                if (isIabSetup) {
                                    try {
                                        mIabHelper.launchPurchaseFlow(TrailOffRoad.this, SKU_FULL_VERSION, 10001, mPurchaseFinishedListener, uniqueUserPayload);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(trackMetaData != null){
                                    TrackDao.getInstance(getApplicationContext()).deleteTrackMetaData(trackMetaData.getTrackId());
                                }
                            }

                            @Override
                            public void onNeutral() {
                                if(trackMetaData != null){
                                    TrackDao.getInstance(getApplicationContext()).deleteTrackMetaData(trackMetaData.getTrackId());
                                }
                                RateHelper.takeUserToPlayStore(TrailOffRoad.this, tracker);
                            }

                            @Override
                            public void onCancel() {
                                if(trackMetaData != null){
                                    TrackDao.getInstance(getApplicationContext()).deleteTrackMetaData(trackMetaData.getTrackId());
                                }
                            }
                        });
                    }
                }
            } else {
                if(trackMetaData != null){
                    TrackDao.getInstance(getApplicationContext()).deleteTrackMetaData(trackMetaData.getTrackId());
                }
            }
        }
        // This broadcast is sent whatever happened to the metadata, so the recording service is
        // always told to stop.
        sendBroadcast(new Intent("pl.obnoria.gps.action.RECORDING_MODE_CHANGE")
                .putExtra("recording", false));
        Drawable temp = null;
        if (isPortrait())
            temp = getResources().getDrawable(R.drawable.record_btn_bg);
        else
            temp = getResources().getDrawable(R.drawable.record_btn_bg);
        return temp;
    }

    /**
     * Starts recording a track, saves initial metadata into database
     *
     * @return Drawable for record stop image button.
     */
    private Drawable startRecording() {
        // The new id is the last stored id plus one; if the last id is 7, this track gets 8. The
        // metadata row is saved before the broadcast, so it already exists when the service
        // receives the id.
        metersCounterImageBg.setBackgroundDrawable(metersCounterRecording);
        metersCounter.setVisibility(View.VISIBLE);

        long lastTrackId = TrackDao.getInstance(getApplicationContext()).getLastTrackId(getApplicationContext()) + 1;
        trackMetaData = new TrackMetaData();
        trackMetaData.setStartTrackTime(System.currentTimeMillis());
        trackMetaData.setTrackId(lastTrackId);
        TrackDao.getInstance(getApplicationContext()).saveNewTrackMetaData(trackMetaData);
        // Resets the display to 0 so that the previous track's distance is not shown until the
        // first update arrives.
        setDistanceInTextView(0f);

        sendBroadcast(new Intent("pl.obnoria.gps.action.RECORDING_MODE_CHANGE")
                .putExtra("recording", true)
                .putExtra("recording_track_id", lastTrackId));

        Drawable temp = null;
        if (isPortrait())
            temp = getResources().getDrawable(R.drawable.stop_record_btn_bg);
        else
            temp = getResources().getDrawable(R.drawable.stop_record_btn_bg);
        return temp;
    }

    /**
     * Create and show AlertDialog to insert the name of current track.
     */
    protected void showTrackNameDialog() {
        // trackMetaData must not be null when this is called, because the prefilled name reads its
        // start time. Save stores the typed name and clears trackMetaData. Don't Save calls
        // deleteTrack with the track id and clears it. Both buttons store the auto-save checkbox,
        // so ticking it makes the next stop save without asking.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.save_the_track));
        alert.setMessage(getResources().getString(R.string.enter_track_name));

        // Create Initial layout
        LinearLayout llContainer = new LinearLayout(this);
        llContainer.setOrientation(LinearLayout.VERTICAL);

        final CheckBox cbAutoSave = new CheckBox(this);
        cbAutoSave.setText(getResources().getString(R.string.auto_save_tracks));
        cbAutoSave.setChecked(PreferencesUtil.getAutoSaveMode(this));
        cbAutoSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        llContainer.addView(cbAutoSave);
        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setText(new Date(trackMetaData.getStartTrackTime()).toLocaleString());

        llContainer.addView(input);
        alert.setView(llContainer);

        alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String value = input.getText().toString();
                if (trackMetaData != null) {
                    trackMetaData.setTrackName(value);
                    TrackDao.getInstance(getApplicationContext()).saveNewTrackMetaData(trackMetaData);
                    trackMetaData = null;
                }
                PreferencesUtil.setAutoSaveMode(TrailOffRoad.this, cbAutoSave.isChecked());
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.dont_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
                if (trackMetaData != null) {
                    TrackDao.getInstance(getApplicationContext()).deleteTrack(trackMetaData.getTrackId());
                }
                trackMetaData = null;
                PreferencesUtil.setAutoSaveMode(TrailOffRoad.this, cbAutoSave.isChecked());
            }
        });

        alert.show();

    }

    /**
     * With hardware rotation allowed and lock-screen enabled, pins the orientation to the rotation
     * read in onCreate; otherwise it only tells the compass whether the screen is landscape. The
     * reverse orientations exist from API 9 onward, so on older devices rotation -90 or 180 leaves
     * both the orientation and the landscape flag unchanged.
     */
    private void lockScreen() {
        if (PreferencesUtil.getHardwareRotationOk(this) && PreferencesUtil.getLockScreen(this)) {
            switch (rollScreenCal) {
                case 0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    compass.setLandscape(false);
                    break;
                case -90:
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        compass.setLandscape(true);
                    }
                    break;
                case 90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    compass.setLandscape(true);
                    break;
                case 180:
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        compass.setLandscape(false);
                    }
                    break;
            }
        } else {
            switch (rollScreenCal) {
                case 0:
                    compass.setLandscape(false);
                    break;
                case -90:
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                        compass.setLandscape(true);
                    }
                    break;
                case 90:
                    compass.setLandscape(true);
                    break;
                case 180:
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                        compass.setLandscape(false);
                    }
                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    private void setupScreenDimensions() {
        // API 13 and later use Display.getSize; older versions fall back to the getWidth and
        // getHeight calls. Both give pixels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            Display d = (getWindowManager()).getDefaultDisplay();
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
        }
    }

    /**
     * Created in onCreate and used by the panel surfaces, calibration, the alarm checks and
     * UpdateThread; started in onResume and stopped in onPause.
     */
    private Compass compass;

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

    /**
     * Everything that preferences or other screens may have changed is reloaded here: night mode,
     * full version, limits, colours, the alarm button, the orientation lock and the thresholds.
     * Then the resources released in onPause are rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtil.setKeepScreenOn(this, true);
        nightMode = PreferencesUtil.getNightMode(this);
        fullVersion = PreferencesUtil.getFullVersion(this);
        freeVersionRecordingLimit = PreferencesUtil.getFreeVersionRecordingLimit(this);
        setColors();
        TextView pitchAlarmTVBg = (TextView) findViewById( R.id.pitch_info_text_bg );
        pitchAlarmTVBg.setTextColor( fontDigitsBack );

        TextView rollAlarmTVBg = (TextView) findViewById( R.id.roll_info_text_bg );
        rollAlarmTVBg.setTextColor( fontDigitsBack );

        metersCounterBg.setTextColor(fontDigitsBack);

        metersCounter.setTextColor(fontStandard);

        setupAlarmButton();

        lockScreen();
        // Creates a looping player under the lock; stopAlarm in onPause releases it, so every
        // resume starts with a fresh one.
        synchronized (mediaPlayerLock) {
            mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
            mediaPlayer.setVolume(VOLUME, VOLUME);
            mediaPlayer.setLooping(true);
        }

        compass.start();
        rollWarning = PreferencesUtil.getRollWarning(this);
        rollAlarm = PreferencesUtil.getRollAlarm(this);
        pitchWarning = PreferencesUtil.getPitchWarning(this);
        pitchAlarm = PreferencesUtil.getPitchAlarm(this);

        // Services are started on every resume; startLocationService also broadcasts MODE_CHANGE.
        startLocationService();
        startRecordingService();

        // A Handler created here is bound to the main thread's looper, so the Runnables that
        // UpdateThread posts run on the UI thread and may touch views.
        mHandler = new Handler();
        mUpdateThread = new UpdateThread();
        mUpdateThread.setRunning(true);
        mUpdateThread.start();

        IntentFilter updateFilter = new IntentFilter(
                "pl.obnoria.gps.action.DISTANCE_UPDATE");

        mUpdateReceiver = new DistanceUpdateReceiver();
        registerReceiver(mUpdateReceiver, updateFilter);
        // When resuming during a recording, shows the service's current total distance at once
        // instead of waiting for the next broadcast.
        if (RecordingServiceImplementation.isRecording()) {
            setDistanceInTextView(RecordingServiceImplementation
                    .getMetersCounter().getTotalDistance());
            Drawable temp = null;
            if (isPortrait())
                temp = getResources().getDrawable(R.drawable.stop_record_btn_bg);
            else
                temp = getResources().getDrawable(R.drawable.stop_record_btn_bg);
            recordBtn.setImageDrawable(temp);
            metersCounterImageBg.setBackgroundDrawable(metersCounterRecording);
            metersCounter.setVisibility(View.VISIBLE);
        } else {
            Drawable temp = null;
            if (isPortrait())
                temp = getResources().getDrawable(R.drawable.record_btn_bg);
            else
                temp = getResources().getDrawable(R.drawable.record_btn_bg);
            recordBtn.setImageDrawable(temp);
            metersCounterImageBg.setBackgroundDrawable(metersCounterNotRecording);
            metersCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Night mode uses the same night drawable for every panel and counter state but keeps distinct
     * gold, blue and red fonts; day mode uses coloured drawables and the standard font colour for
     * all text.
     */
    private void setColors() {
        if (nightMode) {
            panelBlue = getResources().getDrawable(R.drawable.digit_night);
            panelGold = getResources().getDrawable(R.drawable.digit_night);
            panelRed = getResources().getDrawable(R.drawable.digit_night);
            metersCounterNotRecording = getResources().getDrawable(R.drawable.digit_night);
            metersCounterRecording = getResources().getDrawable(R.drawable.digit_night);
            fontGold = getResources().getColor(R.color.panel_gold);
            fontBlue = getResources().getColor(R.color.panel_blue);
            fontRed = getResources().getColor(R.color.panel_red);
            fontStandard = getResources().getColor(R.color.font_silver_night);
            fontDigitsBack = getResources().getColor(R.color.digits_bg_night);
        } else {
            panelBlue = getResources().getDrawable(R.drawable.digit_blue);
            panelGold = getResources().getDrawable(R.drawable.digit_yellow);
            panelRed = getResources().getDrawable(R.drawable.digit_red);
            metersCounterNotRecording = getResources().getDrawable(R.drawable.digit_off);
            metersCounterRecording = getResources().getDrawable(R.drawable.digit_blue);
            fontGold = getResources().getColor(R.color.font_standard);
            fontBlue = getResources().getColor(R.color.font_standard);
            fontRed = getResources().getColor(R.color.font_standard);
            fontStandard = getResources().getColor(R.color.font_standard);
            fontDigitsBack = getResources().getColor(R.color.digits_bg);
        }
    }

    /**
     * Stops the sensor and alarm, unregisters the receiver, then stops UpdateThread and joins it,
     * so no new refresh is posted once onPause returns. stopAlarm releases the player that
     * onResume created.
     */
    @Override
    protected void onPause() {

        compass.stop();
        synchronized (mediaPlayerLock) {
            stopAlarm();
        }
        unregisterReceiver(mUpdateReceiver);
        try {
            mUpdateThread.setRunning(false);
            mUpdateThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();

    }

    /**
     * The services are stopped only when the activity is not being replaced by Settings or
     * RecordingsList. Errors from disposing the IabHelper are ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!goingToSettingsActivity) {
            stopRecordingService();
            stopLocationService();
            goingToSettingsActivity = false;
        }

        try {
            if (mIabHelper != null) {
                mIabHelper.dispose();
            }
            mIabHelper = null;
        } catch (Exception e) {
        }
    }

    /**
     * After PRESS_AGAIN_TO_EXIT_TOAST_TIME (3000 ms) the counter goes back to 1, so a second press
     * after that shows the toast again instead of exiting.
     */
    private void pressAgainTimeCounter() {
        Handler handler = new Handler();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                setiBackPressedCounter(1);
            }
        };
        handler.postDelayed(r, PRESS_AGAIN_TO_EXIT_TOAST_TIME);
    }

    public int getiBackPressedCounter() {
        return iBackPressedCounter;
    }

    public void setiBackPressedCounter(int iBackPressedCounter) {
        this.iBackPressedCounter = iBackPressedCounter;
    }

    /**
     * The first press shows a toast and arms a 3-second window. A second press inside it runs
     * super.onBackPressed, broadcasts MODE_CHANGE and stops both services. Free users who are
     * online then see the interstitial if it has loaded, and its onAdClosed finishes the activity;
     * every other case finishes directly.
     */
    @Override
    public void onBackPressed() {
        if (getiBackPressedCounter() == 1) {
            Toast.makeText(this, R.string.s_press_back_again_to_exit, Toast.LENGTH_SHORT).show();
            setiBackPressedCounter(2);
            pressAgainTimeCounter();
        } else {
            setiBackPressedCounter(1);
            super.onBackPressed();

            sendBroadcast(new Intent("pl.trailoffroadtoolset.gps.action.MODE_CHANGE"));
            stopRecordingService();
            stopLocationService();
            if (PreferencesUtil.getFullVersion(this)) {
                finish();
            } else {
                if (ConnectionUtil.isOnline(this)) {
                    if (interstitial != null && this.interstitial.isLoaded()) {
                        interstitial.show();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Pauses the player if it is playing, logging an IllegalStateException from a player in a bad
     * state, then releases it and sets the field to null. The next playAlarm has to create a new
     * one.
     */
    private void stopAlarm() {
        synchronized (mediaPlayerLock) {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "stopAlarm: "+e.getLocalizedMessage());
                }
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * An existing player is started if it is not already playing. With no player, this call only
     * creates one, with a completion listener that releases it again; the next call, about 67 ms
     * later from the refresh loop, starts it.
     */
    private void playAlarm() {
        synchronized (mediaPlayerLock) {
            if (mediaPlayer != null) {
                try {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "playAlarm: "+e.getLocalizedMessage());
                }
            } else {
                mediaPlayer = MediaPlayer.create(TrailOffRoad.this, R.raw.alarm);
                mediaPlayer.setVolume(VOLUME, VOLUME);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });
            }
        }
    }

    /**
     * Converts the Surface rotation constant to degrees; ROTATION_270, and any other value, maps
     * to -90.
     */
    public int getRotation(Context context) {
        final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            default:
                return -90;
        }
    }

    /**
     * Equal width and height count as landscape.
     */
    private boolean isPortrait() {
        return screenWidth < screenHeight;
    }

    /**
     * Only calls super; the 1231 request that opens the location settings gets no handling of its
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void stopLocationService() {
        stopService(new Intent(TrailOffRoad.this, LocationService.class));
    }

    /**
     * Sets the recording service's total distance to 0 when a counter exists, and shows
     * tempResetCount. stopRecording saves getMetaTotalDistance, a different getter from the
     * getTotalDistance that onResume displays.
     */
    public void resetMetersCounter() {
        if (RecordingServiceImplementation.getMetersCounter() != null) {
            RecordingServiceImplementation.getMetersCounter().setTotalDistance(0);
        }
        setDistanceInTextView(tempResetCount);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                        .setAction("reset_meters_counter")
                        .setLabel("")
                        .build()
        );
    }

    /**
     * Refresh loop of the inclinometer display. _run is volatile so that setRunning(false) from
     * onPause is seen by the loop. Each pass posts one Runnable to mHandler and then sleeps 67 ms,
     * about 15 refreshes per second.
     */
    class UpdateThread extends Thread {
        private volatile boolean _run = false;

        public UpdateThread() {

        }

        public void setRunning(boolean run) {
            _run = run;
        }

        @Override
        public void run() {
            while (_run) {
                try {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            // Hides the warning overlay on every refresh.
                            if (warning != null)
                                warning.setVisibility(View.GONE);
                            // Pitch is shown as the calibrated pitch minus 90, which is 0 at 90
                            // degrees; a calibrated pitch of 100 shows 10 and one of 75 shows -15
                            // before formatting.
                            pitchTextView.setText(getRollString(-(90 - compass.getAvgPitchCalibrated())));
                            // Gold is shown only when past the warning threshold and not past the
                            // alarm threshold, red when past the alarm threshold, blue otherwise.
                            // Every branch calls checkAndPlayAlarm, so the sound is re-evaluated
                            // on each refresh.
                            if (isPitchWarning() && !isPitchAlarm()) {
                                pitchAlarmView.setText(getResources().getString(R.string.s_warning));
                                pitchTextView.setTextColor(fontGold);
                                pitchAlarmView.setTextColor(fontGold);
                                inclinometerBackLayout.setBackgroundDrawable(panelGold);
                                checkAndPlayAlarm();
                            } else if (isPitchAlarm()) {

                                pitchAlarmView.setText(getResources().getString(R.string.s_alarm));
                                pitchTextView.setTextColor(fontRed);
                                pitchAlarmView.setTextColor(fontRed);
                                inclinometerBackLayout.setBackgroundDrawable(panelRed);
                                checkAndPlayAlarm();
                            } else {
                                pitchAlarmView.setText("");
                                pitchTextView.setTextColor(fontStandard);
                                pitchAlarmView.setTextColor(fontBlue);
                                inclinometerBackLayout.setBackgroundDrawable(panelBlue);
                                checkAndPlayAlarm();
                            }

                            // Roll uses the calibrated roll directly, with the same gold, red and
                            // blue levels as pitch, compared against the roll thresholds.
                            rollTextView.setText(getRollString(compass.getAvgRollCalibrated()));
                            if (isRollWarning() && !isRollAlarm()) {
                                rollAlarmView.setText(getResources().getString(R.string.s_warning));
                                rollTextView.setTextColor(fontGold);
                                rollAlarmView.setTextColor(fontGold);
                                inclinometerSideLayout.setBackgroundDrawable(panelGold);
                                checkAndPlayAlarm();
                            } else if (isRollAlarm()) {
                                inclinometerSideLayout.setBackgroundDrawable(panelRed);
                                rollAlarmView.setText(getResources().getString(R.string.s_alarm));
                                rollTextView.setTextColor(fontRed);
                                rollAlarmView.setTextColor(fontRed);
                                checkAndPlayAlarm();
                            } else {
                                inclinometerSideLayout.setBackgroundDrawable(panelBlue);
                                rollAlarmView.setTextColor(fontBlue);
                                rollTextView.setTextColor(fontStandard);
                                rollAlarmView.setText("");
                                checkAndPlayAlarm();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Do nothing
                }

                // The sleep runs even when posting threw, so the loop keeps its pace.
                try {
                    // Always sleep to fix refresh rate (approx. 15fps)
                    sleep(67);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    private void startRecordingService() {
        startService(new Intent(this, RecordingServiceImplementation.class));
    }

    private void stopRecordingService() {
        stopService(new Intent(this, RecordingServiceImplementation.class));
    }

    private void startLocationService() {
        startService(new Intent(this, LocationService.class));
        sendBroadcast(new Intent("pl.trailoffroadtoolset.gps.action.MODE_CHANGE"));
    }

    /**
     * Rounds to a whole number padded to five digits (DecimalFormat uses HALF_EVEN by default) and
     * spaces the digits with a point after the second. For example, 1234.6 becomes "01235" and
     * then "0 1.2 3 5". A value of 100000 or more has six digits, and find keeps only the first
     * five.
     */
    public static String getFormattedDistance(float distanceUpdate) {
        String dist = (new DecimalFormat("00000")).format(distanceUpdate);
        String[] parts = {"", "", "", "", "", ""};
        String regex = "(\\d)(\\d)(\\d)(\\d)(\\d)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(dist);
        m.find();
        parts[1] = m.group(1);
        parts[2] = m.group(2);
        parts[3] = m.group(3);
        parts[4] = m.group(4);
        parts[5] = m.group(5);
        String formattedDistance = parts[1] + " " + parts[2] + "." + parts[3] + " " + parts[4] + " " + parts[5];
        return formattedDistance;
    }

    /**
     * -1 is the value DistanceUpdateReceiver gets when the extra is missing, so that value leaves
     * the display unchanged.
     */
    private void setDistanceInTextView(float distanceUpdate) {
        if (distanceUpdate != -1) {
            String temp = getFormattedDistance(distanceUpdate);
            metersCounter.setText(temp);
        }
    }

    /**
     * Formats an angle value for the digital readout.
     */
    private String getRollString(float alpha) {

        // Formats to at least four whole digits, and the regex keeps the last three of the first
        // four digits matched. For example, 12.7 becomes "0013" and is shown as "  0 1 3". The
        // minus sign is not matched, so -12.7 gives the same text.
        String alphaTmp = (new DecimalFormat("0000")).format(alpha);

        String[] parts = {"", "", "", ""};

        String regex = "(\\d)(\\d)(\\d)(\\d)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(alphaTmp);
        m.find();

        alphaTmp = "";
        parts[1] = m.group(2);
        parts[2] = m.group(3);
        parts[3] = m.group(4);
        if (alpha < 0.0f) {
            alphaTmp = "  " + parts[1] + " " + parts[2] + " " + parts[3];
        } else {
            alphaTmp = "  " + parts[1] + " " + parts[2] + " " + parts[3];
        }

        return alphaTmp + "";
    }

    /**
     * True when either axis is past its warning or its alarm threshold, checked only while neither
     * calibrated value is exactly 0. When soundAlarm is set, it also calls playAlarm itself.
     */
    private boolean isAlarm() {
        boolean isAlarmCond = false;
        if (compass.getAvgPitchCalibrated() != 0 && compass.getAvgRollCalibrated() != 0) {
            if ((Math.abs(compass.getAvgRollCalibrated()) - rollAlarm) > 0
                    || (Math.abs(90 - compass.getAvgPitchCalibrated()) - pitchAlarm) > 0
                    || (Math.abs(compass.getAvgRollCalibrated()) - rollWarning > 0)
                    || (Math.abs(90 - compass.getAvgPitchCalibrated())
                    - pitchWarning > 0)) {
                isAlarmCond = true;
                if (soundAlarm) {
                    playAlarm();
                }
            }
        }
        return isAlarmCond;
    }

    private boolean isRollWarning() {
        // Strictly greater: with a threshold of 20, a roll of -20.5 warns and a roll of exactly 20
        // does not.
        return Math.abs(compass.getAvgRollCalibrated()) - rollWarning > 0;
    }

    private boolean isPitchWarning() {
        // A calibrated pitch of exactly 0 is never a warning or an alarm; otherwise the distance
        // from 90 must exceed the threshold, so with a threshold of 20 a pitch of 65 warns.
        return compass.getAvgPitchCalibrated() != 0
                && Math.abs(90 - compass.getAvgPitchCalibrated())
                - pitchWarning > 0;
    }

    private boolean isRollAlarm() {
        return Math.abs(compass.getAvgRollCalibrated()) - rollAlarm > 0;
    }

    private boolean isPitchAlarm() {
        return compass.getAvgPitchCalibrated() != 0
                && Math.abs(90 - compass.getAvgPitchCalibrated())
                - pitchAlarm > 0;
    }

    public int getScreenDpi() {
        return screenDpi;
    }

    public void setScreenDpi(int screenDpi) {
        this.screenDpi = screenDpi;
    }

    public int getGlowMargin() {
        return glowMargin;
    }

    public void setGlowMargin(int glowMargin) {
        this.glowMargin = glowMargin;
    }

    /**
     * Does nothing while the sound is off. Otherwise it plays when isAlarm holds and stops the
     * alarm when it does not; stopping releases the player, so the next alarm starts on a new one.
     */
    private void checkAndPlayAlarm() {
        if (soundAlarm) {
            if (isAlarm()) {
                playAlarm();
            } else {
                stopAlarm();
            }
        }
    }

}
