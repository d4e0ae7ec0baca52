/*
 * Lists driving plans in a RecyclerView. Each row shows a title resolved through
 * MarketingMaterialsManager, the plan's monthly distance budget and the yearly total, in miles or
 * km. The unit flag is static and set by the constructor, so creating another adapter changes the
 * unit used by every instance's later binds. The select button reports the clicked row's adapter
 * position to the listener.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.drivingPlans.DrivingPlan;

import java.util.List;
import java.util.Locale;

public class SelectDrivingPlanAdapter extends RecyclerView.Adapter<SelectDrivingPlanAdapter.DrivingPlanViewHolder> {

    public List<DrivingPlan> mPlans;
    public LayoutInflater mInflater;
    public OnDrivingPlanSelectedListener mListener;
    /**
     * Static and shared by all instances; the last constructor call decides it.
     */
    public static boolean isMilesPrefered;

    public MarketingMaterialsManager mMarketing;

    public interface OnDrivingPlanSelectedListener {
        void onDrivingPlanSelected(int position);
    }

    public SelectDrivingPlanAdapter(@NonNull Context context, @NonNull MarketingMaterialsManager marketing, @NonNull List<DrivingPlan> plans, @NonNull OnDrivingPlanSelectedListener listener, boolean isCurrentUserPreferredInMiles) {
        mPlans = plans;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        SelectDrivingPlanAdapter.isMilesPrefered = isCurrentUserPreferredInMiles;
        mMarketing = marketing;
    }

    /**
     * Returns the same list the adapter displays, not a copy.
     */
    public List<DrivingPlan> getDrivinglans() {
    	return mPlans;
    }

    @Override
    public DrivingPlanViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_driving_plan, parentViewGroup, false);
        return new DrivingPlanViewHolder(itemView);
    }

    /**
     * The click listener is set again on each bind, so a recycled holder reports the position it
     * has at click time.
     */
    @Override
    public void onBindViewHolder(DrivingPlanViewHolder holder, int position) {
        holder.setSelectButtonClickListener(mListener);
        DrivingPlan plan = mPlans.get(position);
        holder.bind(plan);
    }

    @Override
    public int getItemCount() {
        return mPlans.size();
    }

    class DrivingPlanViewHolder extends RecyclerView.ViewHolder {

        public TextView mPlanTitle;
        public TextView mMilesMonth;
        public TextView mMilesYear;
        public TextView mDescription;
        public TextView mValueYear;
        public TextView mPlanFetures;
        public Button mButtonSelect;

        public DrivingPlanViewHolder(View itemView) {
            super(itemView);
            mPlanTitle = (TextView) itemView.findViewById(R.id.plan_title);
            mMilesMonth = (TextView) itemView.findViewById(R.id.miles_month);
            mMilesYear = (TextView) itemView.findViewById(R.id.miles_year);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mButtonSelect = (Button) itemView.findViewById(R.id.button_select);
            mValueYear = (TextView) itemView.findViewById(R.id.value_year);
            mPlanFetures = (TextView) itemView.findViewById(R.id.plan_features);
        }

        /**
         * The plan handle is both the lookup key and the fallback: a missing material or empty
         * text shows the raw handle.
         */
        private String getPlanTitle(DrivingPlan plan) {
            String fallback = plan.handle;
            MarketingMaterial m = mMarketing.resolve(fallback);
            return (m == null || TextUtils.isEmpty(m.text)) ? plan.handle : m.text;
        }

        /**
         * Both figures are rounded only after converting: 1000 km in miles is 621.371, shown as
         * 621 per month. The year is 621.371 × 12 = 7456.452, shown as 7456, not 621 × 12 = 7452.
         */
        public void bind(DrivingPlan entry) {
            float convertedDistance;
            String unitText;
            if (isMilesPrefered) {
                convertedDistance = entry.distance_budget_km * 0.621371F;
                unitText = itemView.getContext().getString(R.string.miles);
            } else {
                convertedDistance = entry.distance_budget_km;
                unitText = itemView.getContext().getString(R.string.km);
            }

            mMilesMonth.setTypeface(null, Typeface.BOLD);
            mPlanTitle.setTypeface(null, Typeface.BOLD);
            mPlanFetures.setTypeface(null, Typeface.BOLD);

            // Overwritten at the end of bind by the marketing-resolved title.
            mPlanTitle.setText(entry.handle);

            String valueMonth = String.format(Locale.getDefault(), itemView.getContext().getString(R.string.month), unitText);
            String monthMileage = Math.round(convertedDistance) + " " + valueMonth;
            mMilesMonth.setText(monthMileage);

            String yearMileageHeading = String.format(Locale.getDefault(), itemView.getContext().getString(R.string.year), unitText);
            mValueYear.setText(yearMileageHeading);

            mMilesYear.setText(String.valueOf(Math.round(convertedDistance * 12)));

            mPlanTitle.setText(getPlanTitle(entry));
        }

        public void setSelectButtonClickListener(OnDrivingPlanSelectedListener listener) {
            // getAdapterPosition can return RecyclerView.NO_POSITION while a removal is pending
            // layout, and that value is passed on unchanged.
            mButtonSelect.setOnClickListener(v -> listener.onDrivingPlanSelected(getAdapterPosition()));
        }
    }
}
