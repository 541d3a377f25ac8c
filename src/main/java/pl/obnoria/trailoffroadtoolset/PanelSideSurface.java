package pl.obnoria.trailoffroadtoolset;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import pl.obnoria.trailoffroadtoolset.util.ActivityUtil;

/**
 * Panel that shows the car from the side and is driven by the calibrated roll from compass.
 */
public class PanelSideSurface extends  BasePanelSurface implements SurfaceHolder.Callback {


    public PanelSideSurface(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);

        // SIDE_PANEL selects the roll artwork below.
        panelMode = SIDE_PANEL;

        Point size = ActivityUtil.getScreenResolution(_context);

        // Screens whose shorter side is at least 600 get the tablet artwork
        if (Math.min(size.x, size.y) >= ActivityUtil.TABLET_7_INCH_600)
        {
            // panelMode was set to SIDE_PANEL just above, so this constructor always takes the roll
            // branch.
            if (panelMode == SIDE_PANEL) {
                mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_tablet);
                mBitmapDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_tablet);
                mBitmapSilver = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_night_silver_tablet);
                mBitmapGold = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_night_yellow_tablet);
                mBitmapRed = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_night_red_tablet);
            } else {

                mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_tablet);
                mBitmapDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_tablet);
                mBitmapSilver = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_night_silver_tablet);
                mBitmapGold = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_night_yellow_tablet);
                mBitmapRed = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_night_red_tablet);
            }

        }
        else
        {
            if (panelMode == SIDE_PANEL) {
                mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll);
                mBitmapDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll);
                mBitmapSilver = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_night_silver);
                mBitmapGold = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_night_yellow);
                mBitmapRed = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_night_red);
            } else {
                mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch);
                mBitmapDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch);
                mBitmapSilver = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_night_silver);
                mBitmapGold = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_night_yellow);
                mBitmapRed = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_night_red);
            }
        }


        // Starts with the silver night artwork when night mode is on, otherwise with the default;
        // the gold and red bitmaps are loaded but not chosen here.
        if (nightMode) {
            mBitmap = mBitmapSilver;
        } else {
            mBitmap = mBitmapDefault;
        }

    }

    /**
     * Fires whenever the drawing of the {@code SurfaceView} is required. This
     * is where all the stuff to be drawn is coded. All the on-screen elements
     * are drawn again and again, so you should be careful with initializing
     * variables or objects here as it can cause performance issues.
     * <p/>
     * Object allocation in onDraw() causes frequent garbage collections, which
     * affects battery consumption and performance.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Roll is used as read, with no offset, unlike the pitch value in PanelBackSurface.
        rollToShow = PanelSideSurface.compass.getAvgRollCalibrated();
        // Roll and its thresholds are copied into the pitch fields before the base class draws, so
        // whatever super.onDraw reads from those fields reflects roll on this panel.
        pitchToShow = rollToShow;
        pitchAlarm = rollAlarm;
        pitchWarning = rollWarning;

        super.onDraw(canvas);
    }

}
