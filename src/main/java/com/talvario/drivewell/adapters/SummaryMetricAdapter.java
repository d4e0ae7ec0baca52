/*
 * Shows a fixed list of trip metrics, one row per metric id, each row a label beside a bold value.
 * The ids are copied at construction. The TripMetric that holds the values is supplied later
 * through setMetrics, which rebinds every row. Each row turns its id into a MetricType and leaves
 * the label text, the value lookup and the formatting to SummaryUtils.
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
import com.talvario.drivewell.api.pojo.TripMetric;
import com.talvario.drivewell.managers.MetricType;
import com.talvario.drivewell.util.SummaryUtils;

import java.util.ArrayList;
import java.util.List;

public class SummaryMetricAdapter extends RecyclerView.Adapter<SummaryMetricAdapter.ViewHolder> {

    public TripMetric tripMetric;
    /**
     * A copy of the ids, so later changes to the caller's list do not change the rows.
     */
    public List<Integer> metrics = new ArrayList<>();

    public SummaryMetricAdapter(List<Integer> metricList) {
        metrics.addAll(metricList);
    }

    @Override
    public int getItemCount() {
        return metrics.size();
    }

    /**
     * Until this is called, tripMetric is null and rows are bound with null; notifyDataSetChanged
     * rebinds the visible rows with the new values.
     */
    public void setMetrics(TripMetric tripMetric){
        this.tripMetric = tripMetric;
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int metricId = metrics.get(position);
        holder.bind(metricId, tripMetric);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.summary_card_metric_item, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView label;
        public final TextView value;

        public ViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.label);
            value = (TextView) itemView.findViewById(R.id.value);
            // The bold style is set once per inflated row, not on each bind.
            value.setTypeface(null, Typeface.BOLD);
        }

        public void bind(int metricId, TripMetric tripMetric) {
            MetricType type = MetricType.fromId(metricId);
            // An id that MetricType does not recognize returns early and leaves the row's text as
            // it was.
            if(type == null){
                return;
            }
            label.setText(SummaryUtils.getDailyMetricLabel(itemView.getContext(), type));
            double val = getValue(type, tripMetric);
            value.setText(formatMetricValue(itemView.getContext(), type, val));

        }

        public String formatMetricValue(Context context, MetricType type, double val){
            return SummaryUtils.formatMetricValue(context, type, val, false);
        }

        public double getValue(MetricType type, TripMetric tripMetric){
            return SummaryUtils.getMetricValue(type, tripMetric);
        }

    }


}
