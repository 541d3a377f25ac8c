/*
 * Splash screen that records the display orientation and then, after a fixed delay, opens the next
 * screen. Each resume stores whether the rotation is 0, which Settings reads to show or hide its
 * lock-screen option, and posts a delayed launch. onPause clears the handler, so leaving early
 * cancels the launch. The launch goes to TrailOffRoad only when both the disclaimer and info flags
 * are set, otherwise to Disclaimer, and the splash finishes so it is not returned to.
 */
package pl.obnoria.trailoffroadtoolset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import pl.obnoria.config.TrailOffroadApp;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;

public class Splash extends Activity {
	private final static String TAG = Splash.class.getSimpleName();
	
	/**
	 * Delay in milliseconds before the posted launch runs.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	private Tracker tracker;
	/**
	 * Created with the activity on the main thread, so the posted launch runs on that thread.
	 */
	private final Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrailOffroadApp application = (TrailOffroadApp) getApplication();
		tracker = application.getTracker(TrailOffroadApp.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	
		setContentView(R.layout.splash);
	}

	/** Called after {@link #onCreate} or after {@link #onRestart} when  the activity had been stopped, but is now again being displayed to the user. */
	@Override
	protected void onResume() {
		super.onResume();
		// Only Surface.ROTATION_0 maps to 0, so any other current orientation stores false.
		if(getRotation(Splash.this) == 0 ) {
			PreferencesUtil.setHardwareRotationOk(this, true);
		} else {
			PreferencesUtil.setHardwareRotationOk(this, false);
		}
		
		handler.postDelayed(new Runnable(){
			public void run() {
				Intent mainIntent = null;
				if(PreferencesUtil.getDisclaimerAgreed(Splash.this) && PreferencesUtil.getInfoShown(Splash.this)) {
					mainIntent = new Intent(Splash.this, TrailOffRoad.class);
				} else {
					mainIntent = new Intent(Splash.this, Disclaimer.class);
				}
				Splash.this.startActivity(mainIntent);
				Splash.this.finish();
			}
		}, SPLASH_DISPLAY_LENGHT);
	}
	/** Drops the pending launch; the next resume posts it again. */
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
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
	/**
	 * Maps Surface rotation constants to degrees; ROTATION_270 and any other value fall to the
	 * default and give -90.
	 */
	public int getRotation(Context context){
	    final int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();  
		        switch (rotation){  
		            case Surface.ROTATION_0: { return 0; }  
		            case Surface.ROTATION_90: { return 90; }  
		            case Surface.ROTATION_180: { return 180; }  
		            default: { return -90; }  
		        }  
	}
}
