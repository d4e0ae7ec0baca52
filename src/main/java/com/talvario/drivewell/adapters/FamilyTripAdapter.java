/*
 * Builds the list rows for a group's trips, where each item is a DriveLink whose Drive may still
 * have to be fetched. getView goes through the DriveLink fillView, which either binds a loaded
 * Drive at once or inflates a row, starts a pull and binds the row again when the Drive arrives.
 * The pending subscription is stored on the row view so that a recycled row can cancel it. The
 * Drive overload of fillView builds or reuses a FamilyDriveHolder and hands it to configureHolder,
 * which sets the location, distance and duration, start time, rating or status, mode icon and
 * background, and requests a static map. refresh captures the shared formatting state (today and
 * yesterday, the miles preference, the distance format), so it must run before any formatting and
 * again whenever the date or preferences change.
 */
package com.talvario.drivewell.adapters;

import androidx.core.text.HtmlCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.UserTransportationMode;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Array adapter over DriveLink items. The constructor turns automatic change notification off, so
 * any code that edits the backing list must call notifyDataSetChanged itself.
 */
public class FamilyTripAdapter extends ArrayAdapter<DriveLink> {
    public static String TAG = "FamilyTripAdapter";
    /**
     * This is the same list that is handed to the ArrayAdapter superclass, so removing entries
     * here directly shrinks what getCount and getItem return.
     */
    public ArrayList<DriveLink> mBaseData;
    public final DwApp mActivity;
    public final Model mModel;
    public final GeocodeAdapter mGeocodeAdapter;
    /**
     * Snapshots of the current day, and of the day before it, taken in refresh. formatDateTime
     * compares each trip's calendar day against them to pick the "today" or "yesterday" wording.
     */
    public Calendar mToday;
    public Calendar mYesterday;
    public boolean mShowMiles = false;
    public final DateFormat mDateFormatter;
    public final DateFormat mTimeFormatter;
    /**
     * Format string chosen in refresh for miles or kilometres. formatDistance passes it exactly
     * one double.
     */
    public String mFloatDistanceFormat;
    public boolean mIsWiFiOnlyPreference = false;
    /**
     * When false, every row that is not tag-only is coloured as DRIVER, which gives it the white
     * background in showTransportationLabel.
     */
    public final boolean mTripListColorBackgroundByEffectiveLabel;
    public DateFormat mTagOnlyTimeFormatter;

    public FamilyTripAdapter(DwApp activity, final ArrayList<DriveLink> data) {
        super(activity, R.layout.trip_summary2, data);
        mBaseData = data;
        // With this off, ArrayAdapter edits do not redraw the list by themselves; fillView calls
        // notifyDataSetChanged explicitly after trimming items.
        setNotifyOnChange(false);
        mModel = activity.getModel();

        mActivity = activity;
        mGeocodeAdapter = new GeocodeAdapter(mActivity);
        mDateFormatter = ConfigUtils.getDateFormat(getContext(), true);
        mTimeFormatter = ConfigUtils.getDateFormat(getContext(), false);

        mTripListColorBackgroundByEffectiveLabel = mActivity.getResources().getBoolean(R.bool.tripListColorBackgroundByEffectiveLabel);

        // Called last because refresh reads mActivity, mModel and mGeocodeAdapter, which are all
        // assigned above.
        refresh();
    }

    /**
     * A negative km value means no GPS distance is available. Values below one unit collapse to a
     * fixed string. Example: 1.5 km with miles preferred gives 0.932 mi, which shows "< 1 mi"; 10
     * km gives 6.2137, which goes through mFloatDistanceFormat.
     */
    public String formatDistance(double km) {
        if (km < 0) {
            return mActivity.getString(R.string.noGPSfound);
        }
        String distance;
        if (mShowMiles) {
            double miles = km * 0.62137;
            if (miles < 1) {
                distance = "< 1 mi";
            } else {
                distance = String.format(mFloatDistanceFormat, miles);
            }
        } else {
            if (km < 1) {
                distance = "< 1 km";
            } else {
                distance = String.format(mFloatDistanceFormat, km);
            }
        }
        return distance;
    }

    /**
     * Milliseconds are truncated to whole seconds, then bucketed. Example: 125000 ms gives s=125,
     * which falls in the minutes branch with m=2. Example: 5430000 ms gives s=5430, so h=1 and
     * m=(5430 % 3600)/60 = 30.
     */
    public String formatDuration(long ms) {
        long s = ms / 1000;
        if (s < 60) {
            return mActivity.getString(R.string.tripListDurationLessThanOneMinute);
        } else if (s < 3600) {
            long m = s / 60;
            return String.format(mActivity.getString(R.string.tripListDurationMinutes), m);
        } else {
            long h = s / 3600;
            long m = (s % 3600) / 60;
            return String.format(mActivity.getString(R.string.tripListDurationHours), h, m);
        }
    }

    /**
     * DRIVER and any mode not listed fall through to the driver icon. The label must be non-null,
     * because switching on a null enum throws NullPointerException.
     */
    public int getImageResId(UserTransportationMode label) {
        int imageId;
        switch (label) {
            case BIKE:
                imageId = R.drawable.bike_color;
                break;
            case PASSENGER:
                imageId = R.drawable.passenger_color;
                break;
            case FOOT:
                imageId = R.drawable.walking_color;
                break;
            case PLANE:
                imageId = R.drawable.plane_color;
                break;
            case TRAIN:
                imageId = R.drawable.train_color;
                break;
            case BUS:
                imageId = R.drawable.bus_color;
                break;
            case OTHER:
                imageId = R.drawable.other;
                break;
            case MOTORCYCLE:
                imageId = R.drawable.motorcycle_color;
                break;
            case BOAT:
                imageId = R.drawable.boat_color;
                break;
            case NOTCAR:
                imageId = R.drawable.no_driving_icon;
                break;
            case DRIVER:
            default:
                imageId = R.drawable.driver_color;
        }
        return imageId;
    }

    /**
     * Maps a transportation mode to its display text through string resources. Like getImageResId,
     * it needs a non-null label for the switch.
     */
    public String getString(UserTransportationMode label) {
        int stringId;
        switch (label) {
            case BIKE:
                stringId = R.string.label_bike;
                break;
            case FOOT:
                stringId = R.string.label_foot;
                break;
            case NOTCAR:
                stringId = R.string.label_not_a_car;
                break;
            case PASSENGER:
                stringId = R.string.label_passenger;
                break;
            case PLANE:
                stringId = R.string.label_plane;
                break;
            case TRAIN:
                stringId = R.string.label_train;
                break;
            case BUS:
                stringId = R.string.label_bus;
                break;
            case BOAT:
                stringId = R.string.label_boat;
                break;
            case MOTORCYCLE:
                stringId = R.string.label_motorcycle;
                break;
            case DRIVER:
                stringId = R.string.label_driver;
                break;
            case OTHER:
                stringId = R.string.label_vehicle_other;
                break;
            default:
                stringId = 0;
        }
        return mActivity.getString(stringId);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Passes a null label so that configureHolder resolves it with getEffectiveLabel, and
        // always binds in list mode (showMapMode false).
        return fillView(getItem(position), convertView, parent, position, null, false);
    }

    /**
     * Binds one Drive to a holder. Any view the current layout lacks is null in the holder, which
     * is why most steps are guarded by null checks. In map mode only the location, the navigation
     * arrows and the distance line are set; everything else is bound in list mode only.
     */
    public void configureHolder(final FamilyDriveHolder holder, int position, Drive dp, UserTransportationMode label, boolean showMapMode) {
        if (holder.location != null) {
            Boolean tagOnly = dp.tagOnly;
            // For a tag-only trip, a fixed message replaces the geocoded start and end location.
            if (tagOnly != null && tagOnly) {
                holder.location.setText(mActivity.getString(R.string.trip_status_no_phone_present));
            } else {
                CharSequence text;
                // The location is looked up only after the trip's geo data is synced; otherwise
                // text stays null and the branches below decide visibility.
                if (dp.hasGeoSynched()) {
                    text = mGeocodeAdapter.getGeoLocation(dp.start, dp.end, GeocodeAdapter.Length.LONG);
                } else {
                    text = null;
                }
                if (text != null) {
                    holder.location.setText(text);
                    holder.location.setVisibility(View.VISIBLE);
                } else if (showMapMode) {
                    holder.location.setText("");
                    holder.location.setVisibility(View.VISIBLE);
                } else {
                    holder.location.setVisibility(View.GONE);
                }
            }
        }

        if (holder.mapNavigationLeft != null && holder.mapNavigationRight != null) {
            if (showMapMode) {
                // The arrows appear only when a neighbour exists: position 0 hides the left one
                // and position getCount()-1 hides the right one. INVISIBLE still keeps the arrows'
                // space in the layout.
                holder.mapNavigationLeft.setVisibility((position > 0) ? View.VISIBLE : View.INVISIBLE);
                holder.mapNavigationRight.setVisibility((position < getCount() - 1) ? View.VISIBLE : View.INVISIBLE);
            } else {
                holder.mapNavigationLeft.setVisibility(View.GONE);
                holder.mapNavigationRight.setVisibility(View.GONE);
            }
        }

        if (holder.distanceForDuration != null) {
            Long duration = dp.getDurationMillis();
            // The distance line is written only when a duration is known. Tag-only trips show the
            // duration alone, because they have no distance.
            if (duration != null) {
                String mDuration = formatDuration(duration);
                Boolean tagOnly = dp.tagOnly;
                if (tagOnly != null && tagOnly) {
                    holder.distanceForDuration.setText(String.format(mActivity.getString(R.string.tripItemDistanceForDurationTagOnly), mDuration));
                } else {
                    String mDistance = formatDistance(dp.distanceMapmatchedKm);
                    // The formatted string is parsed as HTML, so the resource may carry markup
                    // around the distance and the duration.
                    holder.distanceForDuration.setText(HtmlCompat.fromHtml(String.format(mActivity.getString(R.string.tripItemDistanceForDuration), mDistance, mDuration), 0));
                }
            }
        }

        if (!showMapMode) {

            if (holder.lowBattery != null) {
                // The listener is set on every bind because rows are recycled between trips.
                holder.lowBattery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.trip_low_battery_info), Toast.LENGTH_LONG).show();
                    }
                });
            }

            if (holder.map != null) {
                holder.mapContainer.setVisibility(View.VISIBLE);
                // The map view is tagged with this Drive. Both callbacks compare the tag by
                // reference and drop a result if the row has since been rebound to another Drive.
                holder.map.setTag(dp);

                mActivity.requestStaticMap(new Observer<Bitmap>() {
                    @Override
                    public void onError(Throwable t) {
                        CLog.e(TAG, t.toString(), t);
                        if (holder.map.getTag() != dp) {
                            return;
                        }
                        holder.map.setImageResource(R.drawable.no_trip_data);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        if (holder.map.getTag() != dp) {
                            return;
                        }
                        holder.map.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.map.setImageBitmap(bitmap);
                    }
                }, TAG, dp);
            }

            if (label == null) {
                // The label is resolved here only when the caller passed none, so an explicit
                // label from the caller wins.
                label = getEffectiveLabel(dp);
            }
            if (dp.start != null && dp.start.ts != null) {
                // The start time is shown in the trip's own time zone, derived from its UTC
                // offset. It is not shown in the device zone.
                holder.startTime.setText(formatDateTime(dp.start.ts, true,
                        FrontendUtilities.getTimeZomeFromOffset(dp.utc_offset)));
            } else {
                holder.startTime.setText("");
            }

            int statusResource = 0;

            //rating
            if (label == UserTransportationMode.DRIVER) {
                // stopReason is dereferenced here, so a DRIVER trip must have a non-null
                // stopReason. A manual stop by user label takes priority. Otherwise, a
                // non-tag-only trip with a missing or negative starRating gets the "insufficient
                // data" status.
                if (dp.stopReason.equalsIgnoreCase(DriveStartStopMethod.USER_LABEL.name())) {
                    statusResource = R.string.trip_status_no_score_stopped_manually;
                } else if ((dp.tagOnly == null || !dp.tagOnly) && (dp.starRating == null || dp.starRating < 0)) {
                    statusResource = R.string.trip_status_no_score_insufficient_data;

                }
            }


            // A statusResource of 0 means no status text overrides the rating bars.
            showHideRatingBar(statusResource, holder, label, dp);


            //If Family Group, then no checkboxes
            holder.checkBox.setOnClickListener(null);
            // Every row in this adapter hides the selection checkbox and clears its listener, so a
            // recycled row keeps no old click handler.
            holder.checkBoxContainer.setVisibility(View.GONE);

            if (label != null) {
                holder.labelImage.setVisibility(View.VISIBLE);
                UserTransportationMode colorCodingMode =
                        mTripListColorBackgroundByEffectiveLabel ? label : UserTransportationMode.DRIVER;
                Boolean tagOnly = dp.tagOnly;
                showTransportationLabel(holder, label, colorCodingMode, tagOnly != null && tagOnly);
            } else {
                holder.labelImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows exactly one of three rating bars, chosen by star rating band, or a status text
     * instead. Its only caller is configureHolder.
     */
    private void showHideRatingBar(int statusResource, final FamilyDriveHolder viewHolder, UserTransportationMode label, Drive dp) {
        if (ConfigUtils.shouldHideRatingBar(mActivity)) {
            viewHolder.ratingBarContainer.setVisibility(View.GONE);
        }
        // The low-battery icon is hidden first; only the final branch can show it again.
        viewHolder.lowBattery.setVisibility(View.GONE);
        // A status passed in from configureHolder replaces all three rating bars.
        if (statusResource != 0) {
            viewHolder.ratingBar.setVisibility(View.GONE);
            viewHolder.ratingBarLow.setVisibility(View.GONE);
            viewHolder.ratingBarMedium.setVisibility(View.GONE);
            viewHolder.status.setText(mActivity.getString(statusResource));
            viewHolder.status.setVisibility(View.VISIBLE);
        } else if (dp.tagOnly != null && dp.tagOnly) {
            viewHolder.ratingBar.setVisibility(View.GONE);
            viewHolder.ratingBarLow.setVisibility(View.GONE);
            viewHolder.ratingBarMedium.setVisibility(View.GONE);
            viewHolder.status.setVisibility(View.GONE);

        } else {
            viewHolder.status.setVisibility(View.GONE);
            if (label == UserTransportationMode.DRIVER) {
                // For DRIVER, starRating is non-null here: configureHolder already set a status
                // for a null or negative rating on a non-tag-only DRIVER trip. The bands are: at
                // or below RATING_LOW uses the low bar, at or below RATING_MEDIUM uses the medium
                // bar, and anything higher uses the default bar.
                if (dp.starRating <= DwApp.RATING_LOW) {
                    viewHolder.ratingBarLow.setVisibility(View.VISIBLE);
                    viewHolder.ratingBar.setVisibility(View.GONE);
                    viewHolder.ratingBarMedium.setVisibility(View.GONE);
                    viewHolder.ratingBarLow.setRating(dp.starRating);
                    viewHolder.status.setVisibility(View.GONE);
                } else if (dp.starRating <= DwApp.RATING_MEDIUM) {
                    viewHolder.ratingBarMedium.setVisibility(View.VISIBLE);
                    viewHolder.ratingBar.setVisibility(View.GONE);
                    viewHolder.ratingBarLow.setVisibility(View.GONE);
                    viewHolder.ratingBarMedium.setRating(dp.starRating);
                    viewHolder.status.setVisibility(View.GONE);
                } else {
                    viewHolder.ratingBar.setRating(dp.starRating);
                    viewHolder.ratingBar.setVisibility(View.VISIBLE);
                    viewHolder.ratingBarLow.setVisibility(View.GONE);
                    viewHolder.ratingBarMedium.setVisibility(View.GONE);
                    viewHolder.status.setVisibility(View.GONE);
                }
            } else {
                // Modes other than DRIVER are never scored, so they show the "no score" text
                // instead of a bar.
                viewHolder.ratingBar.setVisibility(View.GONE);
                viewHolder.ratingBarLow.setVisibility(View.GONE);
                viewHolder.ratingBarMedium.setVisibility(View.GONE);
                viewHolder.status.setText(mActivity.getString(R.string.trip_status_no_score));
                viewHolder.status.setVisibility(View.VISIBLE);
            }

            // The low-battery icon can be shown only in this branch. It needs stopReason to be
            // non-null.
            if (dp.stopReason.equalsIgnoreCase(DriveStartStopMethod.LOW_BATTERY.name())) {
                viewHolder.lowBattery.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lowBattery.setVisibility(View.GONE);
            }

        }
    }

    /**
     * For tag-only trips, the tag-only icon and text replace the mode's own. The background is
     * white only when the colour label is DRIVER and the trip is not tag-only; every other case
     * gets the gray background.
     */
    private void showTransportationLabel(final FamilyDriveHolder holder, UserTransportationMode label, UserTransportationMode colorLabel, boolean isTagOnly) {
        if (!isTagOnly) {
            if (holder.labelText != null) {
                holder.labelText.setText(getString(label));
            }
            holder.labelImage.setImageResource(getImageResId(label));
        } else {
            if (holder.labelText != null) {
                holder.labelText.setText(mActivity.getString(R.string.label_tag_only));
            }
            holder.labelImage.setImageResource(R.drawable.tag_only_color);
        }

        if (colorLabel == UserTransportationMode.DRIVER && !isTagOnly) {
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_white));
        } else {
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_gray));
        }
    }

    /**
     * Convenience overload that leaves the label to be resolved inside configureHolder.
     */
    public View fillView(Drive dp, View convertView, ViewGroup parent, int position, boolean showMapMode) {
        return fillView(dp, convertView, parent, position, null, showMapMode);
    }

    /**
     * Prefers the mode the user set, then the classifier's label, and falls back to DRIVER. The
     * result is never null.
     */
    public UserTransportationMode getEffectiveLabel(Drive dp) {
        UserTransportationMode label = dp.getUserTransportationMode();
        if (label == null) {
            label = dp.getClassificationLabel();
        }
        if (label == null) {
            label = UserTransportationMode.DRIVER;
        }
        return label;
    }

    /**
     * Builds the "date at time" text in the zone tz, using "today" or "yesterday" in place of the
     * date when the trip's calendar day matches mToday or mYesterday. Each comparison checks both
     * YEAR and DAY_OF_YEAR, so the same day number in a different year does not match.
     */
    public CharSequence formatDateTime(Date then, boolean colored, TimeZone tz) {

        String datePart;

        Calendar thenCal = Calendar.getInstance();
        thenCal.setTime(then);
        // Setting the zone after setTime keeps the same instant; the calendar fields are then read
        // in tz.
        thenCal.setTimeZone(tz);

        //Date is Today or Yesterday, format right
        if ( (thenCal.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)) &&
                (thenCal.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR))) {
            datePart = mActivity.getString(R.string.today);
        } else if ( (thenCal.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR)) &&
                (thenCal.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR))) {
            datePart = mActivity.getString(R.string.yesterday);
        } else {
            // The date and time formatters are shared fields whose zone is reset on every call, so
            // they cannot be used from several threads at once.
            mDateFormatter.setTimeZone(tz);
            datePart = mDateFormatter.format(then);
        }
        mTimeFormatter.setTimeZone(tz);
        CharSequence text = HtmlCompat.fromHtml(mActivity.getString(R.string.at, datePart, mTimeFormatter.format(then)), 0);
        if (!colored) {
            Spannable spannable = new SpannableString(text);
            int prepos = datePart.length() + 1; // for the space
            int postpos = datePart.length() + 3;
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), prepos, postpos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public void refresh() {
        // Captured fresh on every call, so a list kept open past midnight labels its days
        // correctly only after refresh runs again.
        mToday = Calendar.getInstance();
        mYesterday = Calendar.getInstance();
        // Calendar.add rolls across month and year boundaries. On 1 January, for example, this
        // gives 31 December of the previous year.
        mYesterday.add(Calendar.DATE, -1);

        mShowMiles = mActivity.isMilesPreferred();
        mIsWiFiOnlyPreference = mModel.getConfiguration().isUploadOnWifiOnly();

        if (mShowMiles) {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceMiles);
        } else {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceKm);
        }

        if (android.text.format.DateFormat.is24HourFormat(mActivity)) {
            mTagOnlyTimeFormatter = new SimpleDateFormat("HH:mm 'GMT'", Locale.getDefault());
        } else {
            mTagOnlyTimeFormatter = new SimpleDateFormat("h:mm a 'GMT'", Locale.getDefault());
        }
        // The time formatter is pinned to GMT, and the pattern appends a literal GMT suffix to
        // match.
        mTagOnlyTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        mGeocodeAdapter.refresh();
    }

    /**
     * Holds the inflater most recently fetched; each branch that inflates a row fetches it again
     * first.
     */
    public LayoutInflater mInflater;

    /**
     * Main binding path for a loaded Drive. It may trim the list, then inflates or reuses the row,
     * caches its child views in a holder, fills the start and stop summary if the layout has one,
     * and delegates the rest to configureHolder.
     */
    public View fillView(Drive dp, View convertView, ViewGroup parent, int position,
                         UserTransportationMode label, boolean showMapMode) {

        // When this Drive is outside the trip period, every item after this position is removed
        // from the end. total is read once, so the loop runs getCount()-position-1 times. Example:
        // with 10 items and position 3, i runs from 4 to 9, giving six removals and leaving
        // indices 0 to 3.
        if (GroupManager.get().isOutsideTripPeriod(dp)) {
            for (int i = position + 1, total = getCount(); i < total; i++) {
                mBaseData.remove(mBaseData.size() - 1);
            }
            // This explicit call is needed because automatic notification was turned off in the
            // constructor.
            notifyDataSetChanged();
        }

        if (convertView == null) {
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.family_trip_summary, parent, false);
        }

        FamilyDriveHolder viewHolder;
        // The holder lives in the view tag, so findViewById runs only once for each inflated row.
        if (convertView.getTag() != null) {
            viewHolder = (FamilyDriveHolder) convertView.getTag();
        } else {
            viewHolder = new FamilyDriveHolder();
            viewHolder.lowBattery = (ImageView) convertView.findViewById(R.id.low_battery_icon);
            viewHolder.startTime = (TextView) convertView.findViewById(R.id.driveStartTimeTextView);
            viewHolder.notScoredView = (ImageView) convertView.findViewById(R.id.driveNotScoredView);
            viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.driveRatingBar);
            viewHolder.status = (TextView) convertView.findViewById(R.id.driveStatusTextView);
            viewHolder.labelImage = (ImageView) convertView.findViewById(R.id.driveLabelImageView);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.tripIsSelectedCheckBox);
            viewHolder.checkBoxContainer = (LinearLayout) convertView.findViewById(R.id.driveLeftLayout);
            viewHolder.ratingBarLow = (RatingBar) convertView.findViewById(R.id.driveRatingBarLow);
            viewHolder.ratingBarMedium = (RatingBar) convertView.findViewById(R.id.driveRatingBarMedium);
            viewHolder.container = (ViewGroup) convertView.findViewById(R.id.driveContainer);
            viewHolder.vehicleName = (TextView) convertView.findViewById(R.id.driveVehicleName);
            viewHolder.map = (ImageView) convertView.findViewById(R.id.map);
            viewHolder.distanceForDuration = (TextView) convertView.findViewById(R.id.driveDistanceForDurationTextView);
            viewHolder.location = (TextView) convertView.findViewById(R.id.driveLocationTextView);
            viewHolder.mapNavigationLeft = (ImageView) convertView.findViewById(R.id.mapNavigationLeft);
            viewHolder.mapNavigationRight = (ImageView) convertView.findViewById(R.id.mapNavigationRight);
            viewHolder.mapContainer = (RelativeLayout) convertView.findViewById(R.id.map_container);
            viewHolder.startStopSummary = (ViewGroup) convertView.findViewById(R.id.mapTripSummaryContainer);
            viewHolder.ratingBarContainer = (FrameLayout) convertView.findViewById(R.id.rating_bar_container);
            convertView.setTag(viewHolder);
        }


        // Filled only when the row's layout contains the summary container. Null parts of the
        // geocode spec become empty text, and the duration gets a " | " prefix only when present.
        if (viewHolder.startStopSummary != null) {
            GeocodeAdapter.GeoStartStopSpec spec = mGeocodeAdapter.getGeoSpec(dp);

            TextView startCity = (TextView) viewHolder.startStopSummary.findViewById(R.id.txt_start_city);
            TextView endCity = (TextView) viewHolder.startStopSummary.findViewById(R.id.txt_end_city);
            TextView startTime = (TextView) viewHolder.startStopSummary.findViewById(R.id.txt_start_time);
            TextView endTime = (TextView) viewHolder.startStopSummary.findViewById(R.id.txt_end_time);
            TextView duration = (TextView) viewHolder.startStopSummary.findViewById(R.id.driveDistanceForDurationTextView);

            startCity.setText(spec.getStartCity() != null ? spec.getStartCity() : "");
            endCity.setText(spec.getEndCity() != null ? spec.getEndCity() : "");
            startTime.setText(spec.getStartTime() != null ? spec.getStartTime() : "");
            endTime.setText(spec.getEndTime() != null ? spec.getEndTime() : "");
            duration.setText(spec.getDuration() != null ? " | " + spec.getDuration() : "");
        }

        configureHolder(viewHolder, position, dp, label, showMapMode);

        return convertView;

    }

    /**
     * Entry point used by getView. Before binding, it cancels any pull still pending on the
     * recycled view, so an earlier trip cannot later overwrite this row.
     */
    public View fillView(final DriveLink dLink, final View convertView, final ViewGroup parent, final int position, final UserTransportationMode label, final boolean showMapMode) {
        // The pending subscription is stored under the R.id.driveContainer key, which keeps it
        // apart from the holder stored in the plain tag.
        Object pending = convertView != null ? convertView.getTag(R.id.driveContainer) : null;
        if (pending instanceof Disposable) {
            ((Disposable) pending).dispose();
        }

        // If the Drive is already available, the row is bound right away; otherwise a placeholder
        // row is returned and filled later.
        if (dLink.driveAvailable()) {
            return fillView(dLink.getDrive(), convertView, parent, position, label, showMapMode);
        } else {
            View view;
            if (convertView == null) {
                mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Map mode uses a different layout for the placeholder than the list does.
                if (showMapMode) {
                    view = mInflater.inflate(R.layout.trip_summary_new, parent, false);
                } else {
                    view = mInflater.inflate(R.layout.family_trip_summary, parent, false);
                }
            } else {
                view = convertView;
            }
            // The pull is started first, then the observer is subscribed; onNext receives the
            // Drive once it is available.
            dLink.pullDriveData();
            dLink.onDriveAvailable(new Observer<Drive>() {
                @Override
                public void onError(Throwable t) {
                    if(t instanceof Exception) {
                        CLog.e(TAG, "Errors filling adapter view for " + dLink.getLinkedDriveUrl(), (Exception) t);
                    } else {
                        CLog.e(TAG, t.toString(), null);
                    }
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onSubscribe(Disposable disposable) {
                    // The subscription is kept on the view so that the next bind of this view can
                    // dispose it at the top of this method.
                    view.setTag(R.id.driveContainer, disposable);
                }

                @Override
                public void onNext(Drive dp) {
                    // The row is bound again through the Drive overload, with the same position,
                    // label and mode it was requested with.
                    fillView(dp, view, parent, position, label, showMapMode);
                }
            });
            return view;
        }
    }



}
