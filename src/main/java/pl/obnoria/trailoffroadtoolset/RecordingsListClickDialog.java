/*
 * Builds the options menu for one recorded track and acts on each choice: share, open on a map,
 * rename, delete, or export to GPX. The constructor works out the track's GPX base file name once
 * and builds the list, and show() displays it. Each choice then starts another activity or opens a
 * follow-up dialog, and every handler reuses the same track, adapter and file name, so changes
 * reach both storage and the visible list. In the free version, export depends on a stored rated
 * flag and an exports counter, and each confirmed export lowers the counter while it is above
 * zero.
 */
package pl.obnoria.trailoffroadtoolset;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import pl.obnoria.adapter.RecordingsAdapter;
import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.trailoffroadtoolset.util.FreeVersionDialogs;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;
import pl.obnoria.trailoffroadtoolset.util.RateHelper;
import pl.obnoria.util.GpxUtils;

public class RecordingsListClickDialog {
	
	//List
	private AlertDialog.Builder optionsBuilder;
	
	//Track entity
	private TrackMetaData trk;

	//Adapter
	private RecordingsAdapter recordingsAdapter;
	
	//Context, other
	private Activity context;
	/**
	 * Used to build the file name, to check for an existing export and to run the export in the
	 * background.
	 */
	private GpxUtils gpxUtils;
	/**
	 * Base name with no extension; the share and delete handlers append ".gpx" and look in the
	 * external storage root.
	 */
	private String fileName;
	/**
	 * Holds whichever export or delete confirmation dialog was created last; each new one replaces
	 * it.
	 */
	private AlertDialog alert;
	private boolean fullVersion = false;
	private final Tracker tracker;

	public RecordingsListClickDialog(Activity _context, TrackMetaData _trk, RecordingsAdapter _recordingsAdapter, Tracker _tracker) {
		this.trk = _trk;
		this.recordingsAdapter = _recordingsAdapter;

		this.context = _context;
		this.gpxUtils = new GpxUtils(context);
		// Worked out once here, so later handlers reuse this value rather than deriving it again
		// from the track.
		this.fileName = gpxUtils.createTrailOffRoadFileName(trk);
		createTrackOptions();

		// Read only once, so a purchase made while this object exists is not seen until a new one
		// is built.
		fullVersion = PreferencesUtil.getFullVersion(context);

		tracker = _tracker;
	}

	private void createTrackOptions() {
		optionsBuilder = new AlertDialog.Builder(context);
		optionsBuilder.setTitle(R.string.options);
		// The order of these labels sets the indexes 0 to 4 used by the switch below, so
		// reordering them means changing the cases too.
		String[] types = new String[]{context.getResources().getString(R.string.share), 
							 context.getResources().getString(R.string.map),
							 context.getResources().getString(R.string.edit_track_name),
							 context.getResources().getString(R.string.delete_track), 
							 context.getResources().getString(R.string.export_to_gpx)
		};
		optionsBuilder.setItems(types, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	       switch (which) {
    	       case 0:
    	    	   	// Sharing needs either a local export or a stored URL; with neither, a toast
    	    	   	// appears and nothing is shared.
    	    	   	if(!gpxUtils.checkIfAlreadyExported(fileName) && (trk.getUrl() == null || "".equals(trk.getUrl()))){
						Toast.makeText(context, R.string.gpx_export_first_then_share, Toast.LENGTH_SHORT).show();
						break;
					}
					// A running export blocks sharing, even when a URL already exists.
					if(trk.isExporting()){
						Toast.makeText(context, R.string.gpx_is_exporting, Toast.LENGTH_SHORT).show();
						break;
					}
					// The local file is shared only when there is no stored URL; otherwise the
					// hosted link is shared.
					if((trk.getUrl() == null || "".equals(trk.getUrl()))) {
						if(gpxUtils.checkIfAlreadyExported(fileName)){
							shareExportedGpxFile(fileName);
							tracker.send(new HitBuilders.EventBuilder()
									.setCategory("ui_action")
									.setAction("share_exported_gps")
									.setLabel("")
									.build());
						}
					} else {
						// The link is built from a host prefix string resource plus the track's
						// parse id, not from the stored URL itself.
						shareExportedGpxUrl(context.getString(R.string.gpx_host_url) + trk.getParseId());
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("ui_action")
								.setAction("share_exported_gps_url")
								.setLabel("")
								.build());
					}
    	       break;
    	       case 1:
    	    	openMap(trk.getTrackId());
				dialog.dismiss();
               break;
    	       case 2:
    	    	   showEditTrackNameDialog();
    	    	   dialog.dismiss();
               break;
    	       case 3:
    	    	 showDeleteTrackNotificationDialog();
    	    	 dialog.dismiss();
               break;
    	       case 4:
    	    	// Free version: not rated with a zero counter offers purchase or rating; rated
    	    	// with a counter above zero goes on to export; the other two combinations do
    	    	// nothing.
    	    	if(!fullVersion){
					if(PreferencesUtil.getRated(context) == false && 
							PreferencesUtil.getFreeVersionExportsCounter(context) == 0){
						FreeVersionDialogs.onExportClickDialog(context, new FreeVersionDialogs.IFreeVersionDialogsListener() {
							@Override
							public void onPositive() {
								// Casts the context to RecordingsList, which works only when this
								// dialog was opened from that activity; the purchase starts only
								// after billing setup has finished.
								if (((RecordingsList)context).isIabSetup) {
									//launch in-app purchase flow for the full version
									try {
										((RecordingsList)context).mIabHelper.launchPurchaseFlow((RecordingsList)context,
												((RecordingsList)context).SKU_FULL_VERSION,
												10001, ((RecordingsList)context).mPurchaseFinishedListener, ((RecordingsList)context).uniqueUserPayload);
									} catch (Exception e) {
										// A failure to start the purchase is printed and otherwise
										// ignored.
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onNeutral() {
								// Sends the user to the store listing, which is how the rated path
								// is reached.
								RateHelper.takeUserToPlayStore(context, tracker);
							}

							@Override
							public void onCancel() {

							}
						});
					} else if(PreferencesUtil.getRated(context) == true && 
							PreferencesUtil.getFreeVersionExportsCounter(context) > 0){
						// Skips the confirmation while this track is already exporting.
						if(!trk.isExporting()){
							 showExportGpxNotificationDialog();
						}
					}
				}else {
					if(!trk.isExporting()){
						 showExportGpxNotificationDialog();
					}
				}
    	    	dialog.dismiss();
				break;
    	       
    	       }
    	    }
		});
	}

	protected void shareExportedGpxFile(String _fileName) {
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		File resultFile = new File(Environment.getExternalStorageDirectory() 
				+ File.separator + _fileName + ".gpx");
		
		Uri uri = Uri.fromFile(resultFile);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, 
				context.getResources().getString(R.string.email_subject));
		intent.putExtra(Intent.EXTRA_TEXT, 
				context.getResources().getString(R.string.email_body));
		context.startActivity(Intent.createChooser(intent, 
				context.getResources().getString(R.string.choose_app_to_share)));
		
	}
	
	protected void openMap(Long trackId) {
			
		// The map screen gets the track id under the extra key "id".
		Intent intent = new Intent(context, MapsActivity.class);
		intent.putExtra("id", trackId);
		context.startActivity(intent);
		
	}

	/**
	 * Shares only the link, as plain text, through the same chooser as the file share.
	 */
	protected void shareExportedGpxUrl(String url) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		intent.putExtra(Intent.EXTRA_SUBJECT,
				context.getResources().getString(R.string.email_subject));
		intent.putExtra(Intent.EXTRA_TEXT,
				url);
		context.startActivity(Intent.createChooser(intent,
				context.getResources().getString(R.string.choose_app_to_share)));

	}

	/**
	 * Each call shows a new dialog built from the builder that the constructor set up.
	 */
	public void show() {
		optionsBuilder.show();
	}
	
	public void showExportGpxNotificationDialog(){
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		int exportsLeft = PreferencesUtil.getFreeVersionExportsCounter(context);
		// The title shows the remaining count only in the free version while exports remain; for
		// example, with a counter of 3 it shows 3.
		if(fullVersion == false && PreferencesUtil.getFreeVersionExportsCounter(context) > 0){
			adBuilder.setTitle(context.getResources().getString(R.string.please_note_exports_left, exportsLeft));
		}else{
			adBuilder.setTitle(context.getResources().getString(R.string.please_note));
		}
		adBuilder.setMessage(context.getResources().getString(R.string.export_dialog_message));
		adBuilder.setCancelable(false);
		adBuilder.setNegativeButton(context.getResources().getString(R.string.cancel),
		    new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface diDialog, int id) {
		    	diDialog.dismiss();
		    }
		});
		adBuilder.setPositiveButton(context.getResources().getString(R.string.export),
				    new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface diDialog, int id) {
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("ui_action")
								.setAction("export_to_gpx")
								.setLabel("")
								.build());
				    	// The counter goes down as soon as the export starts, not when it
				    	// finishes; with 3 left it becomes 2, and it never goes below zero.
				    	gpxUtils.exportGpxAsync(context, trk, fileName, recordingsAdapter);
						if(PreferencesUtil.getFreeVersionExportsCounter(context) > 0){
							PreferencesUtil.setFreeVersionExportsCounter(context, PreferencesUtil.getFreeVersionExportsCounter(context) - 1);
						}
		        	    diDialog.dismiss();
				    }
		});
		alert = adBuilder.create();
		alert.show();
	}
	
	public void showDeleteTrackNotificationDialog(){
		
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		adBuilder.setTitle(context.getResources().getString(R.string.please_confirm));
		adBuilder.setMessage(context.getResources().getString(R.string.delete_this_track));
		adBuilder.setCancelable(false);
		adBuilder.setNegativeButton(context.getResources().getString(R.string.no),
		    new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface diDialog, int id) {
		    	diDialog.dismiss();
		    }
		});
		adBuilder.setPositiveButton(context.getResources().getString(R.string.yes),
				    new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface diDialog, int id) {
				    	// Removes the stored metadata first, then the exported file if there is
				    	// one, then the list entry.
				    	TrackDao.getInstance(context).deleteTrackMetaData(trk.getTrackId());
				    	File resultFile = new File(Environment.getExternalStorageDirectory() 
			            + File.separator + fileName + ".gpx");
			    	
				    	if(resultFile.exists()){
				    		resultFile.delete();
				    	}
				    
		    	    // With more than one row, only this track is removed; otherwise the whole
		    	    // adapter is cleared.
		    	    if(recordingsAdapter.getCount() > 1){
		    	    	recordingsAdapter.remove(trk);
		    	    	recordingsAdapter.notifyDataSetChanged();
		    	    }else{
		    	    	recordingsAdapter.clear();
                        recordingsAdapter.notifyDataSetChanged();
		    	    }
			
		        	diDialog.dismiss();
				    }
		});
		alert = adBuilder.create();
		alert.show();
	}
	
	protected void showEditTrackNameDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(context.getResources().getString(R.string.edit_track_name));
		alert.setMessage(context.getResources().getString(R.string.enter_track_name));
		
		// Set an EditText view to get user input 
		final EditText input = new EditText(context);
		// Fills the field with the current name so the user edits it rather than retyping it.
		input.setText(trk.getTrackName());
		alert.setView(input);

		alert.setPositiveButton(context.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  if(trk != null){
		  		trk.setTrackName(value);
				// Saves the renamed entity and refreshes the list so the new name shows straight
				// away.
				TrackDao.getInstance(context).saveNewTrackMetaData(trk);
		  		recordingsAdapter.notifyDataSetChanged();
		  	}
			}
		});

	    alert.setNegativeButton(context.getResources().getString(R.string.dont_save), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		   // Closes the dialog without changing anything.
		   dialog.dismiss();   
		  }
		});
	    alert.show();
	}
}
