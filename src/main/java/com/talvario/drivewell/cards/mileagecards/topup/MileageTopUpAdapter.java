/*
 * Pager adapter that builds one card page per mileage plan. Each page shows the last top-up
 * distance, the distance left and the days until expiry for the first vehicle plan in that entry.
 * Pages read from an internal list that updateTopUpView replaces as a whole before signalling the
 * pager. instantiateItem inflates a page, fills it through handleViewsWithData or shows the empty
 * text, and returns the view itself as the page key, which isViewFromObject matches by identity
 * and destroyItem removes. Distances are in km or miles according to the flag given at
 * construction, and one bold typeface is loaded once and reused by every page.
 */
package com.talvario.drivewell.cards.mileagecards.topup;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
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
import org.joda.time.Days;

/**
 * Show the top up Vehicles data on the card.
 */
@SuppressWarnings("unused")
public class MileageTopUpAdapter extends PagerAdapter {
    public static final String TAG = "MileageTopUpAdapter";
    /**
     * Filled only by updateTopUpView in this class; getCount and instantiateItem read it by
     * position, and a null entry produces the empty page.
     */
    public final List<UserDrivingMileagePlan> mUserDrivingPlanList;
    public static final String FONT_FAMILY_NAME = "sf_pro_text_bold";
    /**
     * Filled lazily by getTypeFace and shared by every page the adapter inflates.
     */
    public Typeface mCurrentCardTypeFace;
    public final boolean mIsMilesPreferred;

    public MileageTopUpAdapter(boolean isMilesPreferred) {
        mUserDrivingPlanList = new ArrayList<>();
        mIsMilesPreferred = isMilesPreferred;
    }

    /**
     * Counts whole days from now to the parsed expiry string and adds one, so an expiry 30 hours
     * away gives daysBetween 1 and shows 2; a negative count is shown as 0.
     */
    private int calculateDaysRemaining(String mileTopUpExpiryDate) {
        Days days = Days.daysBetween(new DateTime(), new DateTime(mileTopUpExpiryDate));
        int daysRemaining = days.getDays();
        if (daysRemaining < 0) {
            return 0;
        }
        return ++daysRemaining;
    }

    /**
     * Subtracts used from purchased kilometres, converts to miles when preferred, rounds to the
     * nearest whole unit and clamps at 0. With 100 purchased and 30.6 used it shows 69 in km mode,
     * and overuse shows 0 rather than a negative value.
     */
    private int getDistanceRemaining(VehicleDrivingPlan vehicleTopUp) {
        double kmRemaining = vehicleTopUp.distanceKmPurchased - vehicleTopUp.distanceKmUsedYouth;
        int longRemaining = (int) (mIsMilesPreferred ? Math.round(Utils.getAsMiles(kmRemaining)) : Math.round(kmRemaining));
        return Math.max(longRemaining, 0) ;
    }

    private int getLastTopUpValue(VehicleDrivingPlan vehicleTopUp) {
        return (int) (mIsMilesPreferred ? Math.round(Utils.getAsMiles(vehicleTopUp.distanceKmLastPurchased)) :
                Math.round(vehicleTopUp.distanceKmLastPurchased));
    }

    /**
     * Before API 26 the font is requested by family name with bold style; from API 26 it is loaded
     * from the font resource. Either way the result is cached, so later pages skip the lookup.
     */
    private Typeface getTypeFace(Context context) {
        if (mCurrentCardTypeFace == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mCurrentCardTypeFace = Typeface.create(FONT_FAMILY_NAME, Typeface.BOLD);
            } else {
                mCurrentCardTypeFace = context.getResources().getFont(R.font.sf_pro_text_bold);
            }
        }
        return mCurrentCardTypeFace;
    }

    /**
     * Reads only the vehicle plan at index 0, so the list must be non-empty; instantiateItem
     * checks this before calling.
     */
    private void handleViewsWithData(Context context, View view, UserDrivingMileagePlan drivingPlan) {
        VehicleDrivingPlan vehicleTopUp = drivingPlan.mDrivingPlansList.get(0);
        TextView textLastTopup = view.findViewById(R.id.last_top_up_value);
        textLastTopup.setTypeface(getTypeFace(context));
        textLastTopup.setText(String.valueOf(getLastTopUpValue(vehicleTopUp)));

        TextView textDistanceRemaining = view.findViewById(R.id.distance_remaining_value);
        textDistanceRemaining.setTypeface(getTypeFace(context));
        textDistanceRemaining.setText(String.valueOf(getDistanceRemaining(vehicleTopUp)));

        TextView textDaysRemaining = view.findViewById(R.id.days_remaining_value);
        textDaysRemaining.setTypeface(getTypeFace(context));
        textDaysRemaining.setText(String.valueOf(calculateDaysRemaining(vehicleTopUp.mileageExpirationDate)));

        // The label's unit follows the same final flag used to convert the numbers, so value and
        // label agree.
        TextView textView = view.findViewById(R.id.distance_remaining_label);
        if (mIsMilesPreferred) {
            textView.setText(context.getString(R.string.miles_remaining));
        } else {
            textView.setText(context.getString(R.string.km_remaining));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Without a context the vehicle name is returned on its own, without the title pattern around
     * it.
     */
    public String getCardTitle(Context context, String pattern) {
        if (context != null) {
            return context.getString(R.string.top_up_title_pattern, pattern);
        } else {
            return pattern;
        }
    }

    @Override
    public int getCount() {
        return mUserDrivingPlanList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflating the top up item
        Context context = container.getContext();
        View needToEnableMileageView = LayoutInflater.from(context).inflate(R.layout.item_mileage_topup, container, false);
        UserDrivingMileagePlan drivingPlan = mUserDrivingPlanList.get(position);
        View emptyText = needToEnableMileageView.findViewById(R.id.item_empty_text_view);

        TextView textTopUpTitle = needToEnableMileageView.findViewById(R.id.mileage_top_up_card_title);
        textTopUpTitle.setTypeface(getTypeFace(context));
        // A missing plan or a blank vehicle name falls back to the generic monthly mileage title.
        if (drivingPlan != null && !TextUtils.isEmpty(drivingPlan.mVehicleName)) {
            textTopUpTitle.setText(getCardTitle(context, drivingPlan.mVehicleName));
        } else {
            textTopUpTitle.setText(context.getString(R.string.monthly_mileage_stock_title));
        }

        // A null plan, or one with a null or empty vehicle list, gets the empty text instead of
        // figures, since handleViewsWithData needs an entry at index 0.
        if (drivingPlan == null || drivingPlan.mDrivingPlansList == null|| drivingPlan.mDrivingPlansList.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            // The page is added to the container, and the view object is returned as the key so
            // isViewFromObject and destroyItem can match it.
            container.addView(needToEnableMileageView);
            return needToEnableMileageView;
        } else {
            emptyText.setVisibility(View.GONE);
            handleViewsWithData(context, needToEnableMileageView, drivingPlan);
            container.addView(needToEnableMileageView);
            return needToEnableMileageView;
        }
    }

    public void updateTopUpView(List<UserDrivingMileagePlan> userDrivingPlanList) {
        // A null or empty list is logged and ignored, leaving the current pages in place;
        // otherwise the contents are replaced and the pager is told to refresh.
        if (userDrivingPlanList != null && !userDrivingPlanList.isEmpty()) {
            mUserDrivingPlanList.clear();
            mUserDrivingPlanList.addAll(userDrivingPlanList);
            notifyDataSetChanged();
        } else {
            CLog.i(TAG, " Unable to update TopUp View Pager");
        }
    }
}
