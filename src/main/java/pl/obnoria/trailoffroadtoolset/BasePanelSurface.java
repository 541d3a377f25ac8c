/*
 * Draws a car bitmap inside a ring, with two pairs of threshold arcs, on a transparent SurfaceView
 * that a background thread redraws about every 50 ms. The constructor picks the bitmap by night
 * mode, screen size and panel kind, sizes the ring from it, and reads the warning and alarm limits
 * from preferences; the arc ovals are fixed once the first layout gives the view a size.
 * surfaceCreated starts the drawing thread and surfaceDestroyed stops and joins it. In night mode
 * each frame swaps the bitmap and recolours the ring and arcs by comparing the shared compass
 * readings with the limits: roll for the side panel, pitch for the back panel.
 */
package pl.obnoria.trailoffroadtoolset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import pl.obnoria.gps.Compass;
import pl.obnoria.trailoffroadtoolset.util.ActivityUtil;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;

public class BasePanelSurface extends SurfaceView implements SurfaceHolder.Callback {

	protected static final int BACK_PANEL = 0;
	protected static final int SIDE_PANEL = 1;
	protected String TAG = getClass().getSimpleName();
	protected Bitmap mBitmapDefault;
	/**
	 * In night mode, onDraw points mBitmap at the gold, red or silver bitmap on every frame, so
	 * these must hold bitmaps before night-mode drawing starts.
	 */
	protected Bitmap mBitmapRed;
	protected Bitmap mBitmapGold;
	protected Bitmap mBitmapSilver;
	protected SecondThread thread;
	protected Paint paintBitmap;
	protected Paint paintCircleOuter;
	protected Paint paintCircleMiddle;
	protected Paint paintCircleInner;
	/**
	 * Insets in pixels of the middle and inner ovals from the ring; the constructor lowers them to
	 * 1 and 2 on low and medium density screens.
	 */
	protected int middleCircleOffset = 3;
	protected int innerCircleOffset = 6;
	
	protected int panelMode = this instanceof PanelSideSurface ? SIDE_PANEL : BACK_PANEL;
	protected Context context;
	protected BasePanelSurface panelSurface;
	protected boolean nightMode;
	/**
	 * The bitmap drawn each frame; its width sets r, so it decides the ring size.
	 */
	protected Bitmap mBitmap;
	protected Matrix panelMatrix;
	/**
	 * Angle in degrees by which onDraw rotates the bitmap about its centre, used for both panel
	 * kinds.
	 */
	protected float pitchToShow;
	protected float rollToShow;
	/**
	 * Ring radius in pixels, two thirds of the bitmap width: a car 120 px wide gives r = 80.
	 */
	protected int r;
	
	protected Path middleCirclePath;
	protected RectF middleCircle;
	protected Path innerCirclePath;
	protected RectF innerCircle;
	/**
	 * Static, so every panel reads the same compass, and setCompass on any one instance changes it
	 * for all of them.
	 */
	protected static Compass compass;
	
	/**
	 * Limits in degrees, read once in the constructor; an existing panel does not see later
	 * preference changes.
	 */
	protected int rollWarning;
	protected int rollAlarm;
	protected int pitchWarning;
	protected int pitchAlarm;

	public BasePanelSurface(final Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		context = _context;
		panelSurface = this;
		// panelMode already tells the side panel from the back panel here, so the bitmap below,
		// which sizes the circle, is the panel's own car.
		nightMode = PreferencesUtil.getNightMode(context);
		
		// Eight bitmaps in all: day or night silver, phone or tablet, roll or pitch. A screen
		// counts as a tablet when its shorter side is at least TABLET_7_INCH_600.
		if (!nightMode) {
			Point size = ActivityUtil.getScreenResolution(_context);
			int minSideLength = Math.min(size.x, size.y);
			if (minSideLength >= ActivityUtil.TABLET_7_INCH_600) {
				if (this.panelMode == SIDE_PANEL) {
					mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_tablet);
				} else {
					mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_tablet);
				}
				
			} else {
				if (this.panelMode == SIDE_PANEL) {
					mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll);
				} else {
					mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch);
				}
			}
		} else {
			Point size = ActivityUtil.getScreenResolution(_context);
			int minSideLength = Math.min(size.x, size.y);
			if (minSideLength >= ActivityUtil.TABLET_7_INCH_600) {
				if (this.panelMode == SIDE_PANEL) {
					mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_night_silver_tablet);
				} else {
					mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_night_silver_tablet);
				}
				
			} else {
				if (this.panelMode == SIDE_PANEL) {
					mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_roll_night_silver);
				} else {
					mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_pitch_night_silver);
				}
			}
		}
		
		// Other densities keep the defaults of 3 and 6.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
			middleCircleOffset = 1;
			innerCircleOffset = 2;
		} else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			middleCircleOffset = 1;
			innerCircleOffset = 2;
		}
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Paints are made here, before any drawing, because the drawing thread starts only once
		// the surface is created.
		preparePaintObjects();
		
        panelMatrix = new Matrix();
        r = (int) (mBitmap.getWidth() / 1.5f);
	        
        middleCirclePath = new Path();
        // getWidth and getHeight are still 0 at this point, so these rects are placeholders until
        // the layout listener sets them.
        middleCircle = new RectF(getWidth() - r + 1, getHeight() - r
				, getWidth() + r + 1, getHeight() + r);
        
        innerCirclePath = new Path();
        innerCircle = new RectF(getWidth() - r + 1, getHeight() - r
				, getWidth() + r + 1, getHeight() + r);
        
        // Puts the surface above the window and makes unpainted pixels transparent, so whatever
        // lies behind shows around the car.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        rollWarning = PreferencesUtil.getRollWarning(context);
		rollAlarm = PreferencesUtil.getRollAlarm(context);
		pitchWarning = PreferencesUtil.getPitchWarning(context);
		pitchAlarm = PreferencesUtil.getPitchAlarm(context);
		
		// the warning ovals depend on the view size, known only after layout
		ViewTreeObserver vto = panelSurface.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

            @Override 
            public void onGlobalLayout() {
                ViewTreeObserver obs = panelSurface.getViewTreeObserver();
                // Removed on its first call, so the ovals are set only once; a later change in
                // view size does not move them.
                obs.removeGlobalOnLayoutListener(this);
    	        // Oval centred on the view, shifted 1 px right and inset by the offset on each
    	        // side. Example: a 400x300 view with r 80 and offset 3 gives left 124, top 73,
    	        // right 278, bottom 227.
    	        middleCircle.set(panelSurface.getWidth() / 2 - r + 1 + middleCircleOffset, panelSurface.getHeight() / 2 - r + middleCircleOffset
    					, panelSurface.getWidth() / 2 + r + 1 - middleCircleOffset, panelSurface.getHeight() / 2 + r - middleCircleOffset);
    	
    	        // Same rule with the larger inner offset: with offset 6, the same view gives 127,
    	        // 76, 275, 224.
    	        innerCircle.set(panelSurface.getWidth() / 2 - r + 1 + innerCircleOffset, panelSurface.getHeight() / 2 - r + innerCircleOffset
    					, panelSurface.getWidth() / 2 + r + 1 - innerCircleOffset, panelSurface.getHeight() / 2 + r - innerCircleOffset);
            } 
        }); 
	}
	
	/**
	 * Called by the drawing thread with a locked canvas. The canvas is null when locking failed,
	 * and that frame is skipped.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (canvas != null) {
			// CLEAR wipes the previous frame to transparent rather than to a colour, so the panel
			// stays see-through.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR); // rysowanie tla
			
			// Day mode skips this block and keeps the bitmap and paint colour set at construction.
			if (nightMode) {
				if (this.panelMode == SIDE_PANEL) {
					// Alarm wins over warning. With warning 20 and alarm 35, a roll of -25 turns
					// gold, 40 turns red and 10 stays silver.
					if (isRollWarning() && !isRollAlarm()) {
						// Set resources
						mBitmap = mBitmapGold;
						paintCircleInner.setColor(getResources().getColor(R.color.panel_gold));
						paintCircleMiddle.setColor(getResources().getColor(R.color.panel_gold));
						paintCircleOuter.setColor(getResources().getColor(R.color.panel_gold));
					} else if (isRollAlarm()) {
						// Set resources
						mBitmap = mBitmapRed;
						paintCircleInner.setColor(getResources().getColor(R.color.panel_red));
						paintCircleMiddle.setColor(getResources().getColor(R.color.panel_red));
						paintCircleOuter.setColor(getResources().getColor(R.color.panel_red));
					} else {
						// Set resources
						mBitmap = mBitmapSilver;
						paintCircleInner.setColor(getResources().getColor(R.color.font_silver_night));
						paintCircleMiddle.setColor(getResources().getColor(R.color.font_silver_night));
						paintCircleOuter.setColor(getResources().getColor(R.color.font_silver_night));
					}
				} else if (this.panelMode == BACK_PANEL) {
					// Same choice, made by the pitch's distance from 90: with warning 20, a pitch
					// of 65 is 25 away and turns gold.
					if (isPitchWarning() && !isPitchAlarm()) {
						// Set resources
						mBitmap = mBitmapGold;
						paintCircleInner.setColor(getResources().getColor(R.color.panel_gold));
						paintCircleMiddle.setColor(getResources().getColor(R.color.panel_gold));
						paintCircleOuter.setColor(getResources().getColor(R.color.panel_gold));
					} else if (isPitchAlarm()) {
						// Set resources
						mBitmap = mBitmapRed;
						paintCircleInner.setColor(getResources().getColor(R.color.panel_red));
						paintCircleMiddle.setColor(getResources().getColor(R.color.panel_red));
						paintCircleOuter.setColor(getResources().getColor(R.color.panel_red));
					} else {
						// Set resources
						mBitmap = mBitmapSilver;
						paintCircleInner.setColor(getResources().getColor(R.color.font_silver_night));
						paintCircleMiddle.setColor(getResources().getColor(R.color.font_silver_night));
						paintCircleOuter.setColor(getResources().getColor(R.color.font_silver_night));
					}
				}

			}

	        // Reset first, since post calls build up. The rotation is about the bitmap's own
	        // centre, and the translation then centres the bitmap on the canvas.
	        panelMatrix.reset();
	        panelMatrix.postRotate(pitchToShow, mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
	        panelMatrix.postTranslate(canvas.getWidth() / 2f - mBitmap.getWidth() / 2
	        		, canvas.getHeight() / 2f - mBitmap.getHeight() / 2);
	        canvas.drawBitmap(mBitmap, panelMatrix, paintBitmap);
	        // Ring of radius r around the canvas centre, the same point the bitmap is moved to.
	        canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, r, paintCircleOuter);
			
			middleCirclePath.reset();
			// Angles run in degrees clockwise from the right. An alarm of 30 draws an arc from -30
			// to 30 and its mirror from 150 to 210, each spanning twice the limit; both panel
			// kinds use the pitch limits here.
			middleCirclePath.addArc(middleCircle, -pitchAlarm, pitchAlarm * 2);
			middleCirclePath.addArc(middleCircle, -pitchAlarm + 180, pitchAlarm * 2);
			canvas.drawPath(middleCirclePath, paintCircleMiddle);
			
			innerCirclePath.reset();
			// Same layout with the warning limit, so with limits of 20 and 30 the inner arcs are
			// the shorter pair.
			innerCirclePath.addArc(innerCircle, -pitchWarning, pitchWarning * 2);
			innerCirclePath.addArc(innerCircle, -pitchWarning + 180, pitchWarning * 2);
			canvas.drawPath(innerCirclePath, paintCircleInner);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread each time the surface is created, since a finished Thread cannot be started
		// again.
		thread = new SecondThread(getHolder(), this);
		thread.setRunning(true);
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Joins until the thread has ended, retrying after any interrupt, so drawing has stopped
		// before the surface goes away.
		boolean retry = true;
		thread.setRunning(false);
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Drawing loop: lock, draw, post, then sleep 50 ms, which is at most about 20 frames a second.
	 */
	class SecondThread extends Thread {
		/**
		 * Volatile, so a setRunning(false) made from the UI thread is seen by the loop at its next
		 * check.
		 */
		private volatile boolean _run = false;
		private SurfaceHolder surfaceHolder;
		private BasePanelSurface mySurface;

		public SecondThread(SurfaceHolder surfaceHolder, BasePanelSurface mySurface) {
			this.surfaceHolder = surfaceHolder;
			this.mySurface = mySurface;
		}

		public void setRunning(boolean run) {
			this._run = run;
		}

		@SuppressLint("WrongCall")
		@Override
		public void run() {
			while (_run) {
				Canvas c = null;
				try {
					// lockCanvas can return null when the surface is not ready; onDraw ignores
					// null, and the finally block posts only a canvas that was locked.
					c = surfaceHolder.lockCanvas(null);
					synchronized (surfaceHolder) {
						// onDraw is called directly here instead of through invalidate, hence the
						// WrongCall suppression.
						mySurface.onDraw(c);
					}
				} finally {
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Builds the four paints in one colour chosen from the night-mode preference. The bitmap paint
	 * fills; the three circle paints stroke at 5 px, or at 2 and 3 on low and medium density.
	 */
	protected void preparePaintObjects() {
		int color;
		float strokeWidth = 5;
		
		if (PreferencesUtil.getNightMode(context)) {
			color = context.getResources().getColor(R.color.font_silver_night);
		} else {
			color = context.getResources().getColor(R.color.font_standard);
		}
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
			strokeWidth = 2;
		} else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			strokeWidth = 3;
		}
		
		paintBitmap = new Paint();
		paintBitmap.setColor(color);
		paintBitmap.setAntiAlias(true);
		paintBitmap.setFilterBitmap(true);
		paintBitmap.setDither(true);
		paintBitmap.setStrokeWidth(1);
		paintBitmap.setStyle(Paint.Style.FILL_AND_STROKE);
		
		paintCircleOuter = new Paint();
		paintCircleOuter.setColor(color);
		paintCircleOuter.setAntiAlias(true);
		paintCircleOuter.setFilterBitmap(true);
		paintCircleOuter.setDither(true);
		paintCircleOuter.setStrokeWidth(strokeWidth);
		paintCircleOuter.setStyle(Paint.Style.STROKE);
		
		paintCircleMiddle = new Paint();
		paintCircleMiddle.setColor(color);
		paintCircleMiddle.setAntiAlias(true);
		paintCircleMiddle.setFilterBitmap(true);
		paintCircleMiddle.setDither(true);
		paintCircleMiddle.setStrokeWidth(strokeWidth);
		paintCircleMiddle.setStyle(Paint.Style.STROKE);
		
		paintCircleInner = new Paint();
		paintCircleInner.setColor(color);
		paintCircleInner.setAntiAlias(true);
		paintCircleInner.setFilterBitmap(true);
		paintCircleInner.setDither(true);
		paintCircleInner.setStrokeWidth(strokeWidth);
		paintCircleInner.setStyle(Paint.Style.STROKE);
		
	}

	public Compass getCompass() {
		return compass;
	}

	/**
	 * Night-mode drawing reads the compass on every frame, so it has to be set before the drawing
	 * thread runs in night mode.
	 */
	public void setCompass(Compass compass) {
		this.compass = compass;
	}

	@SuppressWarnings("unused")
	private boolean isWarning() {
		return Math.abs(compass.getAvgRollCalibrated()) - rollWarning > 0 ||
				Math.abs(90 - compass.getAvgPitchCalibrated()) - pitchWarning > 0;
	}
	
	@SuppressWarnings("unused")
	private boolean isAlarm() {
		return Math.abs(compass.getAvgRollCalibrated()) - rollAlarm > 0 ||
				Math.abs(90 - compass.getAvgPitchCalibrated()) - pitchAlarm > 0;
	}
	
	/**
	 * True once the absolute calibrated average roll is above the limit; equal to the limit does
	 * not count.
	 */
	private boolean isRollWarning() {
		return Math.abs(compass.getAvgRollCalibrated()) - rollWarning > 0;
	}
	
	/**
	 * Pitch is measured by its distance from 90, so a reading of 90 gives 0: with a limit of 20,
	 * readings below 70 or above 110 trigger.
	 */
	private boolean isPitchWarning() {
		return Math.abs(90 - compass.getAvgPitchCalibrated()) - pitchWarning > 0;
	}
	
	private boolean isRollAlarm() {
		return Math.abs(compass.getAvgRollCalibrated()) - rollAlarm > 0;
	}
	
	private boolean isPitchAlarm() {
		return Math.abs(90 - compass.getAvgPitchCalibrated()) - pitchAlarm > 0;
	}
}
