/*
 * Builds one pager page per user driving plan, showing the vehicle title, the first vehicle plan's
 * date range, its driven distance and the days left. A page keeps only its title and unit label
 * when the plan has no vehicle plans or when the current time lies outside that plan's start–end
 * range. The adapter holds its own list of plans, which the constructor and updateNotifyDataSet
 * fill with addAll. Because getItemPosition returns POSITION_NONE, each notifyDataSetChanged
 * rebuilds every page from the new list.
 */
package com.talvario.drivewell.cards.mileagecards.credit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.talvario.drivewell.R;
import com.talvario.drivewell.managers.models.UserDrivingMileagePlan;
import com.talvario.drivewell.managers.models.VehicleDrivingPlan;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MileageCreditViewPagerAdapter extends PagerAdapter {
    public static final String TAG = "MileageCreditViewPagerAdapter";
    /**
     * Filled with addAll, so page count and order change only when updateNotifyDataSet runs, not
     * when the caller's list changes.
     */
    public final List<UserDrivingMileagePlan> mUserDrivingPlans = new ArrayList<>();
    /**
     * Prints a short month name and the day, for example "Mar 3".
     */
    public final DateTimeFormatter mDateTimeFormatter = DateTimeFormat.forPattern("MMM d");
    public final boolean mIsMilesPreferred;

    public MileageCreditViewPagerAdapter(List<UserDrivingMileagePlan> userDrivingMileagePlans, boolean isMilesPreferred) {
        mIsMilesPreferred = isMilesPreferred;
        if( userDrivingMileagePlans != null ){
            mUserDrivingPlans.addAll(userDrivingMileagePlans);
        }
    }

    @Override
    public int getCount() {
        return mUserDrivingPlans.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and re-create every page on notifyDataSetChanged,
        // so pages never show stale plans.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        Context context = container.getContext();

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false; each return path adds the layout to the container itself.
        ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.item_monthly_credit, container, false);

        UserDrivingMileagePlan plan = mUserDrivingPlans.get(position);
        List<VehicleDrivingPlan> vehiclePlans = plan.mDrivingPlansList;
        TextView distanceText = layout.findViewById(R.id.distance_drive);
        TextView cardTitle = layout.findViewById(R.id.item_credit_card_title);
        cardTitle.setTypeface(cardTitle.getTypeface(), Typeface.BOLD);
        // The layout's own label is kept when miles are preferred; only the kilometre case
        // replaces it.
        if (!mIsMilesPreferred) {
            distanceText.setText(container.getContext().getResources().getString(R.string.km_driven));
        }

        cardTitle.setText(context.getString(R.string.mileage_pattern, plan.mVehicleName));

        // With no vehicle plans, the page shows only the title and the unit label.
        if (vehiclePlans == null || vehiclePlans.isEmpty()) {
            container.addView(layout);
            return layout;
        }

        // Only the first vehicle plan is shown; MileageCreditCard leaves at most one plan in this
        // list.
        VehicleDrivingPlan vehiclePlan = vehiclePlans.get(0);
        DateTime startDate = new DateTime(vehiclePlan.startDate);
        DateTime endDate = new DateTime(vehiclePlan.endDate);
        DateTimeComparator comparator = DateTimeComparator.getInstance();
        DateTime currentDate = new DateTime();
        // Both bounds are inclusive, so the exact start or end instant counts as inside. Example:
        // start Mar 1 and end Mar 31 with now on Apr 2 gives compare(end, now) < 0, so the page
        // stays bare.
        boolean isOutsidePeriod = comparator.compare(currentDate, startDate) < 0 || comparator.compare(endDate, currentDate) < 0;
        if (isOutsidePeriod) {
            container.addView(layout);
            return layout;
        }


        TextView earnedSavingsDataText = layout.findViewById(R.id.earned_savings_dates);
        earnedSavingsDataText.setText(getEarnedSavingsDate(startDate, endDate));

        TextView distanceDriven = layout.findViewById(R.id.distance_driven_value);
        distanceDriven.setTypeface(distanceDriven.getTypeface(), Typeface.BOLD);
        // Math.round on a double gives a long, cast here to int; 12.5 shows as 13.
        int distanceValue = (int) Math.round(vehiclePlan.getDistanceDriven(mIsMilesPreferred));
        distanceDriven.setText(String.valueOf(distanceValue));

        TextView daysRemaining = layout.findViewById(R.id.days_remaining_value);
        daysRemaining.setTypeface(daysRemaining.getTypeface(), Typeface.BOLD);
        // The remaining days are measured from a fresh now rather than from currentDate above.
        String daysRemainingText = Utils.getDaysRemaining(new DateTime(), endDate);
        daysRemaining.setText(daysRemainingText);

        container.addView(layout);
        return layout;
    }

    private String getEarnedSavingsDate(DateTime startDate, DateTime endDate) {
        // Gives, for example, "Mar 1 - Mar 31".
        return mDateTimeFormatter.print(startDate) + " - " + mDateTimeFormatter.print(endDate);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private ViewGroup getView(ViewGroup container, ViewGroup viewGroup) {
        container.addView(viewGroup);
        return viewGroup;
    }

    public void updateNotifyDataSet(List<UserDrivingMileagePlan> userDrivingMileagePlans) {
        // Null or empty input is logged and ignored, so the pages already shown stay as they were.
        if (userDrivingMileagePlans == null || userDrivingMileagePlans.isEmpty()) {
            CLog.e(TAG, "Mileage Credit sent to adapter is null", null);
            return;
        }
        mUserDrivingPlans.clear();
        mUserDrivingPlans.addAll(userDrivingMileagePlans);
        notifyDataSetChanged();
    }
}
