/*
 * Shows the projected discount as a percentage on a styled card. The card is styled in
 * onActivityCreated. On resume the fragment logs the screen, subscribes itself for discount
 * updates and draws the current value. On pause it logs the screen as hidden and replaces its
 * subscription with null. Update callbacks hop to the UI thread and redraw only while the fragment
 * is resumed.
 */
package com.talvario.drivewell.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.discount.Discount;
import com.talvario.drivewell.discount.DiscountInformationManager;
import com.talvario.drivewell.managers.DiscountSubscriber;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

public class DiscountInformationFragment extends DwFragment implements DiscountSubscriber {
    public static final String TAG = "DiscountInformationFragment";
    /**
     * Screen reported to analytics as shown on resume and hidden on pause.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.DISCOUNT;

    public View projectedDiscount;
    public DiscountInformationManager discountManager;

    public static DiscountInformationFragment newInstance() {
        DiscountInformationFragment dif = new DiscountInformationFragment();
        CLog.v(TAG,"DiscountInformationFragment newInstance");

        return dif;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        discountManager = DiscountInformationManager.getInstance();

        // Kept in a field because showDiscount writes into this card's body; it is set here,
        // before onResume first calls showDiscount.
        projectedDiscount = mFragmentView.findViewById(R.id.projected_discount);

        ((TextView) projectedDiscount.findViewById(R.id.title)).setText(R.string.projected_discount_card);

        ((TextView) projectedDiscount.findViewById(R.id.body)).setTextColor(getResources().getColor(R.color.score_color));
        ((TextView) projectedDiscount.findViewById(R.id.body)).setTextSize(48.0f);
        ((TextView) projectedDiscount.findViewById(R.id.body)).setTypeface(null, Typeface.BOLD);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_discount;
        mTitleResId = R.string.discount;
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
        discountManager.subscribeToDiscountUpdates((DiscountSubscriber) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true);
        // While shown, the screen follows new discount data.
        discountManager.subscribeToDiscountUpdates(this);
        showDiscount();
    }

    @Override
    public void notifyOnDiscountDataUpdated() {
        // Told on the thread that fetched the data.
        mActivity.runOnUiThread(() -> {
            // The hop to the UI thread may land after onPause, so the redraw is skipped unless the
            // fragment is still resumed.
            if (isResumed()) {
                showDiscount();
            }
        });
    }

    public void showDiscount() {
        Discount discount = discountManager.getDiscount();
        String discountValueDefault = mActivity.getString(R.string.default_discount_value);
        // A discount that rounds to 12 becomes "12" and then the percent symbol is appended; with
        // no discount yet, the default value string is shown instead.
        String discountValue = discount != null ? String.valueOf(discount.getRoundedDiscount()) : discountValueDefault;
        String discountString = Helpers.newBuilder(discountValue)
                .append(mActivity.getString(R.string.percent_symbol)).toString();
        ((TextView) projectedDiscount.findViewById(R.id.body)).setText(discountString);
    }
}
