/*
 * Shows a pager card with one page per user driving plan, each holding a short history of recent
 * vehicle plans; the card title follows the selected page. createView reads two limits from
 * config, and filterDrivingPlans uses them to trim each user plan's list and append the plan to
 * mUserDrivingPlanListHistory. updatePagerAdapter pushes that list into the adapter and sets the
 * title from the current page. createView must run before filterDrivingPlans, because both limits
 * are 0 until it assigns them.
 */
package com.talvario.drivewell.cards.mileagecards.history;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.cards.mileagecards.BaseMileageDashboardCard;
import com.talvario.drivewell.indicator.CirclePageIndicator;
import com.talvario.drivewell.managers.DrivingPlansUtil;
import com.talvario.drivewell.managers.models.UserDrivingMileagePlan;
import com.talvario.drivewell.managers.models.VehicleDrivingPlan;
import com.talvario.drivewell.util.ConfigUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MileageCreditHistoryCard extends BaseMileageDashboardCard {

    public static final String TAG = "MileageCreditHistoryCard";
    public final List<UserDrivingMileagePlan> mUserDrivingPlanListHistory = new ArrayList<>();
    public MileageHistoryPagerAdapter mMileageHistoryAdapter;
    public TextView cardTitle;
    public TextView mNoPlansTextView;
    public ViewPager mViewPager;
    public CirclePageIndicator indicator;
    /**
     * Caps how many of the newest plans the backward loop in filterDrivingPlans collects.
     */
    public int maxHistoryMonths;
    /**
     * Caps the list length after the history step; it is one less than the configured value.
     */
    public int maxMileagePlans;

    public MileageCreditHistoryCard() {
        super(R.layout.card_mileage_history);
    }

    private void setCardTitle(String title) {
        cardTitle.setText(mActivity.getResources().getString(R.string.mileage_history_title, title));
    }

    @Override
    public View createView() {
        super.createView();

        Resources resources = mActivity.getResources();
        String maxPlansConfigKey = mActivity.getString(R.string.mobile_config_key_vehicle_plans_max_months_to_request);
        String historyMonths = mActivity.getString(R.string.mobile_config_key_number_of_bars_in_historyCard);
        maxHistoryMonths = ConfigUtils.getConfigValue(historyMonths, resources.getInteger(R.integer.max_mileage_history_months));
        // The configured count is reduced by one, so a config value of 6 allows 5 plans.
        maxMileagePlans = ConfigUtils.getConfigValue(maxPlansConfigKey, resources.getInteger(R.integer.max_mileage_plans)) - 1;

        cardTitle = mCardView.findViewById(R.id.history_card_title);
        mNoPlansTextView = mCardView.findViewById(R.id.no_driving_plans_card);
        cardTitle.setTypeface(cardTitle.getTypeface(), Typeface.BOLD);

        mViewPager = mCardView.findViewById(R.id.content_history);
        indicator = mCardView.findViewById(R.id.page_indicator);
        mMileageHistoryAdapter = new MileageHistoryPagerAdapter(mActivity.isMilesPreferred());
        mViewPager.setAdapter(mMileageHistoryAdapter);
        indicator.setViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(pageChangeListener);

        return mCardView;
    }

    /**
     * Updates the card title whenever the user settles on another page; the scroll callbacks are
     * not needed.
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setCardTitle(mMileageHistoryAdapter.getCardTitle(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void filterDrivingPlans(UserDrivingMileagePlan userDrivingPlan) {
        List<VehicleDrivingPlan> vehicleDrivingPlans = userDrivingPlan.mDrivingPlansList;

        if(vehicleDrivingPlans != null && !vehicleDrivingPlans.isEmpty()){
            List<VehicleDrivingPlan> historyList = new ArrayList<>();
            // The history list is built only after DrivingPlansUtil.filterDrivingPlansHistory
            // runs, and the emptiness check is repeated afterwards.
            DrivingPlansUtil.filterDrivingPlansHistory(vehicleDrivingPlans, true);

            if (!vehicleDrivingPlans.isEmpty()) {
                int countItems = 0;
                int vehiclePlansSize = vehicleDrivingPlans.size();
                // Walks from the end of the list, so the newest entries are collected first. The
                // limit is checked after each add, so at least one plan is taken even when
                // maxHistoryMonths is 0 or less.
                for (int i = vehiclePlansSize - 1; i >= 0; i--) {
                    historyList.add(vehicleDrivingPlans.get(i));
                    countItems++;

                    if (countItems >= maxHistoryMonths) {
                        break;
                    }
                }

                if (historyList.size() > 1) {
                    // Restores the original order of the collected tail. Example: [a,b,c,d,e] with
                    // maxHistoryMonths 3 collects e,d,c, which this reverses to c,d,e.
                    Collections.reverse(historyList);
                }
            }
            userDrivingPlan.mDrivingPlansList = historyList;
        }


        vehicleDrivingPlans = userDrivingPlan.mDrivingPlansList;
        if (vehicleDrivingPlans != null && !vehicleDrivingPlans.isEmpty()) {
            int vehiclePlansCount = vehicleDrivingPlans.size();
            if (vehiclePlansCount > maxMileagePlans) {
                // Keeps the first maxMileagePlans entries of that tail. Continuing the example
                // with maxMileagePlans 2, c,d,e becomes c,d.
                userDrivingPlan.mDrivingPlansList = vehicleDrivingPlans.subList(0, maxMileagePlans);
            }

            // Reverses so the page lists the plans last-to-first: c,d becomes d,c.
            Collections.reverse(userDrivingPlan.mDrivingPlansList);
        }

        mUserDrivingPlanListHistory.add(userDrivingPlan);
    }

    @Override
    public void toggleNoDataView(boolean hasPlans) {
        // Runs on the UI thread, so callers on other threads may use it; the views change after
        // this method returns. With no plans, the title falls back to the stock text.
        mActivity.runOnUiThread(() -> {
            if (hasPlans) {
                mNoPlansTextView.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);
            } else {
                mNoPlansTextView.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.GONE);
                cardTitle.setText(mActivity.getString(R.string.mileage_history_stock_title));
            }
        });
    }

    @Override
    public void updatePagerAdapter() {
            mMileageHistoryAdapter.showHistory(mUserDrivingPlanListHistory);
            // onPageSelected does not fire for the page already showing, so the title is set here
            // from the current item once the data is replaced.
            setCardTitle(mMileageHistoryAdapter.getCardTitle(mViewPager.getCurrentItem()));

            indicator.setVisibility(mUserDrivingPlanListHistory.size() > 1 ? View.VISIBLE : View.GONE);
    }
}
