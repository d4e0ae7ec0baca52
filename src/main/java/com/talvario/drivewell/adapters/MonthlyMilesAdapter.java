/*
 * Shows one monthly driving-plan entry per RecyclerView row, with a MonthlyMilesView bar plus a
 * bold date and plan title. The showMiles flag, fixed at construction, decides whether the km
 * values are converted to whole miles before they reach the view. setMonthlyMilesList swaps the
 * whole list and redraws every row.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.cards.MonthlyMilesCardManager;
import com.talvario.drivewell.types.drivingPlans.MonthlyMilesInfo;
import com.talvario.drivewell.widgets.MonthlyMilesView;

import java.util.ArrayList;

public class MonthlyMilesAdapter extends RecyclerView.Adapter<MonthlyMilesAdapter.ViewHolder> {

    public ArrayList<MonthlyMilesInfo> monthlyMilesList;
    public Context context;
    public boolean showMiles;
    /**
     * Miles per kilometre, applied to both the used and the total value when showMiles is set.
     */
    public static final float CONVERT_KM_TO_MILES_PARAMETER =  0.621371f;

    public MonthlyMilesAdapter (Context context, ArrayList<MonthlyMilesInfo> monthlyMilesList, boolean showMiles) {
        this.context = context;
        this.monthlyMilesList =  monthlyMilesList;
        this.showMiles = showMiles;
    }

    /**
     * Replaces the reference rather than copying it; notifyDataSetChanged rebinds all rows because
     * no finer change is known.
     */
    public void setMonthlyMilesList(ArrayList<MonthlyMilesInfo> monthlyMilesList) {
        this.monthlyMilesList = monthlyMilesList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return monthlyMilesList.size();
    }

    @Override
    public void onBindViewHolder(MonthlyMilesAdapter.ViewHolder viewHolder, int position) {
        viewHolder.bind(monthlyMilesList.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View cardView = inflater.inflate(R.layout.item_monthly_miles, viewGroup, false);
        return new ViewHolder(cardView);
    }

    /**
     * A non-static inner class, so bind can read the adapter's showMiles flag directly.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        public MonthlyMilesView monthlyMilesView;
        public final TextView textDate;
        public final TextView textTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            monthlyMilesView = itemView.findViewById(R.id.monthly_miles_view);
            textDate = itemView.findViewById(R.id.txt_date);
            textTitle = itemView.findViewById(R.id.txt_title);
        }

        public void bind(MonthlyMilesInfo milesInfo) {
            if (showMiles) {
                // The int cast truncates, e.g. 100 km * 0.621371 = 62.1371 becomes 62 miles.
                int milesUsed = (int)(milesInfo.kmUsed * CONVERT_KM_TO_MILES_PARAMETER);
                int milesTotal = (int)(milesInfo.kmTotal * CONVERT_KM_TO_MILES_PARAMETER);
                monthlyMilesView.inflate(milesUsed, milesTotal, true);
            } else {
                // The km values go through unchanged, and the third argument tells the view they
                // are not miles.
                monthlyMilesView.inflate(milesInfo.kmUsed, milesInfo.kmTotal, false);
            }
            textDate.setTypeface(null, Typeface.BOLD);
            textTitle.setTypeface(null, Typeface.BOLD);
            // The date text comes from the card manager's static formatter, so the row matches
            // that format.
            textDate.setText(MonthlyMilesCardManager.formatDate(milesInfo.date));
            textTitle.setText(milesInfo.planTitle);
        }

    }
}
