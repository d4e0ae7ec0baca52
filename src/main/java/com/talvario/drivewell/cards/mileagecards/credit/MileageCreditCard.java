/*
 * Shows a pager card with one page per user driving plan, each reduced to that vehicle's current
 * plan. filterDrivingPlans is called once per user plan. It keeps only the plan returned by
 * DrivingPlansUtil.getCurrentDrivingPlan and appends the user plan to mUserDrivingPlanListCredit.
 * updatePagerAdapter then hands that accumulated list to the adapter, and toggleNoDataView
 * switches between the empty view and the pager. createView has to run before those two calls,
 * because they use the views and the adapter it assigns.
 */
package com.talvario.drivewell.cards.mileagecards.credit;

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

import java.util.ArrayList;
import java.util.List;

public class MileageCreditCard extends BaseMileageDashboardCard {

    public static final String TAG = "MonthlyCreditCardManager";

    public View noDataView;
    public View mPagerViewGroup;
    public MileageCreditViewPagerAdapter mMileagePagerAdapter;
    public CirclePageIndicator indicator;

    /**
     * Gets one entry per filterDrivingPlans call, in call order. This class only adds to the list
     * and never removes from it.
     */
    public final List<UserDrivingMileagePlan> mUserDrivingPlanListCredit = new ArrayList<>();

    public MileageCreditCard() {
        super(R.layout.card_monthly_credit);
    }

    @Override
    public View createView() {
        super.createView();

        TextView cardTitle = mCardView.findViewById(R.id.monthly_credit_card_title);
        cardTitle.setTypeface(cardTitle.getTypeface(), Typeface.BOLD);

        noDataView = mCardView.findViewById(R.id.no_data_view_group_credit);
        mPagerViewGroup = mCardView.findViewById(R.id.credit_card_view_pager_group);
        indicator = mCardView.findViewById(R.id.page_indicator);
        ViewPager mMileageViewPager = mCardView.findViewById(R.id.mileage_credit_content);
        // A null list is accepted by the adapter constructor, so the pager starts with zero pages
        // until updatePagerAdapter supplies data.
        mMileagePagerAdapter = new MileageCreditViewPagerAdapter(null, mActivity.isMilesPreferred());
        mMileageViewPager.setAdapter(mMileagePagerAdapter);
        indicator.setViewPager(mMileageViewPager);
        return mCardView;
    }

    @Override
    public void filterDrivingPlans(UserDrivingMileagePlan userDrivingPlan) {
        List<VehicleDrivingPlan> vehicleDrivingPlanList = userDrivingPlan.mDrivingPlansList;

        if(vehicleDrivingPlanList != null && !vehicleDrivingPlanList.isEmpty()){
            // The current plan is read before the list is cleared. The clear empties the caller's
            // own list object in place, so afterwards it holds at most this one plan, or nothing
            // when no plan is current.
            VehicleDrivingPlan currentPlan = DrivingPlansUtil.getCurrentDrivingPlan(vehicleDrivingPlanList);

            vehicleDrivingPlanList.clear();

            if(currentPlan != null){
                vehicleDrivingPlanList.add(currentPlan);
            }

            userDrivingPlan.mDrivingPlansList = vehicleDrivingPlanList;
        }
        // The user plan is added even when its vehicle list is null or empty, so such a vehicle
        // still gets a page.
        mUserDrivingPlanListCredit.add(userDrivingPlan);
    }

    @Override
    public void toggleNoDataView(boolean hasPlans) {
        if (hasPlans) {
            noDataView.setVisibility(View.GONE);
            mPagerViewGroup.setVisibility(View.VISIBLE);
        } else {
            mPagerViewGroup.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updatePagerAdapter() {
            mMileagePagerAdapter.updateNotifyDataSet(mUserDrivingPlanListCredit);
            // The dots appear only when there is more than one page: two vehicles show them, a
            // single vehicle hides them.
            indicator.setVisibility(mUserDrivingPlanListCredit.size() > 1 ? View.VISIBLE : View.GONE);

    }
}
