/*
 * Static helpers for an Activity's UI: they build progress dialogs, show a one-button alert,
 * switch the keep-screen-on window flag and read display density and size. The dialog builders
 * return null, or show nothing, when the Activity is null or finishing. For that reason callers
 * pair getProgressDialog or getSpinnerProgressDialog with dismissProgressDialog, which accepts
 * null.
 */
package pl.obnoria.trailoffroadtoolset.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class ActivityUtil {
	
	public final static int TABLET_7_INCH_600 = 600;
	public final static int TABLET_10_INCH_720 = 720;
	
	@SuppressWarnings("unused")
	private static final String TAG = "ActivityUtil";

	public static boolean isLowMemory(Activity act){
		Log.i(TAG," totalMemory " + Runtime.getRuntime().totalMemory()+"\n");
		Log.i(TAG," freeMemory  " + Runtime.getRuntime().freeMemory()+"\n");
		Log.i(TAG," maxMemory   " + Runtime.getRuntime().maxMemory()+"\n");
		return false;
	}
	
	public static int getDensityDpi(Context ctx){
		// Falls back to DisplayMetrics.DENSITY_DEFAULT (160 dpi) when no context is given.
		int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
		if(ctx != null){
			densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
		}
		return densityDpi;
	}

	/**
	 * Builds the dialog without showing it: a cancelable horizontal bar running 0 to 100. It
	 * returns null when the Activity is null or finishing, so callers must check before calling
	 * show().
	 */
	public static ProgressDialog getProgressDialog(final Activity act ,String message , DialogInterface.OnCancelListener onCancelListener ){
		
		ProgressDialog showPD = null;
		if(act != null && !act.isFinishing()){
			showPD = new ProgressDialog(act);
			
			showPD.setCancelable(true);
			// A touch outside is ignored, so only the back key cancels, and that triggers
			// onCancelListener.
			showPD.setCanceledOnTouchOutside(false);
			showPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			showPD.setProgress(0);
			showPD.setMax(100);
			showPD.setMessage(message);
			showPD.setOnCancelListener(onCancelListener);
		}
		
		return showPD;
	}
	
	/**
	 * Get Spinner progress dialog
	 * @param act
	 * @param message
	 * @param onCancelListener
	 * @return
	 */
	public static ProgressDialog getSpinnerProgressDialog(final Activity act ,String message , DialogInterface.OnCancelListener onCancelListener ){
		
		// Follows the same rules as getProgressDialog but uses an indeterminate spinner, so no
		// progress range is set.
		ProgressDialog showPD = null;
		if(act != null && !act.isFinishing()){
			showPD = new ProgressDialog(act);
			
			showPD.setCancelable(true);
			showPD.setCanceledOnTouchOutside(false);
			showPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			showPD.setMessage(message);
			showPD.setOnCancelListener(onCancelListener);
		}
		
		return showPD;
	}
	
	/**
	 * Dismiss Progress Dialog
	 * @param progressDialog
	 */
	public static void dismissProgressDialog(ProgressDialog progressDialog){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Set keep screen on
	 * @param keepScreenOn
	 */
	public static void setKeepScreenOn(Activity act, boolean keepScreenOn){
		// There is no null check, so act must be non-null and have a window.
		if(keepScreenOn){
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else{
			act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Show Alert Dialog
	 * @param act
	 * @param title
	 * @param message
	 * @param buttonLabel
	 */
	public static void showAlertDialog(final Activity act, String title, String message, String buttonLabel){
		// Nothing is shown for a null or finishing Activity; the single neutral button only
		// cancels the dialog.
		if(act != null && !act.isFinishing()){
			AlertDialog.Builder dialog = new AlertDialog.Builder(act);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setCancelable(true);
			dialog.setNeutralButton(buttonLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
		     }});
			dialog.show();
		}
	}
	
	/**
	 * Get screen resolution
	 * @param ctx
	 * @return
	 */
	public static Point getScreenResolution(Context ctx){		
		Point size = new Point();
				
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// Display.getSize exists from API 13 (HONEYCOMB_MR2); older devices use the separate width
		// and height getters. ctx is not null-checked here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			display.getSize(size);
		}
		else{			
			// deprecated
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		
		return size;
	}
	
	
}
