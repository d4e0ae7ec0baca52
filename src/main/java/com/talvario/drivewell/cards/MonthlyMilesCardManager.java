/*
 * Shows one month's distance on a dashboard card that opens "MonthlyMilesFragment" when tapped.
 * createView looks up the views and hides the card. updateView makes it visible and fills in the
 * title, the month and the bar. updateView relies on the fields set in createView.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.widgets.MonthlyMilesView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MonthlyMilesCardManager extends DashboardCardManager {

    public static final float CONVERT_KM_TO_MILES_PARAMETER = 0.621371F;

    public TextView txtDate;
    public TextView txtTitle;
    public MonthlyMilesView monthlyMilesView;

    public MonthlyMilesCardManager() {
        super(R.layout.monthly_miles_card);

    }

    /**
     * Produces the abbreviated month name and a four-digit year in the device's default locale. A
     * new formatter is built on each call.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        return dateFormat.format(date);
    }

    @Override
    public View createView() {
        super.createView();
        View v = getCardView();

        monthlyMilesView = v.findViewById(R.id.monthly_miles_view);

        txtDate = v.findViewById(R.id.txt_date);
        txtTitle = v.findViewById(R.id.txt_title);

        // Passing null as the base typeface gives the default family in bold.
        txtDate.setTypeface(null, Typeface.BOLD);
        txtTitle.setTypeface(null, Typeface.BOLD);

        // card is initially hidden
        setVisibility(View.GONE);

        // set up onClickListener
        v.setOnClickListener(clickedView -> mActivity.showFragment("MonthlyMilesFragment"));

        return v;
    }

    public void setVisibility(int visibility) {
        getCardView().setVisibility(visibility);
    }

    public void updateView(int currentMiles, int maxMiles, Date date, String postfix, boolean isMile) {
        setVisibility(View.VISIBLE);

        txtTitle.setText(postfix);
        txtDate.setText(formatDate(date));

        // Values are multiplied by 0.621371 and cast to int, which truncates. For example, 100
        // becomes 62 (62.1371) and 500 becomes 310 (310.6855), so the bar gets the converted
        // figures.
        if (isMile) {
            monthlyMilesView.inflate((int) (currentMiles * CONVERT_KM_TO_MILES_PARAMETER),
                    (int) (maxMiles * CONVERT_KM_TO_MILES_PARAMETER), true);
        } else {
            monthlyMilesView.inflate(currentMiles, maxMiles, false);
        }
    }

    // MonthlyMilesCardManager is not top card
    @Override
    public boolean isTopCard() {
        return false;
    }
}
