/*
 * Turns processed trip summaries into list rows, and also fills a single standalone trip view when
 * called with clearBackground set. fillView inflates or recycles a row and caches its child views
 * in a DriveHolder stored as the view tag. It then fills in geocoded start and end places,
 * distance and duration, and the vehicle name, and for list rows also a static map loaded in the
 * background, a status or star rating, bulk-select checkboxes and the transportation label.
 * Tapping a label opens a grid dialog of modes. A choice posts the mode on the bus, redraws the
 * row and saves it through the trip manager; bulk mode applies one choice to a set of selected
 * trip ids. refresh must run before any formatting, because the format methods read the calendars,
 * distance format and time formatter it sets.
 */
package com.talvario.drivewell.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.UserTransportationMode;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 *  ArrayAdapter that shows a list of trips.
 *
 *  Each row shows: start time, location, status and transportation label.
 *
 *  There is also a "ratingBar" visible when scored.  This is the 5-star rating system.
 *
 */
public class TripAdapter extends ArrayAdapter<ProcessedTripSummary> {

    /**
     * Used as a log tag and also passed to requestStaticMap with each map request.
     */
    public static String TAG = TripAdapter.class.getSimpleName();

    /**
     * SharedPreferences keys holding epoch-millisecond times; the setShowed methods write them and
     * the getShowed methods read them back.
     */
    public static String PREF_SHOWED_RECORDING_DIALOG_TIME = "PREF_SHOWED_RECORDING_DIALOG_TIME";
    public static String PREF_SHOWED_LABEL_DIALOG_TIME = "PREF_SHOWED_LABEL_DIALOG_TIME";
    /**
     * Screen name reported to analytics when the cancel button in the mode dialog is tapped.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TRIP_DETAILS;

    public final Model mModel;
    public AppAnalyticsManager mAnalyticsManager;

    public LayoutInflater mInflater;
    public final AppModelActivity mActivity;
    /**
     * Both flags are cached by refresh, so a change to the unit or upload preference shows only
     * after refresh runs again.
     */
    public boolean mShowMiles = false;
    public boolean mIsWiFiOnlyPreference = false;
    /**
     * True while bulk edit is on; getTransportationDialog reads it to switch the body text when
     * more than one trip is selected.
     */
    public boolean mBulkActive = false;
    /**
     * Replaced on every getTransportationDialog call; the item click listeners map a tapped grid
     * position to a mode through it, so it always belongs to the most recently built dialog.
     */
    public TransportationModeAdapter mTransportationModeAdapter;
    /**
     * Null when bulk edit is off. Any non-null set, even an empty one, makes fillView show
     * checkboxes and stops label taps from opening the single-trip dialog.
     */
    public Set<String> mBulkEditTripIds;
    /**
     * Last bulk dialog shown, kept so setBulkEdit(false) can close it if it is still open.
     */
    public Dialog bulkEditDialog;
    public final GeocodeAdapter mGeocodeAdapter;
    /**
     * Two formatters from ConfigUtils, used for the date part and the time part of a start time;
     * formatDateTime changes the time formatter's zone on every call.
     */
    public final DateFormat mDateFormatter;
    public final DateFormat mTimeFormatter;
    /**
     * View holder stored as a row's tag so a recycled row skips the findViewById lookups; any
     * field is null when the inflated layout lacks that id, which is why fillView null-checks
     * several of them.
     */
    static class DriveHolder {
        public ImageView lowBattery;
        public TextView startTime;
        public TextView location;
        public TextView vehicleName;
        public ImageView labelImage;
        public TextView labelText;
        public ImageView notScoredView;
        public RatingBar ratingBar;
        public RatingBar ratingBarLow;
        public RatingBar ratingBarMedium;
        public TextView status;
        public CheckBox checkBox;
        public LinearLayout checkBoxContainer;
        public ImageView map;
        public ImageView mapNavigationLeft;
        public ImageView mapNavigationRight;
        public ViewGroup container;

        public ViewGroup tripStatusView;

        public TextView distanceForDuration;

        public RelativeLayout bottomContainer;

        public CardView labelLayout;

        public FrameLayout ratingBarContainer;
        public ViewGroup mapContainer;

        public ViewGroup startStopSummary;
        public CardView tripCard;
    }


    /**
     * Formats times in GMT with a literal GMT suffix, in 24-hour or 12-hour style to match the
     * system setting; rebuilt by refresh.
     */
    public DateFormat mTagOnlyTimeFormatter;
    /**
     * Captured when refresh runs; a list left open past midnight keeps comparing dates against the
     * old day until refresh is called again.
     */
    public Calendar mToday;
    public Calendar mYesterday;
    /**
     * Format string from resources that takes one floating-point distance, chosen by refresh to
     * match the miles or kilometres preference.
     */
    public String mFloatDistanceFormat;

    /**
     * When true, the row background follows the effective label, which may be user-set; otherwise
     * it follows the trip's classification label.
     */
    public final boolean mTripListColorBackgroundByEffectiveLabel;
    /**
     * When true, setVehiclesName appends a business or personal suffix taken from the trip's drive
     * label.
     */
    public final boolean mEnableBusinessPrivateLabels;

    /**
     * The list uses trip_summary_new as its default resource, but fillView chooses the layout
     * itself, so this resource is never inflated through ArrayAdapter.
     */
    public TripAdapter(AppModelActivity act) {
        super(act, R.layout.trip_summary_new);
        // With auto-notify off, add, remove and clear do not redraw the list; the caller must call
        // notifyDataSetChanged after changing the items.
        setNotifyOnChange(false);
        mModel = act.getModel();
        mActivity = act;
        mAnalyticsManager = ((DwApplication)act.getApplication()).getAnalyticsManager();
        mReader = new MapDataReader(mActivity);
        mGeocodeAdapter = new GeocodeAdapter(mActivity);
        mDateFormatter = ConfigUtils.getDateFormat(getContext(), true);
        mTimeFormatter = ConfigUtils.getDateFormat(getContext(), false);
        mTripListColorBackgroundByEffectiveLabel = mActivity.getResources().getBoolean(R.bool.tripListColorBackgroundByEffectiveLabel);
        mEnableBusinessPrivateLabels = mActivity.getResources().getBoolean(R.bool.enableBusinessPrivateLabels);

        // Runs last because it reads mActivity, mModel and mGeocodeAdapter, which must already be
        // assigned.
        refresh();
    }

    /**
     * Recomputes every value that depends on the clock or on user settings, and passes the refresh
     * on to the geocode adapter so its formatting is rebuilt as well.
     */
    public void refresh() {
        mToday = Calendar.getInstance();
        mYesterday = Calendar.getInstance();
        // Subtracting one calendar day rolls correctly across month and year boundaries, so on the
        // first of a month yesterday becomes the last day of the previous month.
        mYesterday.add(Calendar.DAY_OF_MONTH, -1);

        mShowMiles = mActivity.isMilesPreferred();
        mIsWiFiOnlyPreference = mModel.getConfiguration().isUploadOnWifiOnly();

        if (mShowMiles) {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceMiles);
        } else {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceKm);
        }

        // Follows the device's 24-hour setting, giving for example 14:05 GMT or 2:05 PM GMT.
        if (android.text.format.DateFormat.is24HourFormat(mActivity)) {
            mTagOnlyTimeFormatter = new SimpleDateFormat("HH:mm 'GMT'", Locale.getDefault());
        } else {
            mTagOnlyTimeFormatter = new SimpleDateFormat("h:mm a 'GMT'", Locale.getDefault());
        }
        // The zone is set after construction; the quoted GMT in the pattern is only literal text
        // and does not change the zone.
        mTagOnlyTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        mGeocodeAdapter.refresh();
    }

    /**
     * Opens the bulk mode dialog only when at least one trip is selected; with a null or empty
     * selection it ends the action mode at once.
     */
    public void bulkEditClicked(final ActionMode callback) {
        if(mBulkEditTripIds != null && mBulkEditTripIds.size() > 0){
            showTransportationDialogBulk(callback);
        } else {
            callback.finish();
        }
    }

    /**
     * List rows always use the list layout, no date highlight, and the effective label from the
     * trip manager.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ProcessedTripSummary drive = getItem(position);
        return fillView(drive, v, parent, false, false);
    }

    /**
     * Passes a null mode, so fillView reads the effective label from the trip manager.
     */
    public View fillView(ProcessedTripSummary drive, View v, ViewGroup parent, boolean clearBackground, boolean highlightDate){
        return fillView(drive, v, parent, null, clearBackground, highlightDate);
    }
    public MapDataReader mReader;
    /**
     * Fills in the view.
     */
    public View fillView(ProcessedTripSummary drive, View v, ViewGroup parent, UserTransportationMode mode, boolean clearBackground, boolean highlightDate) {
        // A non-null mode overrides the effective label, which lets a freshly chosen label show
        // before the trip manager has it. A recycled view keeps the layout it was first inflated
        // with, whatever clearBackground is now.
        TripAdapter.DriveHolder holder;
        // Inflates only when no view is offered for reuse; clearBackground picks the standalone
        // layout, otherwise the list card layout is used.
        if (v == null) {
            mInflater = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            if(clearBackground) {
                v = mInflater.inflate(R.layout.trip_summary_new, parent, false);
            } else {
                v = mInflater.inflate(R.layout.trip_summary2, parent, false);
            }
        }

        // The tag is set only once, right after the lookups below, so a tagged view already holds
        // a DriveHolder for its own layout.
        if (v.getTag() != null) {
            holder = (TripAdapter.DriveHolder) v.getTag();
        } else {
            holder = new TripAdapter.DriveHolder();
            holder.lowBattery = (ImageView) v.findViewById(R.id.low_battery_icon);
            holder.startTime = (TextView) v.findViewById(R.id.driveStartTimeTextView);
            holder.location = (TextView) v.findViewById(R.id.driveLocationTextView);
            holder.notScoredView = (ImageView) v.findViewById(R.id.driveNotScoredView);
            holder.ratingBar = (RatingBar) v.findViewById(R.id.driveRatingBar);
            holder.status = (TextView) v.findViewById(R.id.driveStatusTextView);
            holder.labelImage = (ImageView) v.findViewById(R.id.driveLabelImageView);
            holder.labelText = (TextView) v.findViewById(R.id.label_title);
            holder.labelLayout = (CardView) v.findViewById(R.id.label_layout);
            if(holder.labelText != null){
                holder.labelText.setTypeface(holder.labelText.getTypeface(), Typeface.BOLD);
            }
            holder.checkBox = (CheckBox) v.findViewById(R.id.tripIsSelectedCheckBox);
            holder.checkBoxContainer = (LinearLayout) v.findViewById(R.id.driveLeftLayout);
            holder.ratingBarLow = (RatingBar) v.findViewById(R.id.driveRatingBarLow);
            holder.ratingBarMedium = (RatingBar) v.findViewById(R.id.driveRatingBarMedium);
            holder.container = (ViewGroup) v.findViewById(R.id.driveContainer);
            holder.vehicleName = (TextView) v.findViewById(R.id.driveVehicleName);
            holder.map = (ImageView) v.findViewById(R.id.map);
            holder.distanceForDuration = (TextView) v.findViewById(R.id.driveDistanceForDurationTextView);
            holder.mapNavigationLeft = (ImageView) v.findViewById(R.id.mapNavigationLeft);
            holder.mapNavigationRight = (ImageView) v.findViewById(R.id.mapNavigationRight);
            holder.mapContainer = (RelativeLayout) v.findViewById(R.id.map_container);
            holder.startStopSummary =  v.findViewById(R.id.mapTripSummaryContainer);
            holder.tripCard =  v.findViewById(R.id.trip_card);
            holder.bottomContainer =  v.findViewById(R.id.bottom_container);
            holder.ratingBarContainer =  v.findViewById(R.id.rating_bar_container);
            v.setTag(holder);
        }

        //start reading geo coordinates and set the start and end locations on the view.
        //if it fails, we have a fallback for each case
        if(holder.startStopSummary != null){

            // Any field of the spec may be null, and each null becomes an empty string so a
            // recycled row never keeps the previous trip's text.
            GeocodeAdapter.GeoStartStopSpec geoSpec = mGeocodeAdapter.getGeoSpec(drive);

            TextView startCity = holder.startStopSummary.findViewById(R.id.txt_start_city);
            TextView endCity = holder.startStopSummary.findViewById(R.id.txt_end_city);
            TextView startTime = holder.startStopSummary.findViewById(R.id.txt_start_time);
            TextView endTime = holder.startStopSummary.findViewById(R.id.txt_end_time);
            TextView duration = holder.startStopSummary.findViewById(R.id.driveDistanceForDurationTextView);

            startCity.setText(geoSpec.getStartCity() != null ? geoSpec.getStartCity() : "");
            endCity.setText(geoSpec.getEndCity() != null ? geoSpec.getEndCity() : "");
            startTime.setText(geoSpec.getStartTime() != null ? geoSpec.getStartTime() : "");
            endTime.setText(geoSpec.getEndTime() != null ? geoSpec.getEndTime() : "");
            // The duration gets a leading " | " separator, so a spec duration of 25 min is shown
            // as " | 25 min".
            duration.setText(geoSpec.getDuration() != null ? Helpers.newBuilder(" | ").append(geoSpec.getDuration()).toString() : "");
        }

        if (holder.location != null) {
            // Tag-only trips show a fixed no-phone message instead of a geocoded place.
            if (drive.tagOnly) {
                holder.location.setText(mActivity.getString(R.string.trip_status_no_phone_present));
            } else {
                CharSequence geoLocation = mGeocodeAdapter.getGeoLocation(drive.start, drive.end, GeocodeAdapter.Length.LONG);
                if(geoLocation != null){
                    holder.location.setText(geoLocation);
                    holder.location.setVisibility(View.VISIBLE);
                } else {
                    // In the standalone view the location stays visible but blank, keeping the
                    // layout steady; in a list row it collapses.
                    if(clearBackground) {
                        holder.location.setText("");
                        holder.location.setVisibility(View.VISIBLE);
                    } else {
                        holder.location.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (holder.distanceForDuration != null) {
            // Both branches show the duration; only trips that are not tag-only add a distance.
            // formatDistance returns a no-GPS message when the distance is negative.
            String durationStr = formatDuration(drive.getDurationMillis());
            if (!drive.tagOnly) {
                String distanceStr = formatDistance(drive.distanceMapmatchedKm);
                holder.distanceForDuration.setText(HtmlCompat.fromHtml(mActivity.getString(R.string.tripItemDistanceForDuration, distanceStr, durationStr), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                holder.distanceForDuration.setText(String.format(mActivity.getString(R.string.tripItemDistanceForDurationTagOnly), durationStr));
            }
        }

        if (holder.vehicleName != null) {
            setVehiclesName(drive, clearBackground, holder.vehicleName);
        }

        // The standalone view stops here, so the map, status, rating, checkbox and label handling
        // below runs only for list rows.
        if(clearBackground){
            return v;
        }

        if( holder.lowBattery != null) {
            // A new listener is set on every bind and replaces the one from the trip this view
            // showed before.
            holder.lowBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.trip_low_battery_info), Toast.LENGTH_LONG).show();
                }
            });
        }

        if(holder.map != null) {
            // A static map is requested only for complete trips that are not tag-only; recording
            // trips hide the map and the bottom bar, and every other case shows a placeholder
            // image.
            if (!drive.tagOnly && drive.tripState == TripState.COMPLETE) {
                holder.map.setVisibility(View.VISIBLE);
                holder.bottomContainer.setVisibility(View.VISIBLE);
                ((DwApp) mActivity).requestStaticMap(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // The bitmap arrives through the observer after fillView has returned, and
                        // is written into the map view held by this holder.
                        holder.map.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.map.setImageBitmap(bitmap);

                    }

                    @Override
                    public void onError(Throwable e) {
                        // If the map request fails, the same placeholder image is shown as for
                        // trips without map data.
                        holder.map.setImageResource(R.drawable.no_trip_data);
                    }

                    @Override
                    public void onComplete() {

                    }
                }, TAG, drive);
            } else if (drive.tripState == TripState.RECORDING) {
                holder.map.setVisibility(View.GONE);
                holder.bottomContainer.setVisibility(View.GONE);
            } else {
                holder.map.setVisibility(View.VISIBLE);
                holder.bottomContainer.setVisibility(View.VISIBLE);
                holder.map.setImageResource(R.drawable.no_trip_data);
            }
        }

        // Resolved once here and then shared by the status, the rating and the label below, so all
        // three agree.
        final UserTransportationMode effectiveLabel;
        if (mode == null) {
            effectiveLabel = mModel.getTripManager().getEffectiveLabel(drive);
        } else {
            effectiveLabel = mode;
        }
        // The start time is blank when the trip has no start point or no start timestamp.
        if ((drive.start != null) && (drive.start.ts != null)) {
            holder.startTime.setText(formatDateTime(drive.start.ts, true, drive.tz, highlightDate));
        } else {
            holder.startTime.setText("");
        }

        // Zero means no status message; any other value is a string resource that
        // showHideRatingBar shows in place of the stars. Trip states not listed in the switch keep
        // zero.
        int statusId = 0;
        switch (drive.tripState) {
            case COMPLETE:
                // A complete trip gets a status only when labelled as driver. A manual stop gives
                // the stopped-manually message, while a negative star rating on a phone-recorded
                // trip, for example -1, gives the insufficient-data message.
                if (effectiveLabel != UserTransportationMode.DRIVER) {
                    // non-driving drive, so no status message
                    statusId = 0;
                } else {
                    if (drive.stopReason == DriveStartStopMethod.USER_LABEL) {
                        statusId = R.string.trip_status_no_score_stopped_manually;
                    } else if (!drive.tagOnly && drive.starRating < 0){
                        statusId = R.string.trip_status_no_score_insufficient_data;
                    } else {
                        statusId = 0;
                    }
                }
                break;
            case RECORDING:
                statusId = R.string.trip_status_recording;
                break;
            case WAITING_FOR_UPLOAD:
                // The waiting text depends on whether uploads are allowed on Wi-Fi only or on any
                // network.
                statusId = mIsWiFiOnlyPreference ? R.string.trip_status_waiting_for_wifi_network : R.string.trip_status_waiting_for_network;
                break;
            case WAITING_FOR_RESULTS:
                statusId = R.string.trip_status_waiting_for_results;
                break;
            case ERROR:
                statusId = R.string.trip_status_error;
                break;
        }

        // Rating and status are updated only when this resource flag is on; otherwise those views
        // keep whatever state the layout or an earlier bind left them in.
        if (v.getResources().getBoolean(R.bool.shouldDisplayTripsRating)) {
            showHideRatingBar(statusId, holder, effectiveLabel, drive);
        }

        // Checkboxes appear only while bulk edit is on. Recording and tag-only trips get an
        // invisible container, which keeps its space, and no listener, so they can never be
        // selected.
        if(mBulkEditTripIds != null){
            if(drive.tripState == TripState.RECORDING || drive.tagOnly){
                holder.checkBoxContainer.setVisibility(View.INVISIBLE);
                holder.checkBox.setOnClickListener(null);
            } else{
                holder.checkBoxContainer.setVisibility(View.VISIBLE);
                // The checked state is restored from the id set on every bind, because recycled
                // rows carry the previous trip's checkbox state.
                if (mBulkEditTripIds.contains(drive.driveId)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each click toggles this trip's id in the shared set, so clicking twice
                        // leaves the set as it was.
                        if (!(drive.tripState == TripState.RECORDING)) {
                            if (mBulkEditTripIds.contains(drive.driveId)) {
                                mBulkEditTripIds.remove(drive.driveId);
                            } else {
                                mBulkEditTripIds.add(drive.driveId);
                            }
                        }
                    }
                });
            }
        } else{
            holder.checkBox.setOnClickListener(null);
            holder.checkBoxContainer.setVisibility(View.GONE);
        }

        // When labeling is off the label is never filled here, and the else branch below hides it.
        boolean enableTripLabeling = getContext().getResources().getBoolean(R.bool.enableTripLabeling);
        if(enableTripLabeling){
            showTransportationLabel(holder,effectiveLabel,drive);
        }
        // The label can be tapped only on complete trips that are not tag-only and are still
        // inside the labeling window. Other complete trips show the label with no listener, and
        // trips that are not complete hide it entirely.
        if (drive.tripState==TripState.COMPLETE && enableTripLabeling) {
            if ( !drive.tagOnly && canLabelTrip(drive)) {
                setTripLabelVisibility(holder, true);
                final View finalV = v;
                final UserTransportationMode finalEffectiveLabel = effectiveLabel;
                View.OnClickListener listener = view -> {

                    // Taps do nothing while bulk edit is on; bulk labeling goes through
                    // bulkEditClicked instead.
                    if (mBulkEditTripIds == null) {
                        EditRow row = new EditRow(drive, finalV, parent);

                        // A recording trip first gets a confirmation prompt: OK opens the mode
                        // grid, and Cancel only closes the prompt.
                        if (drive.tripState == TripState.RECORDING) {
                            DialogInterface.OnClickListener okListener = (aDialog, which) -> {
                                aDialog.dismiss();
                                showTransportationDialogSingle(row,clearBackground);
                            };
                            DialogInterface.OnClickListener cancelListener = (aDialog, which) -> aDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(R.string.selectTransporationModeRecordingDriveTitle)
                                    .setMessage(R.string.selectTransporationModeRecordingDriveMessage)
                                    .setPositiveButton(R.string.OK, okListener)
                                    .setNegativeButton(R.string.Cancel, cancelListener);
                            builder.show();
                        } else if (finalEffectiveLabel != null) {
                            // For other trips the grid opens only when an effective label was
                            // resolved at bind time.
                            showTransportationDialogSingle(row,clearBackground);
                        }
                    }
                };
                holder.labelImage.setOnClickListener(listener);
                if (holder.labelLayout != null)
                    holder.labelLayout.setOnClickListener(listener);
            } else {
                setTripLabelVisibility(holder, true);
                holder.labelImage.setOnClickListener(null);
                if (holder.labelLayout != null)
                    holder.labelLayout.setOnClickListener(null);
            }

        } else {
            setTripLabelVisibility(holder, false);
            holder.labelImage.setOnClickListener(null);
            if (holder.labelLayout != null)
                holder.labelLayout.setOnClickListener(null);
        }
        return v;
    }


    /**
     * Builds a new dialog on each call. The listener captures this dialog, and it reads the mode
     * adapter field, which getTransportationDialog has just pointed at this dialog's grid.
     */
    public void showTransportationDialogSingle(final EditRow row, boolean cleanBackground) {
        final TripAdapter.GridAlertDialog dialog = getTransportationDialog();
        AdapterView.OnItemClickListener listener = (adapterView, itemView, position, id) -> {
          // Without a network the grid stays open and an information dialog is shown; nothing is
          // posted or saved.
          if(mModel.isNetworkAvailable()){
              UserTransportationMode selectedMode = mTransportationModeAdapter.getMode(position);
              BusProvider.bus.post(selectedMode);
              dialog.dialog.dismiss();

              // Redraws the same row view, passing the chosen mode, so the new label shows at once
              // and does not wait for the trip manager to return it.
              fillView(row.drive, row.view, row.parent, selectedMode, cleanBackground, false);
              // Saved after the redraw; fillView never reads the stored label here because the
              // chosen mode is passed in directly.
              mModel.getTripManager().setUserTransportationMode(row.drive.driveId, selectedMode);
          } else {
              showDialog(R.string.network_unavailable, R.string.labelling_network_required);
          }


        };
        dialog.gridView.setOnItemClickListener(listener);
        dialog.dialog.show();
    }

    /**
     * Fills the transportation mode label and icon and sets the row background.
     */
    private void showTransportationLabel(TripAdapter.DriveHolder holder, UserTransportationMode mode, ProcessedTripSummary drive) {
        // The background follows either the effective label or the classifier's label, depending
        // on the resource flag.
        final UserTransportationMode backgroundMode = mTripListColorBackgroundByEffectiveLabel ? mode:drive.classificationLabel;
        // Tag-only trips always get the fixed tag-only text and icon, whatever the mode.
        if(!drive.tagOnly){
            if (holder.labelText != null) {
                holder.labelText.setText(getString(mode));
            }
            // Once the labeling window has passed, the disabled variant of the icon is used.
            holder.labelImage.setImageResource(getImageResId(mode, canLabelTrip(drive)));

        }else{
            if (holder.labelText != null) {
                holder.labelText.setText(mActivity.getString(R.string.label_tag_only));
            }
            holder.labelImage.setImageResource(R.drawable.tag_only_color);
        }

        // Only trips labelled as driver that are not tag-only get the white background; every
        // other combination gets gray.
        if (backgroundMode == UserTransportationMode.DRIVER && !drive.tagOnly) {
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_white));
        } else {
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_gray));
        }
    }

    /**
     * Pairs a dialog with its mode grid so callers can attach their own item listener before
     * showing it.
     */
    class GridAlertDialog{
        public final AlertDialog dialog;
        public final GridView gridView;

        public GridAlertDialog(AlertDialog dialog, GridView gridView) {
            this.dialog = dialog;
            this.gridView = gridView;
        }
    }

    /**
     * Chooses the colored icon when the trip can still be labelled and the disabled icon
     * otherwise; any mode not listed falls back to the driver pair.
     */
    public int getImageResId(UserTransportationMode mode, boolean canLabel){
        switch(mode){
            case BIKE:
                return canLabel ? R.drawable.bike_color : R.drawable.ic_bike_disabled;
            case BOAT:
                return canLabel ? R.drawable.boat_color : R.drawable.ic_boat_disabled;
            case BUS:
                return canLabel ? R.drawable.bus_color : R.drawable.ic_bus_disabled;
            case DRIVER:
                return canLabel ? R.drawable.driver_color : R.drawable.ic_driver_disabled;
            case FOOT:
                return canLabel ? R.drawable.walking_color : R.drawable.ic_walking_disabled;
            case MOTORCYCLE:
                return canLabel ? R.drawable.motorcycle_color : R.drawable.ic_motorcycle_disabled;
            case NOTCAR:
                return canLabel ? R.drawable.no_driving_icon : R.drawable.ic_no_driving_disabled;
            case OTHER:
                return canLabel ? R.drawable.other : R.drawable.ic_other_disabled;
            case PASSENGER:
                return canLabel ? R.drawable.passenger_color : R.drawable.ic_passenger_disabled;
            case PLANE:
                return canLabel ? R.drawable.plane_color : R.drawable.ic_airplane_disabled;
            case TRAIN:
                return canLabel ? R.drawable.train_color : R.drawable.ic_train_disabled;
            default:
                return canLabel ? R.drawable.driver_color : R.drawable.ic_driver_disabled;
        }
    }

    /**
     * Builds a mode picker without showing it. With the TAG drive detector it offers only driver
     * and passenger, without images; otherwise it offers eleven modes with icons. The names, icons
     * and mode list are handed together to TransportationModeAdapter, whose getMode maps a grid
     * position back to a mode.
     */
    public GridAlertDialog getTransportationDialog() {
        List<String> modes;
        TypedArray modeImages;
        List<UserTransportationMode> transportationModes;
        boolean showImages;
        int layoutId;
        if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG) {
            modes = Arrays.asList(mActivity.getResources().getStringArray(R.array.user_transportation_modes_tag_only));
            modeImages = mActivity.getResources().obtainTypedArray(R.array.user_transportation_color_icons_tag_only);
            transportationModes = Arrays.asList(UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER);
            showImages = false;
            layoutId = R.layout.transportation_mode_layout_tag;
        } else {
            modes = Arrays.asList(mActivity.getResources().getStringArray(R.array.user_transportation_modes));
            modeImages = mActivity.getResources().obtainTypedArray(R.array.user_transportation_color_icons);
            transportationModes = Arrays.asList(UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER, UserTransportationMode.BIKE, UserTransportationMode.BOAT, UserTransportationMode.BUS, UserTransportationMode.FOOT, UserTransportationMode.MOTORCYCLE, UserTransportationMode.PLANE, UserTransportationMode.TRAIN, UserTransportationMode.OTHER, UserTransportationMode.NOTCAR);
            showImages = true;
            layoutId = R.layout.transportation_mode_layout;
        }

        final LayoutInflater inflater;
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes the dialog's content through setView.
        View dialogView = inflater.inflate(layoutId, null);

        // mBulkActive and a non-null id set are switched on together by setBulkEdit, so the size
        // check here runs on a set that exists.
        if(mBulkActive && mBulkEditTripIds.size() > 1){
            TextView bodyText = (TextView) dialogView.findViewById(R.id.travelModeText);
            bodyText.setText(mActivity.getString(R.string.selectTransportationModeBodyMultiple));
        }
        GridView gridView = (GridView) dialogView.findViewById(R.id.trans_mode_grid);
        Button cancel = (Button) dialogView.findViewById(R.id.cancel_trip_label);


        // Stored in a field so the listeners attached by the callers can turn a grid position into
        // a mode.
        mTransportationModeAdapter =  new TransportationModeAdapter(mActivity, modes, modeImages, transportationModes, showImages);
        gridView.setAdapter(mTransportationModeAdapter);
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

        // The cancel button logs the tap before closing the dialog; closing by a touch outside is
        // allowed as well but logs nothing.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsManager.logTap(SCREEN, "Choose-One-Cancel", 0);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.setCanceledOnTouchOutside(true);

        return new GridAlertDialog(alertDialog,gridView);
    }

    /**
     * A single choice labels every selected trip in one trip manager call, then ends the action
     * mode and closes the dialog. Without a network the dialog stays open.
     */
    private void showTransportationDialogBulk(final ActionMode callback) {
        final GridAlertDialog gridAlertDialog = getTransportationDialog();
        AdapterView.OnItemClickListener listener = (adapterView, view, position, id) -> {
            if(mModel.isNetworkAvailable()){
                UserTransportationMode mode = mTransportationModeAdapter.getMode(position);
                Helpers.logVerbose("recording user selected mode ", mode, TAG);
                // The set can be null here if bulk edit was turned off while the dialog was open;
                // in that case the choice is logged as an error and nothing is saved.
                if(mBulkEditTripIds != null){
                    mModel.getTripManager().setUserTransportationMode(mBulkEditTripIds, mode);
                } else {
                    CLog.e(TAG, "mBulkEditTripIds was null, please resolve this issue", null);
                }
                callback.finish();
                gridAlertDialog.dialog.dismiss();

                // Unlike the single-trip path, the bus post here happens only when the application
                // has summaries enabled.
                if(((DwApplication)mActivity.getApplication()).enabledSummaries()) {
                    BusProvider.bus.post(mode);
                }
            } else {
                showDialog(R.string.network_unavailable, R.string.labelling_network_required);
            }
        };
        gridAlertDialog.gridView.setOnItemClickListener(listener);
        // Kept so that setBulkEdit(false) can close this dialog.
        bulkEditDialog = gridAlertDialog.dialog;
        bulkEditDialog.show();
    }

    /**
     * Returns true if trip labeling prevention is disabled, or if the drive ended
     * less than hoursPostTripToLabel hours ago. Otherwise returns false.
     */
    public boolean canLabelTrip(ProcessedTripSummary drive) {
        // With no activity there are no resources to read, so labeling is refused.
        if (mActivity == null) return false;
        boolean enablePrevention = mActivity.getResources().getBoolean(R.bool.enableTripLabelingPrevention);
        if (!enablePrevention) return true;
        // For example, with a limit of 72 and a trip that ended 71 h 59 min ago, the hours
        // truncate to 71, which is below the limit, so the trip can still be labelled; at exactly
        // 72 h it cannot.
        int hoursToLabel = mActivity.getResources().getInteger(R.integer.hoursPostTripToLabel);
        Date date = drive.end.ts;
        Date currentTime = new Date();

        // Uses the trip's end timestamp and the device clock; the difference is in milliseconds,
        // and toHours drops any partial hour.
        long diff = currentTime.getTime() - date.getTime();
        long hoursSinceEnd = TimeUnit.MILLISECONDS.toHours(diff);
        if(hoursSinceEnd < hoursToLabel){
            return true;
        }else{
            return false;
        }
    }

    /**
     * A negative distance means no GPS data and returns a fixed message. Values under one unit
     * show as "< 1 mi" or "< 1 km", and larger values go through the unit's format string.
     */
    public String formatDistance(double distanceInKm) {
        if(distanceInKm < 0) {
            return  mActivity.getString(R.string.noGPSfound);
        }
        if (mShowMiles) {
            // Conversion is done by Utils.getAsMiles, and the under-one check uses the converted
            // value, so a distance can be 1 km or more yet show as "< 1 mi".
            double distanceInMiles = Utils.getAsMiles(distanceInKm);
            if (distanceInMiles < 1.0) {
                return "< 1 mi";
            }
            return String.format(mFloatDistanceFormat, distanceInMiles);
        } else {
            if (distanceInKm < 1.0) {
                return "< 1 km";
            }
            return String.format(mFloatDistanceFormat, distanceInKm);
        }
    }

    /**
     * Returns today or yesterday when the date matches those days by both year and day of year, in
     * the device's default zone; otherwise it uses the date formatter, and the whole text is
     * colored body_text.
     */
    public CharSequence formatDate(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        String value;
        if (day.get(Calendar.YEAR) == mToday.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR)) {
            value = mActivity.getString(R.string.today);
        } else if (day.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR)) {
            value = mActivity.getString(R.string.yesterday);
        } else {
            value = mDateFormatter.format(date);
        }
        Spannable span = new SpannableString(value);
        int length = value.length();
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)),
                0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Builds the trip start label with today and yesterday substitution. Depending on resource
     * flags it returns the date alone, the date and time joined by a string resource, or that text
     * with body_text coloring on parts of it.
     */
    public Spanned formatDateTime(Date date, boolean showTime, TimeZone tz, boolean highLightDate) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // setTime followed by setTimeZone keeps the instant but recomputes the fields in the
        // trip's zone, so the day compared below is the trip's local day while mToday is in the
        // device's zone.
        day.setTimeZone(tz);

        DateFormat dateFormat = mDateFormatter;

        // With the time hidden and this flag on, the date uses a fixed US pattern of full month
        // name, two-digit day and four-digit year.
        if(!showTime && getContext().getResources().getBoolean(R.bool.shouldHideTimeInTripTitle)){
            dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        }


        String dateValue;
        if (day.get(Calendar.YEAR) == mToday.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR)) {
            dateValue = mActivity.getString(R.string.today);
        } else if (day.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR)) {
            dateValue = mActivity.getString(R.string.yesterday);
        } else {
            dateValue = dateFormat.format(date);
        }

        // The same condition as above returns the date text alone, with no time and no coloring.
        if(!showTime && getContext().getResources().getBoolean(R.bool.shouldHideTimeInTripTitle)){
            return new SpannableString(dateValue);
        }

        // Changes the shared time formatter's zone; later formatTime calls for trips that are not
        // tag-only keep this zone until the next call here.
        mTimeFormatter.setTimeZone(tz);
        CharSequence timeValue = mTimeFormatter.format(date);

        boolean usesAlternateText = false;
        if(mActivity != null){
            usesAlternateText = mActivity.getResources().getBoolean(R.bool.uses_alternate_dash_trip_text);
        }

        // The dash variant of the joining string is used only when a highlight is asked for and
        // the alternate-text flag is on.
        int dateTimeString = highLightDate && usesAlternateText ? R.string.at_dash : R.string.at;
        Spannable dateTime = new SpannableString(HtmlCompat.fromHtml(mActivity.getString(dateTimeString, dateValue, timeValue), HtmlCompat.FROM_HTML_MODE_LEGACY));
        if(!showTime){
            // With the time hidden, only the two characters that start one position after the date
            // are colored. For a date of length 5 that is indices 6 and 7, and the span is skipped
            // when the text is shorter than 8.
            SpannableString dateOnly = new SpannableString(dateTime);
            int startIndex = dateValue.length() + 1;
            int endIndex = (dateValue.length()+1+2);
            if(dateOnly.toString().length() >= endIndex) {
                dateOnly.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)),
                                startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return dateOnly;
        } else if(mActivity.getResources().getBoolean(R.bool.highlightTripDateTime)) {
            // The date is colored from index 0 to its length, and the second span starts four
            // characters later. For a date of length 5, indices 5 to 8 keep their default color
            // and coloring resumes at 9 through the end.
            dateTime.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)),
                    0, dateValue.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            dateTime.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)),
                    dateValue.length() + 4, dateTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return dateTime;
    }

    /**
     * Tag-only trips use the GMT formatter; others use the shared time formatter with whatever
     * zone formatDateTime last set on it.
     */
    public CharSequence formatTime(Date date, boolean tagOnly) {
        String dateString = mTimeFormatter.format(date);
        if (tagOnly) {
            dateString = mTagOnlyTimeFormatter.format(date);
        }
        Spannable span = new SpannableString(dateString);
        int endIndex = dateString.length();
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)),
                0, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Maps each listed mode to its display string resource; modes not listed fall to a resource id
     * of 0.
     */
    public String getString(UserTransportationMode mode) {
        int labelResId;
        switch (mode) {
            case DRIVER:
                labelResId = R.string.label_driver;
                break;
            case PASSENGER:
                labelResId = R.string.label_passenger;
                break;
            case NOTCAR:
                labelResId = R.string.label_not_a_car;
                break;
            case TRAIN:
                labelResId = R.string.label_train;
                break;
            case BOAT:
                labelResId = R.string.label_boat;
                break;
            case BUS:
                labelResId = R.string.label_bus;
                break;
            case MOTORCYCLE:
                labelResId = R.string.label_motorcycle;
                break;
            case PLANE:
                labelResId = R.string.label_plane;
                break;
            case FOOT:
                labelResId = R.string.label_foot;
                break;
            case BIKE:
                labelResId = R.string.label_bike;
                break;
            case OTHER:
                labelResId = R.string.label_vehicle_other;
                break;
            default:
                labelResId = 0;
                break;
        }
        return mActivity.getString(labelResId);
    }

    /**
     * Stores the current time in epoch milliseconds under its key; apply writes in the background,
     * so a read right after still sees the new value through the same preferences object.
     */
    public void setShowedRecordingDialogTime() {
        Date now = new Date();
        long value = now.getTime();

        SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
        editor.putLong(PREF_SHOWED_RECORDING_DIALOG_TIME, value);
        editor.apply();
    }

    public void setShowedLabelDialogTime() {
        Date now = new Date();
        long value = now.getTime();

        SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
        editor.putLong(PREF_SHOWED_LABEL_DIALOG_TIME, value);
        editor.apply();
    }

    /**
     * Returns when the label dialog was recorded as shown, or null if it never was.
     */
    public Date getShowedLabelDialogTime() {
        // Zero is both the default and the never-shown marker, so a stored value of exactly 0 also
        // reads back as null.
        long dateMs = mActivity.getSharedPreferences().getLong(PREF_SHOWED_LABEL_DIALOG_TIME, 0L);
        if (dateMs == 0L) return null;
        return new Date(dateMs);
    }

    /**
     * Same zero-means-never rule as getShowedLabelDialogTime, for the recording dialog key.
     */
    public Date getShowedRecordingDialogTime() {
        long dateMs = mActivity.getSharedPreferences().getLong(PREF_SHOWED_RECORDING_DIALOG_TIME, 0L);
        if (dateMs == 0L) return null;
        return new Date(dateMs);
    }

    /**
     * Precedence: a nonzero status message wins and hides all bars on a gray card. A tag-only trip
     * hides everything on a white card. Otherwise a driver gets one of three bars chosen by the
     * star rating, and any other mode gets the no-score message on a gray card.
     */
    private void showHideRatingBar(int statusId, TripAdapter.DriveHolder holder, UserTransportationMode mode, ProcessedTripSummary drive) {
        // Hiding the container does not return early; the visibility and rating updates below
        // still run on the hidden bars.
        if(ConfigUtils.shouldHideRatingBar(mActivity)){
            holder.ratingBarContainer.setVisibility(View.GONE);
        }
        // Only one of the three rating bars is ever visible, so each branch sets all three
        // explicitly; otherwise a recycled row could keep a bar from its previous trip.
        if (statusId != 0) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.ratingBarLow.setVisibility(View.GONE);
            holder.ratingBarMedium.setVisibility(View.GONE);
            holder.status.setText(mActivity.getString(statusId));
            holder.status.setVisibility(View.VISIBLE);
            holder.tripCard.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.light_gray_7));
        } else if(drive.tagOnly) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.ratingBarLow.setVisibility(View.GONE);
            holder.ratingBarMedium.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);
            holder.tripCard.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
        } else {
            holder.status.setVisibility(View.GONE);
            holder.tripCard.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
            if (mode == UserTransportationMode.DRIVER) {
                // Ratings at or below RATING_LOW use the low bar and those at or below
                // RATING_MEDIUM use the medium bar; higher ratings use the normal bar.
                if(drive.starRating <= DwApp.RATING_LOW){
                    holder.ratingBarLow.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.ratingBarLow.setRating(drive.starRating);
                    holder.status.setVisibility(View.GONE);
                } else if(drive.starRating <= DwApp.RATING_MEDIUM){
                    holder.ratingBarMedium.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setRating(drive.starRating);
                    holder.status.setVisibility(View.GONE);
                } else {
                    holder.ratingBar.setRating(drive.starRating);
                    holder.ratingBar.setVisibility(View.VISIBLE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.status.setVisibility(View.GONE);
                }
            } else {
                holder.ratingBar.setVisibility(View.GONE);
                holder.ratingBarLow.setVisibility(View.GONE);
                holder.ratingBarMedium.setVisibility(View.GONE);
                holder.status.setText(mActivity.getString(R.string.trip_status_no_score));
                holder.status.setVisibility(View.VISIBLE);
                holder.tripCard.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.light_gray_7));
            }
            // The low-battery icon is updated only in this branch; rows with a status message or a
            // tag-only trip keep the icon state from an earlier bind.
            if (drive.stopReason == DriveStartStopMethod.LOW_BATTERY) {
                holder.lowBattery.setVisibility(View.VISIBLE);
            } else {
                holder.lowBattery.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Turning bulk edit on starts a new empty selection, which drops any previous one. Turning it
     * off nulls the set and closes an open bulk dialog, and invalidating makes every row rebind
     * with or without checkboxes.
     */
    public void setBulkEdit(boolean bulkEdit) {
        mBulkActive = bulkEdit;
        if (bulkEdit) {
            mBulkEditTripIds = new HashSet<>();
        } else {
            mBulkEditTripIds = null;
            if (bulkEditDialog != null && bulkEditDialog.isShowing()) {
                bulkEditDialog.dismiss();
            }
        }
        notifyDataSetInvalidated();
    }

    public String formatDuration(long durationMillis) {
        // Integer division truncates, so 59,999 ms becomes 59 s and shows as less than a minute.
        long durationSeconds = durationMillis / 1000L;
        if (durationSeconds < 60L) {
            return mActivity.getString(R.string.tripListDurationLessThanOneMinute);
        }
        if (durationSeconds < 3600L) {
            // For example, 125,000 ms is 125 s, or 2.08 min, and the cast to long shows it as 2
            // minutes.
            double durationMinutes = durationSeconds / 60.0d;
            return String.format(mActivity.getString(R.string.tripListDurationMinutes), (long) durationMinutes);
        }
        // For example, 3,725,000 ms is 3,725 s, giving 1 hour from 3725/3600 and (3725 % 3600)/60
        // = 2 minutes.
        long minutes = (durationSeconds % 3600L) / 60L;
        return String.format(mActivity.getString(R.string.tripListDurationHours), durationSeconds / 3600, minutes);
    }

    /**
     * The icon is always toggled; the label card is toggled only when the layout has one.
     */
    private void setTripLabelVisibility(final TripAdapter.DriveHolder holder, boolean setVisible) {
        int visibility = (setVisible) ? View.VISIBLE : View.GONE;
        holder.labelImage.setVisibility(visibility);
        if (holder.labelLayout != null)
            holder.labelLayout.setVisibility(visibility);
    }

    /**
     * Shows a simple message dialog with an OK button; the button closes it, and a touch outside
     * closes it too. Nothing is shown when there is no activity.
     */
    private void showDialog(int title, int message) {
        if (mActivity == null) return;
        DialogInterface.OnClickListener okListener = (aDialog, which) -> {

        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.OK, okListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Sets the vehicle name on the text view, or the tag MAC address when the drive has no vehicle.
     *
     * @param clearBackground use long format for clearBackground = true
     */
    public void setVehiclesName(final ProcessedTripSummary drive, boolean clearBackground, TextView vehicleName) {
        // The vehicle name is chosen in order: nickname, then make (plus model when present), then
        // registration with any '|' removed, then a fixed unknown string. For example, make A with
        // model B gives "A B", and make A with an empty model gives "A".
        if(drive.vehicle != null) {
            String name;
            if(drive.vehicle.nickname != null && !drive.vehicle.nickname.isEmpty()) {
                name = drive.vehicle.nickname;
            } else if(drive.vehicle.make != null && !drive.vehicle.make.isEmpty()) {
                name = drive.vehicle.make;
                if(drive.vehicle.model != null && !drive.vehicle.model.isEmpty()) {
                    name = Helpers.newConcat(name, " ").append(drive.vehicle.model).toString();
                }
            }  else if(drive.vehicle.registration != null) {
                name = drive.vehicle.registration.replace("|", "");
            } else {
                name = mActivity.getString(R.string.vehicle_nickname_unknown);
            }

            // The suffix is added only when the drive label has a non-null business flag; true
            // gives the business string and false the personal one.
            if(mEnableBusinessPrivateLabels){
                final TripLabel drivelabel = mModel.getTripManager().getDriveLabel(drive.driveId);

                if(drivelabel != null && drivelabel.business != null){
                    name = Helpers.newConcat(name, " - ")
                            .append(mActivity.getString(drivelabel.business ? R.string.business : R.string.personal))
                            .toString();
                }
            }

            // The standalone view wraps the name in a format string resource, and list rows show
            // the bare name.
            if (clearBackground) {
                vehicleName.setText(String.format(mActivity.getResources().getString(R.string.mapTripVehicleName), name));
            } else {
                vehicleName.setText(name);
            }
            vehicleName.setVisibility(View.VISIBLE);
        } else if (drive.tagMacAddress != null) {
            // A trip with no vehicle falls back to the tag's MAC address; with neither, the view
            // is hidden.
            vehicleName.setText(drive.tagMacAddress);
            vehicleName.setVisibility(View.VISIBLE);
        } else {
            vehicleName.setVisibility(View.GONE);
        }
    }

    /**
     * Holds a trip together with the exact row view and parent it was drawn in, so the single-trip
     * dialog can redraw that row in place after a choice.
     */
    public static class EditRow{
        public final ProcessedTripSummary drive;
        public final View view;
        public final ViewGroup parent;

        public EditRow(ProcessedTripSummary drive, View view, ViewGroup parent) {
            this.drive = drive;
            this.view = view;
            this.parent = parent;
        }
    }
}
