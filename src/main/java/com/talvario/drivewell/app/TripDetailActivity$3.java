package com.talvario.drivewell.app;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Because getInfoWindow returns a view, the map draws the whole info window from this layout and
 * never uses getInfoContents.
 */
public class TripDetailActivity$3 implements GoogleMap.InfoWindowAdapter {

    public final TripDetailActivity this$0;

    public TripDetailActivity$3(TripDetailActivity tripDetailActivity) {
        this.this$0 = tripDetailActivity;
    }

    @Override
    public View getInfoWindow(Marker currentMarker) {
        // The marker is kept so the feedback dialog can read its title and snippet later.
        this.this$0.currentMarker = currentMarker;
        View v = ((LayoutInflater) this.this$0.getSystemService("layout_inflater")).inflate(R.layout.map_marker_info_window, null);
        ((TextView) v.findViewById(R.id.infowindow_title)).setText(currentMarker.getTitle());
        TextView contents = (TextView) v.findViewById(R.id.infowindow_description);
        if (currentMarker.getSnippet() == null || currentMarker.getSnippet().isEmpty()) {
            // An empty or missing snippet removes the description line.
            contents.setVisibility(8);
        } else {
            contents.setText(currentMarker.getSnippet());
        }
        TextView feedback = (TextView) v.findViewById(R.id.infowindow_feedback);
        // The feedback link is hidden when config disables it, or on the start and end markers,
        // which are matched by title. Otherwise it shows only while the activity is in the
        // foreground.
        if (!this.this$0.getResources().getBoolean(R.bool.enableMapFeedback) || this.this$0.getString(R.string.mapTripStart).equals(currentMarker.getTitle()) || this.this$0.getString(R.string.mapTripEnd).equals(currentMarker.getTitle())) {
            feedback.setVisibility(8);
        } else {
            feedback.setVisibility(this.this$0.mIsForeground ? 0 : 8);
        }
        return v;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
