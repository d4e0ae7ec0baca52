/*
 * Draws, for each user driving plan, a bar chart of its vehicle plans. Each plan gets one row with
 * its credit text, date period and rounded distance, plus a bar scaled against the largest
 * distance; a dashed average line sits at the rounded mean. Bar widths and heights depend on
 * measured sizes, so instantiateItem registers global layout listeners that each remove themselves
 * after one run. One listener per row sets equal row widths, and one more calls calculateChart to
 * set bar heights and place the average line. showHistory replaces the data, and POSITION_NONE
 * makes every page rebuild.
 */
package com.talvario.drivewell.cards.mileagecards.history;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.talvario.drivewell.R;
import com.talvario.drivewell.managers.models.UserDrivingMileagePlan;
import com.talvario.drivewell.managers.models.VehicleDrivingPlan;
import com.talvario.sdk.CLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class MileageHistoryPagerAdapter extends PagerAdapter {
    public static final String TAG = "MileageHistoryAdapter";

    /**
     * The index matches the page position; getCardTitle reads titles from this same list.
     */
    public List<UserDrivingMileagePlan> mUserDrivingPlans = new ArrayList<>();
    /**
     * Prints month and day without padding, for example "3/7", in the default locale read when the
     * adapter is built.
     */
    public SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d", Locale.getDefault());
    public boolean mShouldUseMiles;

    public MileageHistoryPagerAdapter(boolean shouldUseMiles) {
        mShouldUseMiles = shouldUseMiles;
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
    public Object instantiateItem(final ViewGroup container, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        View layout = layoutInflater.inflate(R.layout.item_mileage_history, container, false);

        final UserDrivingMileagePlan userDrivingPlan = mUserDrivingPlans.get(position);
        final LinearLayout itemsContainer = layout.findViewById(R.id.mileage_content_container);
        final TextView average_value = layout.findViewById(R.id.average_value);
        TextView noPlans = layout.findViewById(R.id.no_driving_plans_text_view);

        // An empty plan list shows the no-plans text and skips the chart entirely.
        if (userDrivingPlan.mDrivingPlansList == null || userDrivingPlan.mDrivingPlansList.isEmpty()) {
            noPlans.setVisibility(View.VISIBLE);
            container.addView(layout);
            return layout;
        } else {
            noPlans.setVisibility(View.GONE);
        }
        // The average is already rounded to whole units, so the int cast below does not truncate a
        // fraction.
        final double averageDistance = calculateAverageDistance(userDrivingPlan.mDrivingPlansList);

        if (mShouldUseMiles) {
            average_value.setText(container.getContext().getString(R.string.miles_pattern, (int) averageDistance));
        } else {
            average_value.setText(container.getContext().getString(R.string.km_pattern, (int) averageDistance));
        }

        // Rows are added in list order, so calculateChart can pair child i of itemsContainer with
        // plan i.
        for (int i = 0; i < userDrivingPlan.mDrivingPlansList.size(); i++) {
            View infoBucketRow = LayoutInflater.from(container.getContext()).inflate(R.layout.item_info_bucket, itemsContainer, false);
            VehicleDrivingPlan vehicleDrivingPlan = userDrivingPlan.mDrivingPlansList.get(i);


            TextView savingsText = infoBucketRow.findViewById(R.id.savings);
            savingsText.setTypeface(savingsText.getTypeface(), Typeface.BOLD);
            String savings = vehicleDrivingPlan.isCreditPeriodNull() ?
                    container.getContext().getResources().getString(R.string.mileage_no_credit_display_text) :
                    container.getContext().getResources().getString(R.string.savings_pattern, vehicleDrivingPlan.getCreditPeriod());
            savingsText.setText(savings);

            TextView periodText = infoBucketRow.findViewById(R.id.period);
            // The list size is passed so that with four or more bars the period wraps onto two
            // lines.
            periodText.setText(getDatePeriod(vehicleDrivingPlan.startDate, vehicleDrivingPlan.endDate, userDrivingPlan.mDrivingPlansList.size()));

            TextView distanceText = infoBucketRow.findViewById(R.id.distance);
            distanceText.setTypeface(distanceText.getTypeface(), Typeface.BOLD);
            distanceText.setText(String.valueOf((int) Math.round(vehicleDrivingPlan.getDistanceDriven(mShouldUseMiles))));

            // The listener is registered before the row is attached; it sets the row's width on
            // the container's next layout pass.
            makeGraphBarsDynamic(infoBucketRow, itemsContainer, userDrivingPlan);

            itemsContainer.addView(infoBucketRow);
        }

        final LinearLayout averageContainer = layout.findViewById(R.id.average_container);
        final double maxValue = calculateMaxDistance(userDrivingPlan.mDrivingPlansList);
        int maxValueHeight = container.getContext().getResources().getDimensionPixelSize(R.dimen.height_bar_small_element);
        int smallHeights = container.getContext().getResources().getDimensionPixelSize(R.dimen.height_bar_smaller_element) * 2;
        // Vertical space in each row kept for the non-bar parts, passed to calculateChart as
        // smallHeights. For example, 20px plus 2 × 10px gives 40px.
        int constantHeight = maxValueHeight + smallHeights;

        // Heights are only known after layout, so the chart is computed in a one-shot listener
        // that unregisters itself on its first call.
        itemsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                itemsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                calculateChart(itemsContainer, maxValue, averageDistance, userDrivingPlan.mDrivingPlansList, averageContainer, constantHeight);
            }
        });

        container.addView(layout);
        return layout;
    }

    /**
     * Splits the container's measured width, minus its end margin, evenly across the rows once
     * layout is done. Example: 300px wide with a 20px end margin and 4 plans gives 280 / 4 = 70px
     * per row; with 3 plans the cast truncates 93.33 to 93.
     */
    public void makeGraphBarsDynamic(View infoBucketRow, LinearLayout itemsContainer, UserDrivingMileagePlan userDrivingPlan) {
        final View item = infoBucketRow;
        // The row was inflated with itemsContainer as its root and attachToRoot false, so it
        // carries LinearLayout.LayoutParams; those params are captured now and changed later in
        // the listener.
        final LinearLayout.LayoutParams infoBucketLayoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();

        itemsContainer.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        final LinearLayout itemsContainerView = itemsContainer;
                        itemsContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) itemsContainerView.getLayoutParams();
                        int horizontalMargin = layoutParams.getMarginEnd();
                        float width = itemsContainerView.getMeasuredWidth() - horizontalMargin;
                        infoBucketLayoutParams.width = (int) (width / userDrivingPlan.mDrivingPlansList.size());
                        item.requestLayout();
                    }
                });
    }

    public void calculateChart(ViewGroup itemsContainer, double maxValue, final double averageDistance, List<VehicleDrivingPlan> plans, LinearLayout averageContainer, int smallHeights) {

        // Pixels per unit of distance is the container height minus reserved space, divided by the
        // largest distance. Example: height 240, reserved 40 and max 100 give 2px per unit. A max
        // of 0 gives 0, which avoids dividing by zero and makes every bar flat.
        double heightPerUnit = maxValue == 0 ? 0 : (itemsContainer.getHeight() - smallHeights) / maxValue;

        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            double distanceDriven = plans.get(i).getDistanceDriven(mShouldUseMiles);
            // Rounded the same way as calculateMaxDistance, so the longest bar exactly fills the
            // available height.
            long value = Math.round(distanceDriven);
            double newHeight = value * heightPerUnit;
            View tripCountView = itemsContainer.getChildAt(i);
            View histBarTxTView = tripCountView.findViewById(R.id.my_trips_count);
            LinearLayout.LayoutParams graphBarLayoutParams = (LinearLayout.LayoutParams) histBarTxTView.getLayoutParams();
            graphBarLayoutParams.height = (int) newHeight;
            histBarTxTView.setLayoutParams(graphBarLayoutParams);
        }

        final double averageHeight = averageDistance * heightPerUnit;


        // The difference between the dash line's box height and its stroke thickness, subtracted
        // from y so the stroke lines up with the average.
        double averageDashThickness = itemsContainer.getContext().getResources().getDimensionPixelSize(R.dimen.height_average_dash_line) -
                itemsContainer.getContext().getResources().getDimensionPixelSize(R.dimen.average_dash_line_thickness);
        // Distance from the container's top to the average line. Example: height 240, average 60
        // units × 2 = 120px, reserved 40 and dash offset 4 give y = 240 − 160 − 4 = 76.
        double y = itemsContainer.getHeight() - (averageHeight + smallHeights) - (averageDashThickness);
        // When the average bar is shorter than the smaller element, the line is moved up by that
        // element's height.
        y = averageHeight < itemsContainer.getContext().getResources().getDimensionPixelSize(R.dimen.height_bar_smaller_element) ?
                y - itemsContainer.getContext().getResources().getDimensionPixelSize(R.dimen.height_bar_smaller_element) : y;

        ImageView averageImageView = averageContainer.findViewById(R.id.average_dash_line);
        // The dash line is removed and re-added: at the end for a short average, otherwise at
        // index 1, which changes where it sits among averageContainer's other children.
        averageContainer.removeView(averageImageView);
        if (averageHeight < itemsContainer.getContext().getResources().getDimensionPixelSize(R.dimen.height_bar_smaller_element)) {
            averageContainer.addView(averageImageView);
        } else {
            averageContainer.addView(averageImageView, 1);
        }
        averageContainer.setY((float) y);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void showHistory(List<UserDrivingMileagePlan> userDrivingMileagePlans) {
        // Null or empty input is logged and ignored, so the pages already shown stay as they were.
        if (userDrivingMileagePlans == null || userDrivingMileagePlans.isEmpty()) {
            CLog.e(TAG, "Mileage history sent to adapter is null", null);
            return;
        }
        mUserDrivingPlans.clear();
        mUserDrivingPlans.addAll(userDrivingMileagePlans);
        notifyDataSetChanged();
    }

    private double calculateAverageDistance(List<VehicleDrivingPlan> mDrivingPlansList) {
        double totalValue = 0;
        for (VehicleDrivingPlan vehicleDrivingPlan : mDrivingPlansList) {
            double distanceDriven = vehicleDrivingPlan.getDistanceDriven(mShouldUseMiles);
            totalValue += distanceDriven;
        }

        // Rounds the mean to a whole number: 10, 15 and 20 give 15, while 10 and 11 give 10.5,
        // which rounds to 11. An empty list gives 0.
        return mDrivingPlansList.isEmpty() ? 0 : (Math.round(totalValue / mDrivingPlansList.size()));
    }

    private double calculateMaxDistance(List<VehicleDrivingPlan> mDrivingPlansList) {
        if (mDrivingPlansList.isEmpty()) return 0;

        // Each distance is rounded before comparing, matching the rounding used when bar heights
        // are computed.
        double maxValue = Math.round(mDrivingPlansList.get(0).getDistanceDriven(mShouldUseMiles));
        if (mDrivingPlansList.size() > 1) {
            for (int i = 1; i < mDrivingPlansList.size(); i++) {
                double value = Math.round(mDrivingPlansList.get(i).getDistanceDriven(mShouldUseMiles));
                maxValue = value > maxValue ? value : maxValue;
            }
        }

        return maxValue;
    }

    private String getDatePeriod(String startDate, String endDate, int sizeList) {
        String startDateStr = dateFormatter.format(new DateTime(startDate).toDate());
        String endDateStr = dateFormatter.format(new DateTime(endDate).toDate());

        // Fewer than four bars give "3/1-3/31"; four or more break after the dash so narrow rows
        // fit.
        return sizeList < 4 ? startDateStr + "-" + endDateStr : startDateStr + "-\n" + endDateStr;
    }

    public String getCardTitle(int index) {
        // An index past the end, such as 0 before any data arrives, gives an empty name.
        return mUserDrivingPlans.size() > index ? mUserDrivingPlans.get(index).mVehicleName : "";
    }
}
