/*
 * Dashboard card that hosts a paged view of mileage top-up pages, one per user plan, with a page
 * indicator attached. createView wires the pager, the indicator and a new adapter.
 * filterDrivingPlans receives plans one at a time, trims each to its current vehicle plan and
 * collects it. updatePagerAdapter then hands the collected list to the adapter, which copies it
 * into its own list.
 */
package com.talvario.drivewell.cards.mileagecards.topup;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.cards.mileagecards.BaseMileageDashboardCard;
import com.talvario.drivewell.indicator.PageIndicator;
import com.talvario.drivewell.managers.DrivingPlansUtil;
import com.talvario.drivewell.managers.models.UserDrivingMileagePlan;
import com.talvario.drivewell.managers.models.VehicleDrivingPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * The card hosts a ViewPager
 * laying out mileage top up information for the fragments
 */
@SuppressWarnings("unused")
public class MileageTopUpCard extends BaseMileageDashboardCard {

    public static final String TAG = "MileageTopUpCard";

    public MileageTopUpAdapter mMileageTopUpAdapter;

    /**
     * Collects every plan passed to filterDrivingPlans, including those whose vehicle list is null
     * or empty.
     */
    public final List<UserDrivingMileagePlan> mUserDrivingPlanListTopUp = new ArrayList<>();

    public ViewGroup mNoDataViewGroup;

    public View mViewPagerParent;

    public MileageTopUpCard() {
        super(R.layout.card_mileage_top_up);
    }

    @Override
    public View createView() {
        super.createView();
        View view = getCardView();

        TextView noDataTitle = view.findViewById(R.id.card_no_data_title_top_up);
        noDataTitle.setTypeface(noDataTitle.getTypeface(), Typeface.BOLD);

        mNoDataViewGroup = mCardView.findViewById(R.id.no_data_view_group);
        mViewPagerParent = mCardView.findViewById(R.id.view_pager_parent);
        final ViewPager pager = mCardView.findViewById(R.id.content_top_up);
        final PageIndicator pageIndicator = mCardView.findViewById(R.id.top_up_page_indicator);

        // The unit preference is read once here, so the adapter keeps km or miles for as long as
        // this view exists.
        mMileageTopUpAdapter = new MileageTopUpAdapter(mActivity.isMilesPreferred());

        pager.setAdapter(mMileageTopUpAdapter);
        pageIndicator.setViewPager(pager);
        return view;
    }

    @Override
    public void filterDrivingPlans(UserDrivingMileagePlan userDrivingPlan) {
        // Reduces the plan's own vehicle list in place to the single entry DrivingPlansUtil
        // reports as current. If none is current the list ends up empty and the adapter shows the
        // empty text for that page. The list object is modified, so the caller's plan changes too.
        List<VehicleDrivingPlan> vehicleDrivingPlan = userDrivingPlan.mDrivingPlansList;
        if (vehicleDrivingPlan != null && !vehicleDrivingPlan.isEmpty()) {
            VehicleDrivingPlan currentDrivingPlan = DrivingPlansUtil.getCurrentDrivingPlan(vehicleDrivingPlan);
            vehicleDrivingPlan.clear();
            if (currentDrivingPlan != null) {
                vehicleDrivingPlan.add(currentDrivingPlan);
            }
            userDrivingPlan.mDrivingPlansList = vehicleDrivingPlan;
        }
        mUserDrivingPlanListTopUp.add(userDrivingPlan);
    }

    @Override
    public void updatePagerAdapter() {
        mMileageTopUpAdapter.updateTopUpView(mUserDrivingPlanListTopUp);
    }

    @Override
    public void toggleNoDataView(boolean noData) {
        mNoDataViewGroup.setVisibility(noData ? View.GONE : View.VISIBLE);
        mViewPagerParent.setVisibility(noData ? View.VISIBLE : View.GONE);
    }
}
