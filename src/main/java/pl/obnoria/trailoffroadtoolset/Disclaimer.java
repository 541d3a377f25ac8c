/*
 * Shows a scrollable disclaimer before moving on to Info, and stores acceptance in preferences so
 * later launches go straight through. Declining only closes the screen, and analytics is told when
 * the screen starts and stops.
 */
package pl.obnoria.trailoffroadtoolset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import pl.obnoria.config.TrailOffroadApp;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;

public class Disclaimer extends Activity {

	private final static String TAG = "Disclaimer";

	private ImageView agreeBtn;
	private ImageView disagreeBtn;
	private TextView disclaimerText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer);

		disclaimerText = (TextView) findViewById(R.id.disclaimer_text);
		agreeBtn = (ImageView) findViewById(R.id.agree_btn);
		disagreeBtn = (ImageView) findViewById(R.id.disagree_btn);

		// No return follows, so after finish() the rest of onCreate still runs and sets up the
		// listeners and tracking.
		if (PreferencesUtil.getDisclaimerAgreed(this)) {
			Intent intent = new Intent(this, Info.class);
			startActivity(intent);
			finish();
		}

		disclaimerText.setMovementMethod(new ScrollingMovementMethod());
		
		agreeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stored before leaving, so the check above skips this screen from then on.
				PreferencesUtil.setDisclaimerAgreed(Disclaimer.this, true);
				Intent intent = new Intent(Disclaimer.this, Info.class);
				startActivity(intent);
				finish();
			}
		});
		
		disagreeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag stays unset, so the disclaimer appears again the next time this
				// activity opens.
				finish();
			}
		});

		// The cast assumes the application object is a TrailOffroadApp; with any other Application
		// class it throws.
		Tracker t = ((TrailOffroadApp) getApplication()).getTracker(TrailOffroadApp.TrackerName.APP_TRACKER);
		t.enableAdvertisingIdCollection(true);
		t.enableAutoActivityTracking(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so analytics sees how long the screen is
		// visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
