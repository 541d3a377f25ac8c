/*
 * Shows a swipeable tutorial of seven pre-inflated pages in a ViewPager with a circle page
 * indicator, and records in preferences that it has been shown. onCreate sets up the analytics
 * tracker, loads the layout, then builds the pages and adapter in setupViews. The inner adapter
 * shares the activity's button and indicator fields and toggles their visibility as pages change.
 * The resume button opens TrailOffRoad and closes this screen; onStart and onStop report the
 * visible span to Google Analytics.
 */
package pl.obnoria.trailoffroadtoolset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Vector;

import pl.obnoria.config.TrailOffroadApp;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;

public class Info extends Activity {

    public static final int PAGES_COUNT = 6;
    private static final String TAG = "Info";
    private CustomPagerAdapter adapter;
    private CirclePageIndicator circleIndicator;
    private ImageButton button;
    private Button okBtn;

    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        TrailOffroadApp application = (TrailOffroadApp) getApplication();
        tracker = application.getTracker(TrailOffroadApp.TrackerName.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        setContentView(R.layout.info);
        // The flag is written as soon as the tutorial opens, before the user swipes any page or
        // presses resume.
        PreferencesUtil.setInfoShown(this, true);

        setupViews();
    }

    private void setupViews() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pages are inflated with no parent; the adapter adds them to and removes them from the
        // pager container on demand.
        RelativeLayout llPage1 = (RelativeLayout) inflater.inflate(R.layout.tutorial_page_1, null);
        RelativeLayout llPage2 = (RelativeLayout) inflater.inflate(R.layout.tutorial_page_2, null);
        RelativeLayout llPage3 = (RelativeLayout) inflater.inflate(R.layout.tutorial_page_3, null);
        RelativeLayout llPage4 = (RelativeLayout) inflater.inflate(R.layout.tutorial_page_4, null);
        RelativeLayout llPage5 = (RelativeLayout) inflater.inflate(R.layout.tutorial_page_5, null);
        RelativeLayout llPage6 = (RelativeLayout) inflater.inflate(R.layout.tutorial_page_6, null);
        RelativeLayout llPage7 = (RelativeLayout) inflater.inflate(R.layout.tutorial_page_7, null);

        // button and circleIndicator must be assigned before the pager first lays out, because
        // setPrimaryItem reads both then.
        button = (ImageButton) findViewById(R.id.tutorial_resume_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Info.this, TrailOffRoad.class);
                // CLEAR_TOP drops activities above an existing TrailOffRoad in the task, and
                // finish removes the tutorial so Back does not return to it.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                finish();
            }
        });


        // Insertion order is swipe order; the last entry is the page on which the resume button
        // appears.
        Vector<View> pages = new Vector<View>();
        pages.add(llPage1);
        pages.add(llPage2);
        pages.add(llPage3);
        pages.add(llPage4);
        pages.add(llPage5);
        pages.add(llPage6);
        pages.add(llPage7);

        ViewPager vp = (ViewPager) findViewById(R.id.tutorial_viewpager);
        // Keeps one page on each side of the current one attached; farther pages go through
        // destroyItem and are later re-added from the same View objects.
        vp.setOffscreenPageLimit(1);
        // Stored in a field because setPrimaryItem reads the page count through it.
        adapter = new CustomPagerAdapter(this, pages);
        vp.setAdapter(adapter);

        circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circleIndicator.setViewPager(vp);

        circleIndicator.setFillColor(Color.WHITE);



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
     * Serves fixed, already-inflated views instead of creating them, so each View object is reused
     * whenever its position comes back.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private Vector<View> pages;

        public CustomPagerAdapter(Context context, Vector<View> pages) {
            mContext = context;
            this.pages = pages;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The resume button replaces the page indicator on the last page
            if (position == adapter.getCount()-1)
            {
                // With seven pages, position 6 shows the button and hides the indicator, and
                // positions 0 to 5 do the reverse; INVISIBLE keeps the layout space of the hidden
                // view.
                button.setVisibility(View.VISIBLE);
                circleIndicator.setVisibility(View.INVISIBLE);
            }
            else
            {
                button.setVisibility(View.INVISIBLE);
                circleIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = pages.get(position);

            // A view can have only one parent, so this relies on destroyItem having removed it
            // before its position is instantiated again.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself, so matching view and
            // key decides ownership.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
