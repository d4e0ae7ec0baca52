/*
 * Shows driving streaks as a RecyclerView list in one of two forms, chosen by the isDashboard
 * flag. The dashboard form is a compact row with name, icon and best and current trip counts. The
 * full form also shows distance, duration and the date range of each streak. The adapter inflates
 * the layout that matches the flag and hands the same flag and the miles setting to each
 * StreakHolder, whose bindStreak fills the views from one Streak. The flag given to the holder
 * must match the inflated layout, because the detail views are looked up and written only when it
 * is false.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.types.Streak;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class StreaksRecyclerAdapter extends RecyclerView.Adapter<StreaksRecyclerAdapter.StreakHolder> {
    public static final String TAG = StreaksRecyclerAdapter.class.getSimpleName();


    /**
     * Caches the row views and the display settings so that bindStreak can run again each time the
     * row is recycled for another position.
     */
    public static class StreakHolder extends RecyclerView.ViewHolder {

        public boolean isDashboard;
        public boolean showMiles;
        public Context context;
        public View mItemView;
        public ImageView mStreakImage;
        public TextView mStreakName;
        public TextView mNumTripsBest;
        public TextView mNumTripsCurrent;
        public TextView mTotalDistanceTimeBest;
        public TextView mTotalDistanceTimeCurrent;
        public TextView mTimeframeBest;
        public TextView mTimeframeCurrent;

        public StreakHolder(View v, Context context, boolean isDashboard, boolean showMiles) {
            super(v);
            mStreakImage = (ImageView) v.findViewById(R.id.streak_image);
            mStreakName = (TextView) v.findViewById(R.id.streak_name);
            mNumTripsBest = (TextView) v.findViewById(R.id.num_trips_best);
            mNumTripsCurrent = (TextView) v.findViewById(R.id.num_trips_current);
            // The dashboard layout is not searched for detail views, so these four fields stay
            // null in dashboard mode; bindStreak guards every use of them with the same flag.
            if (!isDashboard) {
                mTotalDistanceTimeBest = (TextView) v.findViewById(R.id.total_distance_time_best);
                mTotalDistanceTimeCurrent = (TextView) v.findViewById(R.id.total_distance_time_current);
                mTimeframeBest = (TextView) v.findViewById(R.id.time_frame_best);
                mTimeframeCurrent = (TextView) v.findViewById(R.id.time_frame_current);
            }
            this.context = context;
            this.isDashboard = isDashboard;
            this.showMiles = showMiles;
        }

        public void bindStreak(Streak streak) {
            boolean hasBest = false;
            boolean hasCurrent = false;

            // Holds the lowercased legend name of the streak's event type, used only in the
            // no-current-streak message; if the handle matches none of the five cases, unit stays
            // empty and the name and image are not set here.
            String unit = "";
            switch (streak.handle) {
                case SPEEDING:
                    mStreakName.setText(R.string.dash_streak_no_speeding);
                    mStreakImage.setImageResource(R.drawable.streak_speeding);
                    unit = context.getString(R.string.mapTripLegendSpeeding).toLowerCase();
                    break;
                case ACCELERATION:
                    mStreakName.setText(R.string.dash_streak_no_acceleration);
                    mStreakImage.setImageResource(R.drawable.streak_accel);
                    unit = context.getString(R.string.mapTripLegendAcceleration).toLowerCase();
                    break;
                case BRAKING:
                    mStreakName.setText(R.string.dash_streak_no_braking);
                    mStreakImage.setImageResource(R.drawable.streak_braking);
                    unit = context.getString(R.string.mapTripLegendBraking).toLowerCase();
                    break;
                case CORNERING:
                    mStreakName.setText(R.string.dash_streak_no_cornering);
                    mStreakImage.setImageResource(R.drawable.streak_cornering);
                    unit = context.getString(R.string.mapTripLegendCornering).toLowerCase();
                    break;
                case DISTRACTION:
                    mStreakName.setText(R.string.dash_streak_no_distraction);
                    mStreakImage.setImageResource(R.drawable.streak_phone);
                    unit = context.getString(R.string.mapTripLegendPhoneMotion).toLowerCase();
                    break;
            }

            // Both trip counts are filled in either mode, from the same format string with the
            // trip count as its argument.
            mNumTripsBest.setText(String.format(context.getString(R.string.dash_streak_numtrips),
                    streak.best.tripCount));

            mNumTripsCurrent.setText(String.format(context.getString(R.string.dash_streak_numtrips),
                    streak.current.tripCount));

            if (!isDashboard) {
                DateFormat df = ConfigUtils.getDateFormat(context, true);
                // Streak timestamps are parsed as UTC strings of the form year-month-day, a
                // literal T, hour:minute:second and a literal Z, then rendered again with the
                // app's date format.
                DateFormat isoDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                isoDf.setTimeZone(TimeZone.getTimeZone("UTC"));

                String bestStartTime = null;
                String bestEndTime = null;
                String currentStartTime = null;
                // Best and current are parsed in one try block, so a ParseException in the best
                // dates also skips the current date; each flag is set only after its own parse
                // succeeds, and otherwise the matching row shows its empty state.
                try {
                    // A best streak needs trips and both ends; a current streak needs only a
                    // start, because its end is shown as today.
                    if (streak.best.tripCount > 0 && streak.best.startTs != null && streak.best.endTs != null) {
                        bestStartTime = df.format(isoDf.parse(streak.best.startTs));
                        bestEndTime = df.format(isoDf.parse(streak.best.endTs));
                        hasBest = true;
                    }
                    if (streak.current.tripCount > 0 && streak.current.startTs != null) {
                        currentStartTime = df.format(isoDf.parse(streak.current.startTs));
                        hasCurrent = true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // When miles are shown the distance is multiplied by 0.62137 and then rounded, so
                // 10.0 becomes 6.2137 and is shown as 6.
                double value = streak.best.distance;
                if (showMiles) {
                    value = 0.62137 * value;
                }

                int valueInt = (int) Math.round(value);
                // Math.round on a float returns int, so the duration is rounded to the nearest
                // whole number; 12.5 becomes 13.
                int timeDuration = Math.round(streak.best.duration);

                double currentValue = streak.current.distance;
                if (showMiles) {
                    currentValue = 0.62137 * currentValue;
                }

                int currentValueInt = (int) Math.round(currentValue);
                int currentTimeDuration = Math.round(streak.current.duration);

                if (hasBest) {
                    mTotalDistanceTimeBest.setText(String.format(context.getString(showMiles ? R.string.streaks_distance_time_miles : R.string.streaks_distance_time_km),
                            valueInt, timeDuration));
                    // The range string is HTML, so Html.fromHtml turns its markup into styled text
                    // before it is shown.
                    mTimeframeBest.setText(Html.fromHtml(context.getString(R.string.streaks_to, bestStartTime, bestEndTime)));
                    mTimeframeBest.setVisibility(View.VISIBLE);
                } else {
                    mTotalDistanceTimeBest.setText(R.string.streaks_no_best);
                    mTimeframeBest.setVisibility(View.GONE);
                }

                if (hasCurrent) {
                    mTotalDistanceTimeCurrent.setText(String.format(context.getString(showMiles ? R.string.streaks_distance_time_miles : R.string.streaks_distance_time_km),
                            currentValueInt, currentTimeDuration));
                    // The current streak is open-ended, so the end slot of the same range string
                    // gets the today text.
                    mTimeframeCurrent.setText(Html.fromHtml(context.getString(R.string.streaks_to, currentStartTime, context.getString(R.string.streaks_today))));
                    mTimeframeCurrent.setVisibility(View.VISIBLE);
                } else {
                    // Without a current streak, the message names the event type from unit, and
                    // the timeframe line is hidden so that no range left over from a recycled row
                    // stays visible.
                    mTotalDistanceTimeCurrent.setText(String.format(context.getString(R.string.streaks_no_current), unit));
                    mTimeframeCurrent.setVisibility(View.GONE);
                }
            }
        }

    }

    public List<Streak> mStreaks;
    public Context mContext;
    public boolean mIsDashboard = false;
    public boolean mShowMiles = false;

    /**
     * The list is kept by reference, not copied, and positions index straight into it.
     */
    public StreaksRecyclerAdapter(List<Streak> streaks, Context context, boolean isDashboard, boolean showMiles) {
        this.mStreaks = streaks;
        this.mContext = context;
        this.mIsDashboard = isDashboard;
        this.mShowMiles = showMiles;
    }


    @Override
    public StreakHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (mIsDashboard) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.streaks_item_dash, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.streaks_item, parent, false);
        }
        // The adapter's own context is passed to the holder for strings and date formats, while
        // inflation uses the parent's context.
        return new StreakHolder(v, mContext, mIsDashboard, mShowMiles);
    }

    @Override
    public void onBindViewHolder(StreakHolder holder, int position) {
        Streak streak = mStreaks.get(position);
        holder.bindStreak(streak);
    }

    @Override
    public int getItemCount() {
        return mStreaks.size();
    }
}
