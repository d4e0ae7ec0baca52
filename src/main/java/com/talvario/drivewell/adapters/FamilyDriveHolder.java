/*
 * Holds public references to the child views of one drive item: a check box, a map with left and
 * right navigation arrows, three rating bars and their container, text labels and status icons. It
 * has no logic; whatever code fills the item sets and reads these fields directly.
 */
package com.talvario.drivewell.adapters;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class FamilyDriveHolder {
    public CheckBox checkBox;
    public ViewGroup container;
    public ImageView labelImage;
    public ImageView lowBattery;
    public LinearLayout checkBoxContainer;
    public ImageView map;
    public ViewGroup mapContainer;
    public ImageView mapNavigationLeft;
    public ImageView mapNavigationRight;
    public RatingBar ratingBar;
    public FrameLayout ratingBarContainer;
    public RatingBar ratingBarLow;
    public RatingBar ratingBarMedium;
    public TextView location;
    public TextView startTime;
    public ViewGroup startStopSummary;
    public TextView vehicleName;
    public TextView labelText;
    public TextView distanceForDuration;
    public TextView status;
    public ImageView notScoredView;
}
