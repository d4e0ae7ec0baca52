/*
 * Lists tag devices for a diagnostics screen in a ListView, one row per TagSummary, and reuses
 * rows through a ViewHolder stored in the view's tag. Each row shows the MAC colored by connection
 * state. A tag that has connected then shows version, battery, connection count, trip count and
 * blacklist state. A tag that has not shows an activation message and blank fields. Every row ends
 * with the time of the last connection.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.TagSummary;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class TagDiagnosticAdapter extends ArrayAdapter<TagSummary> {

    public final Context mContext;

    /**
     * Holds the row's views so that findViewById runs only once for each inflated row.
     */
    static class ViewHolder {
        public TextView mac;
        public TextView version;
        public TextView battery;
        public TextView connectionCount;
        public TextView connectionCountKey;
        public TextView batteryKey;
        public TextView tripCountKey;
        public TextView tripCount;
        public TextView blacklistState;
        public TextView time;

        public ViewHolder() {}
    }

    public final LayoutInflater mInflater;
    public final DateFormat mDateTimeFormatter;

    public TagDiagnosticAdapter(Context c) {
        super(c, R.layout.tag_diagnostic_item_layout);

        mInflater = LayoutInflater.from(c);
        mContext = c;
        // Short date and short time in the default locale, fixed when the adapter is built.
        mDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TagSummary tagSummary;

        final ViewHolder holder;

        // A new row is inflated and its views are cached in the tag; a recycled row already
        // carries its holder, so the fields below are set again to replace the previous tag's
        // values.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tag_diagnostic_item_layout, null);

            holder = new ViewHolder();
            holder.mac = (TextView) convertView.findViewById(R.id.tagMac);
            holder.version = (TextView) convertView.findViewById(R.id.tagVersion);
            holder.battery = (TextView) convertView.findViewById(R.id.tagBattery);
            holder.tripCount = (TextView) convertView.findViewById(R.id.tagTrips);
            holder.time = (TextView) convertView.findViewById(R.id.tagTime);
            holder.connectionCount = (TextView) convertView.findViewById(R.id.tagConnections);
            holder.blacklistState = (TextView) convertView.findViewById(R.id.tagBlacklistState);
            holder.connectionCountKey = (TextView) convertView.findViewById(R.id.tagConnectionsKey);
            holder.batteryKey = (TextView) convertView.findViewById(R.id.tagBatteryKey);
            holder.tripCountKey = (TextView) convertView.findViewById(R.id.tagTripsKey);

            convertView.setTag(holder);
        } else {
            // Get holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Setup.
        tagSummary = getItem(position);
        // Color precedence: a connected tag first, then a tag with a connection count of 0 in the
        // pre-activation color, and black otherwise.
        if (tagSummary.isConnected) {
            holder.mac.setTextColor(ContextCompat.getColor(mContext, R.color.tag_connected));
        } else if (tagSummary.tagConnectionCount == 0) {
            holder.mac.setTextColor(ContextCompat.getColor(mContext, R.color.tag_pre_activation));
        } else {
            holder.mac.setTextColor(Color.BLACK);
        }
        holder.mac.setText(tagSummary.mac);
        if (tagSummary.tagConnectionCount > 0) {
            // Built as hardware major.minor, then firmware major.minor, with a beta suffix when
            // the beta is nonzero; hardware 2.1 and firmware 3.4 beta 2 give "v 2.1 : 3.4b2".
            String tempString = "v " + tagSummary.hardwareVersion.major + "." + tagSummary.hardwareVersion.minor + " : " + tagSummary.firmwareVersion.major + "." + tagSummary.firmwareVersion.minor;
            if (tagSummary.firmwareVersion.beta != 0) {
                tempString = tempString + "b" + tagSummary.firmwareVersion.beta;
            }
            holder.version.setText(tempString);
            // A negative battery level is shown as a dash.
            holder.battery.setText((tagSummary.batteryLevel >= 0) ? String.valueOf(tagSummary.batteryLevel) : "-");
            holder.connectionCount.setText(String.valueOf(tagSummary.tagConnectionCount));
            // A zero trip count is shown blank rather than as 0.
            if (tagSummary.tripCount > 0) {
                holder.tripCount.setText(String.valueOf(tagSummary.tripCount));
            } else {
                holder.tripCount.setText("");
            }
            String blacklistState;
            if(tagSummary.isBlacklisted == true)
                blacklistState = mContext.getResources().getString(R.string.tag_blacklist_state_true);
            else
                blacklistState = mContext.getResources().getString(R.string.tag_blacklist_state_false);
            holder.blacklistState.setText(blacklistState);
        } else {
            // This branch covers a connection count of zero or below: zero reads as activating,
            // and a negative count reads as activated.
            if (tagSummary.tagConnectionCount == 0) {
                holder.version.setText(R.string.tag_activation_activating);
            } else {
                holder.version.setText(R.string.tag_activation_activated);
            }

            holder.battery.setText("");
            holder.connectionCount.setText("");
            holder.tripCount.setText("");
            holder.blacklistState.setText("");
        }

        // lastConnectionTs is passed to Date(long), which takes milliseconds since the epoch.
        holder.time.setText(mDateTimeFormatter.format(new Date(tagSummary.lastConnectionTs)));

        return convertView;
    }
}
