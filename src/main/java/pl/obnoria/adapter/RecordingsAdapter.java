/*
 * Binds a list of TrackMetaData records to list-view rows, inflating one layout per new row.
 * getView reuses recycled rows through a ViewHolder kept in the view's tag. It then fills in the
 * track name, elapsed time, distance in metres or kilometres, and either the end date or a "today"
 * label. It also sets an export-state icon, chosen first by whether GpxUtils finds the track's
 * file already exported and then by the track's own exporting flag.
 */
package pl.obnoria.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.obnoria.model.TrackMetaData;
import pl.obnoria.trailoffroadtoolset.R;
import pl.obnoria.trailoffroadtoolset.TrailOffRoad;
import pl.obnoria.trailoffroadtoolset.util.FontUtils;
import pl.obnoria.util.GpxUtils;

public class RecordingsAdapter extends ArrayAdapter<TrackMetaData> {

    /**
     * Layout resource inflated for each new row; the constructor also passes this id to
     * ArrayAdapter.
     */
    int resource;
    private Context context;
    /**
     * Holds the caller's list reference itself, so getCount and getItem always read its current
     * contents.
     */
    private List<TrackMetaData> items;
    private LayoutInflater inflater;
    public boolean isScrolling;

    public RecordingsAdapter(Context context, int textViewResourceId, List<TrackMetaData> items) {
        super(context, textViewResourceId, items);
        this.resource = textViewResourceId;
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }

    // A position equal to the list size falls back to the last item.
    @Override
    public TrackMetaData getItem(int position) {

        if (items.size() != position) {
            return items.get(position);
        } else
            return items.get(position - 1);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final TrackMetaData oTrk = getItem(position);
        ViewHolder vHolder;

        // A new row is inflated with a null parent, and its child views are looked up once and
        // cached in a ViewHolder under the default tag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            vHolder = new ViewHolder();
            vHolder.tvTrackName = (TextView) convertView.findViewById(R.id.tv_track_name);
            vHolder.tvTrackDistance = (TextView) convertView.findViewById(R.id.tv_track_distance);
            vHolder.tvTrackTimeElapsed = (TextView) convertView.findViewById(R.id.tv_track_time_elapsed);
            vHolder.tvTrackDate = (TextView) convertView.findViewById(R.id.tv_track_date);
            vHolder.ivIsExporting = (ImageView) convertView.findViewById(R.id.iv_is_exporting);

            convertView.setTag(vHolder);
            // The bound track goes under a separate keyed tag so it does not replace the holder;
            // it is set again on every call because a recycled row is reused for other positions.
            convertView.setTag(R.id.recordings_adapter_parent, oTrk);
        } else {
            vHolder = (ViewHolder) convertView.getTag();
            convertView.setTag(R.id.recordings_adapter_parent, oTrk);
        }

        TextView tvTrackName = vHolder.tvTrackName;
        TextView tvTrackDistance = vHolder.tvTrackDistance;
        TextView tvTrackTimeElapsed = vHolder.tvTrackTimeElapsed;
        TextView tvTrackDate = vHolder.tvTrackDate;
        ImageView ivIsExporting = vHolder.ivIsExporting;

        // Before Ice Cream Sandwich the Roboto font is applied by hand, and the cast means the
        // context must be an Activity on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            FontUtils.setRobotoFont((Activity) context, tvTrackName);
            FontUtils.setRobotoFont((Activity) context, tvTrackDistance);
            FontUtils.setRobotoFont((Activity) context, tvTrackTimeElapsed);
            FontUtils.setRobotoFont((Activity) context, tvTrackDate);
        }

        tvTrackName.setText(oTrk.getTrackName());
        tvTrackTimeElapsed.setText(oTrk.formatIntoHHMMSS(oTrk.calculateAndGetDistanceTimeTaken()));

        Log.d(getClass().getSimpleName(), "distancePassed: " + oTrk.getDistancePassed());
        String distancePassedNoSpaces = TrailOffRoad.getFormattedDistance(oTrk.getDistancePassed()).replaceAll(" ", "");
        // Below 1000 metres the raw value is rounded to whole metres, e.g. 456.7 shows as "457 m";
        // from 1000 up, the shared formatter's text with spaces removed gets a " km" suffix.
        if (oTrk.getDistancePassed() < 1000.0F) {
            DecimalFormat df = new DecimalFormat("###"); //Round to zero places
            String distance = df.format(oTrk.getDistancePassed());
            tvTrackDistance.setText(distance + " m");
        } else {
            tvTrackDistance.setText(distancePassedNoSpaces + " km");
        }

        // Both dates use the same day-level pattern, so a track ending at any time today matches
        // the current date string and shows the localized today label instead of the date.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String dateSaved = sdf.format(new Date(oTrk.getEndTrackTime()));
        String currentDate = sdf.format(new Date(System.currentTimeMillis()));

        if (null != dateSaved) {
            if (!dateSaved.equals(currentDate)) {
                tvTrackDate.setText(dateSaved);
            } else {
                tvTrackDate.setText(context.getResources().getString(R.string.s_today));
            }
        }

        // An existing export file shows the ready icon; otherwise the track's exporting flag
        // chooses between the wait and not-ready icons.
        GpxUtils gpxUtils = new GpxUtils(context);
        String fileName = gpxUtils.createTrailOffRoadFileName(oTrk);

        if (!gpxUtils.checkIfAlreadyExported(fileName)) {
            if (oTrk.isExporting()) {
                ivIsExporting.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_export_wait));
            } else {
                ivIsExporting.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_export_not_ready));
            }
        } else {
            ivIsExporting.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_export_ready));
        }

        return convertView;
    }

    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView tvTrackName;
        TextView tvTrackDistance;
        TextView tvTrackTimeElapsed;
        TextView tvTrackDate;
        ImageView ivIsExporting;
    }

}
