/*
 * Posts a notification, on a broadcast carrying a track id, that opens a share chooser for that
 * track. The track's metadata comes from TrackDao. If it has a URL, the share is a plain-text
 * link; otherwise the exported GPX file on external storage is attached, and without that file
 * nothing is posted.
 */
package pl.obnoria.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;

import pl.obnoria.dao.TrackDao;
import pl.obnoria.model.TrackMetaData;
import pl.obnoria.trailoffroadtoolset.R;
import pl.obnoria.util.GpxUtils;
import pl.obnoria.util.StringUtil;

/**
 * Shows a notification offering to share a track.
 */
public class ShowNotificationReceiver extends BroadcastReceiver{
	
	private static final String TAG = "ShowNotificationReceiver";
	/**
	 * Fixed id, so each notify call replaces the notification still showing instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// getLong yields 0 when the key is absent, so a missing id still reaches the lookup
			// below as 0.
			Long trackId = extras.getLong("track_id");
			if (trackId != null) {
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				TrackMetaData trk = TrackDao.getInstance(context).getTrackMetaData(trackId);
				// An id whose metadata is not found gets no notification.
				if (trk != null) {
					GpxUtils gpxUtils = new GpxUtils(context);
					String fileName = gpxUtils.createTrailOffRoadFileName(trk);
					Intent chooserIntent;
					// With a URL set, the share is text only: the gpx_host_url string with the
					// parse id appended directly, and no file attached.
					if (!StringUtil.isNullOrEmpty(trk.getUrl())) {
						chooserIntent = new Intent(Intent.ACTION_SEND);
						chooserIntent.setType("text/plain");
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						chooserIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.email_subject));
						chooserIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.gpx_host_url) + trk.getParseId());
					} else {
						// Without a URL, the GPX file must already exist under the name built
						// above; otherwise the receiver returns without notifying.
						if (!gpxUtils.checkIfAlreadyExported(fileName)) {
							return;
						} else {
							chooserIntent = new Intent(Intent.ACTION_SEND);
							chooserIntent.setType("application/*");
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							// Resolves to <external storage root>/<fileName>.gpx, which is then
							// passed on as a file Uri.
							File resultFile = new File(Environment.getExternalStorageDirectory() + File.separator
									+ fileName + ".gpx");
							Uri uri = Uri.fromFile(resultFile);
							chooserIntent.putExtra(Intent.EXTRA_STREAM, uri);
							chooserIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.email_subject));
							chooserIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.email_body));
						}
					}
					// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so
					// a tap carries this track's extras rather than a previous track's.
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, chooserIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);
					
					CharSequence msg = context.getResources().getString(R.string.share_your_track) + " " +
										trk.getTrackName();
					
					// Auto-cancel removes the notification once tapped, and the big-text style
					// shows the whole message when it is expanded.
					mNotificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
							.setLights(Color.YELLOW, 500, 1000).setContentIntent(contentIntent)
							.setContentTitle(context.getString(R.string.app_name))
							.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
							.setContentText(msg)
							.build());
				}
			}
		}
	}

}
