/*
 * Builds and at once shows the alert dialogs used as prompts in the free version: on recording, on
 * finishing a recording, on reaching a limit, for night mode and for export. Every method follows
 * one pattern. A title comes from a string resource, sometimes formatted with a limit read from
 * PreferencesUtil, and an HTML message is parsed with Html.fromHtml. There is a Cancel button plus
 * one or two more buttons. Each button forwards to one IFreeVersionDialogsListener callback,
 * skipped when the listener is null, then dismisses the dialog. Which label lands on onPositive or
 * onNeutral differs per method, so callers must check the mapping of the dialog they open.
 */
package pl.obnoria.trailoffroadtoolset.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import pl.obnoria.trailoffroadtoolset.R;

public class FreeVersionDialogs {
	
	/**
	 * Callbacks for the three dialog buttons. The meaning of onPositive and onNeutral depends on
	 * the dialog that invokes them. Closing a dialog with the back key calls none of them, since
	 * no cancel listener is set.
	 */
	public interface IFreeVersionDialogsListener {
		void onPositive();
		void onNeutral();
		void onCancel();
	}

	public static void onRecordButtonClickDialog(final Context context, final IFreeVersionDialogsListener iListener){
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		
		// The title receives the recording limit cast to int and unscaled, while the positive
		// button below receives it divided by 1000.
		adBuilder.setTitle(context.getResources().getString(R.string.s_record_button_dialog_title, (int)PreferencesUtil.getFreeVersionRecordingLimit(context)));
		// The message resource is parsed as HTML, so markup in the string renders as styled text.
		adBuilder.setMessage(Html.fromHtml(context.getResources().getString(R.string.s_record_button_dialog_message )));
		adBuilder.setCancelable(true);
		String cancelStr = context.getResources().getString(R.string.cancel);
		// Cancel notifies the listener before dismissing; the null check lets callers pass no
		// listener at all.
		adBuilder.setNegativeButton(cancelStr,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface diDialog, int id) {
	        	if(iListener != null){
	        		iListener.onCancel();
	        	}
	            diDialog.dismiss();
	        }
		});
		
		// Integer division truncates: a limit of 300000 formats as 300, and 1500 formats as 1.
		adBuilder.setPositiveButton(context.getResources().getString(R.string.s_record,((int)PreferencesUtil.getFreeVersionRecordingLimit(context))/1000),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onPositive();
				}
				diDialog.dismiss();
			}
		});
		
		// Here neutral means the full-version action, unlike the finish and limit dialogs, where
		// neutral is the rate action.
		adBuilder.setNeutralButton(context.getResources().getString(R.string.s_get_full),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onNeutral();
				}
				diDialog.dismiss();
			}
		});
		
		
		// create() then show() displays the dialog at once; nothing is returned, so the caller
		// cannot dismiss it itself.
		Dialog alert = adBuilder.create();
		alert.show();

	}
	
	public static void onRecordFinishDialog(final Context context, final IFreeVersionDialogsListener iListener){
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		
		// The title formats the save limit as returned, without the int cast applied to the
		// recording limit.
		adBuilder.setTitle(context.getResources().getString(R.string.s_record_finish_dialog_title, PreferencesUtil.getFreeVersionSaveLimit(context) ));
		adBuilder.setMessage(Html.fromHtml(context.getResources().getString(R.string.s_record_finish_dialog_message )));
		// The dialog is cancelable, so the back key closes it without any listener call.
		adBuilder.setCancelable(true);
		String cancelStr = context.getResources().getString(R.string.cancel);
		adBuilder.setNegativeButton(cancelStr,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface diDialog, int id) {
	        	if(iListener != null){
	        		iListener.onCancel();
	        	}
	            diDialog.dismiss();
	        }
		});
		
		// In this dialog positive is the full-version action and neutral is rating.
		adBuilder.setPositiveButton(context.getResources().getString(R.string.s_get_full),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onPositive();
				}
				diDialog.dismiss();
			}
		});
		
		adBuilder.setNeutralButton(context.getResources().getString(R.string.s_rate),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onNeutral();
				}
				diDialog.dismiss();
			}
		});
		
		
		Dialog alert = adBuilder.create();
		alert.show();
		
	}
	
	public static void onRecordLimitDialog(final Context context, final IFreeVersionDialogsListener iListener){
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		// Same button mapping as onRecordFinishDialog, but the title is formatted with the
		// recording limit instead of the save limit.
		adBuilder.setTitle(context.getResources().getString(R.string.s_record_limit_dialog_title, (int)PreferencesUtil.getFreeVersionRecordingLimit(context) ));
		adBuilder.setMessage(Html.fromHtml(context.getResources().getString(R.string.s_record_limit_dialog_message )));
		adBuilder.setCancelable(true);
		String cancelStr = context.getResources().getString(R.string.cancel);
		adBuilder.setNegativeButton(cancelStr,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface diDialog, int id) {
	        	if(iListener != null){
	        		iListener.onCancel();
	        	}
	            diDialog.dismiss();
	        }
		});
		
		adBuilder.setPositiveButton(context.getResources().getString(R.string.s_get_full),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onPositive();
				}
				diDialog.dismiss();
			}
		});
		
		adBuilder.setNeutralButton(context.getResources().getString(R.string.s_rate),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onNeutral();
				}
				diDialog.dismiss();
			}
		});
		
		
		Dialog alert = adBuilder.create();
		alert.show();
	}
	
	
	/**
	 * Offers only Cancel and the full-version action, so onNeutral is never called from this
	 * dialog.
	 */
	public static void onNightModeClickDialog(final Context context, final IFreeVersionDialogsListener iListener){
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		adBuilder.setTitle(context.getResources().getString(R.string.s_night_mode_unlock_dialog_title));
		adBuilder.setMessage(Html.fromHtml(context.getResources().getString(R.string.s_night_mode_unlock_dialog_message )));
		adBuilder.setCancelable(true);
		String cancelStr = context.getResources().getString(R.string.cancel);
		adBuilder.setNegativeButton(cancelStr,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface diDialog, int id) {
	        	if(iListener != null){
	        		iListener.onCancel();
	        	}
	            diDialog.dismiss();
	        }
		});
		
		adBuilder.setPositiveButton(context.getResources().getString(R.string.s_get_full),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onPositive();
				}
				diDialog.dismiss();
			}
		});
		
		Dialog alert = adBuilder.create();
		alert.show();
	}
	
	/**
	 * Same layout and mapping as onRecordFinishDialog: positive for the full version, neutral for
	 * rating.
	 */
	public static void onExportClickDialog(final Context context, final IFreeVersionDialogsListener iListener){
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		adBuilder.setTitle(context.getResources().getString(R.string.s_export_or_share_dialog_title));
		adBuilder.setMessage(Html.fromHtml(context.getResources().getString(R.string.s_export_or_share_dialog_message )));
		adBuilder.setCancelable(true);
		String cancelStr = context.getResources().getString(R.string.cancel);
		adBuilder.setNegativeButton(cancelStr,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface diDialog, int id) {
	        	if(iListener != null){
	        		iListener.onCancel();
	        	}
	            diDialog.dismiss();
	        }
		});
		
		adBuilder.setPositiveButton(context.getResources().getString(R.string.s_get_full),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onPositive();
				}
				diDialog.dismiss();
			}
		});
		
		adBuilder.setNeutralButton(context.getResources().getString(R.string.s_rate),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onNeutral();
				}
				diDialog.dismiss();
			}
		});
		
		
		Dialog alert = adBuilder.create();
		alert.show();
	}
	
	/**
	 * Reuses the finish dialog's title and save limit but swaps the roles back: neutral is the
	 * full version and positive starts recording.
	 */
	public static void onRecordButtonClickLimitDialog(final Context context, final IFreeVersionDialogsListener iListener){
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		adBuilder.setTitle(context.getResources().getString(R.string.s_record_finish_dialog_title, PreferencesUtil.getFreeVersionSaveLimit(context) ));
		adBuilder.setMessage(Html.fromHtml(context.getResources().getString(R.string.s_record_finish_record_anyway_dialog_message )));
		adBuilder.setCancelable(true);
		String cancelStr = context.getResources().getString(R.string.cancel);
		adBuilder.setNegativeButton(cancelStr,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface diDialog, int id) {
	        	if(iListener != null){
	        		iListener.onCancel();
	        	}
	            diDialog.dismiss();
	        }
		});
		
		adBuilder.setNeutralButton(context.getResources().getString(R.string.s_get_full),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onNeutral();
				}
				diDialog.dismiss();
			}
		});
		
		// Uses the same truncating division as onRecordButtonClickDialog. It is set after the
		// neutral button, but the builder places buttons by role, so the order of calls does not
		// change the layout.
		adBuilder.setPositiveButton(context.getResources().getString(R.string.s_record,((int)PreferencesUtil.getFreeVersionRecordingLimit(context))/1000),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diDialog, int id) {
				if(iListener != null){
					iListener.onPositive();
				}
				diDialog.dismiss();
			}
		});
		
		
		Dialog alert = adBuilder.create();
		alert.show();
	}
	
}
