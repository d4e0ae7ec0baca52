package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.widgets.GraphListView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.DateScore;
import com.talvario.sdk.types.ScoreHistory;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.robinhood.ticker.TickerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Generates the trends views for the main trends tab or the dashboard
 * need to implement a viewholder as a way to optimize
 */

public class TrendsAdapter extends ArrayAdapter {

    public static final String TAG = "TrendsAdapter";

    public Context context;
    public List<ScoreHistory> scoreHistories;
    public boolean isDashboard;
    public DateFormat formatter;

    public TrendsAdapter(Context context, int layoutResourceId, List<ScoreHistory> scoreHistories, boolean isDashboard) {
        super(context, layoutResourceId, layoutResourceId, scoreHistories);
        this.context = context;
        this.scoreHistories = scoreHistories;
        this.isDashboard = isDashboard;
        this.formatter = ConfigUtils.getDateFormat(context, true);
    }

    /**
     * Binds one score history per row. The history's data list must be non-null; the chart is
     * built only when it has at least one point.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CLog.d(TAG, "getView");

        TrendHolder holder = null;
        View row = convertView;

        // Position must be a valid index into scoreHistories; the entries are built before the
        // empty check, so an empty history yields an empty list.
        ScoreHistory sh = this.scoreHistories.get(position);
        List<Entry> values = getXYValues(sh);
        int under_color, line_color;

        if (row == null) {
            LayoutInflater inflater = ((LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(R.layout.trends_item, parent, false);
        }

        // A tagged row reuses its holder; otherwise the child views are looked up again.
        if (row.getTag() != null) {
            holder = (TrendHolder) row.getTag();
        } else {
            holder = new TrendHolder();
            holder.score = (TickerView) row.findViewById(R.id.score);
            holder.chart = (LineChart) row.findViewById(R.id.linechart);
            holder.graphTitle = (TextView) row.findViewById(R.id.graph_title);
            holder.date = (TextView) row.findViewById(R.id.date);
        }

        String title = "";
        // A null handle gives an empty title and main_color for both line and fill.
        if (sh.handle != null) {
            switch (sh.handle) {
                case OVERALL:
                    title = context.getResources().getString(R.string.trends_overall_title);
                    line_color = R.color.overall_line;
                    under_color = R.color.overall_under;
                    break;
                case ACCELERATION:
                    title = context.getResources().getString(R.string.trends_acceleration_title);
                    line_color = R.color.acceleration_line;
                    under_color = R.color.acceleration_under;
                    break;
                case BRAKING:
                    title = context.getResources().getString(R.string.trends_braking_title);
                    line_color = R.color.braking_line;
                    under_color = R.color.braking_under;
                    break;
                case CORNERING:
                    title = context.getResources().getString(R.string.trends_cornering_title);
                    line_color = R.color.cornering_line;
                    under_color = R.color.cornering_under;
                    break;
                case DISTRACTION:
                    title = context.getResources().getString(R.string.trends_distraction_title);
                    line_color = R.color.distraction_line;
                    under_color = R.color.distraction_under;
                    break;
                case SPEEDING:
                    title = context.getResources().getString(R.string.trends_speeding_title);
                    line_color = R.color.speeding_line;
                    under_color = R.color.speeding_under;
                    break;
                case TIME_OF_DAY:
                    title = context.getResources().getString(R.string.trends_time_of_day_title);
                    under_color = R.color.braking_under;
                    line_color = R.color.braking_line;
                    break;
                case DISTANCE:
                    title = context.getResources().getString(R.string.trends_distance_title);
                    line_color = R.color.distraction_line;
                    under_color = R.color.distraction_under;
                    break;
                case SMOOTHNESS:
                    title = context.getResources().getString(R.string.trends_smoothness_title);
                    line_color = R.color.speeding_line;
                    under_color = R.color.speeding_under;
                    break;
                case COVERAGE:
                    title = context.getResources().getString(R.string.trends_coverage_title);
                    line_color = R.color.overall_line;
                    under_color = R.color.overall_under;
                    break;
                case ROADS:
                    title = context.getResources().getString(R.string.trends_roads_title);
                    line_color = R.color.acceleration_line;
                    under_color = R.color.acceleration_under;
                    break;
                case NIGHT:
                    title = context.getResources().getString(R.string.trends_night_title);
                    line_color = R.color.distraction_line;
                    under_color = R.color.distraction_under;
                    break;
                default:
                    // Unknown handles are logged, keep the empty title and fall back to
                    // main_color.
                    CLog.e(TAG, "supplied unknown handle " + sh.handle, null);
                    line_color = R.color.main_color;
                    under_color = R.color.main_color;
            }

        }
        else {
            line_color = R.color.main_color;
            under_color = R.color.main_color;
        }

        holder.graphTitle.setText(title + " ");

        // use the ticker text color for the score if turned on
        int score_ticker_color = line_color;
        // When this resource flag is on, the score text uses the ticker color instead of the line
        // color.
        if (this.context.getResources().getBoolean(R.bool.isTrendsScoreTextColorEnabled)) {
            score_ticker_color = R.color.ticker_text_color;
        }
        holder.score.setTextColor(ContextCompat.getColor(context, score_ticker_color));
        holder.score.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);

        // Trends page line chart
        if (sh.data.size() == 0) {
            // An empty history stops here with the title and score color set and the chart,
            // score and date cleared, so the latest-entry lookup below never sees an empty list.
            holder.chart.clear();
            holder.score.setText("");
            holder.date.setText("");
            return row;
        }

        // Entries must be in ascending x (time) order for the chart, and the last element is then
        // the latest score.
        Collections.sort(values, new EntryXComparator());

        LineDataSet set = new LineDataSet(values, "Scores");

        // line settings
        set.setColor(ContextCompat.getColor(context, line_color));

        // circle settings
        set.setCircleColor(0);
        set.setCircleRadius(1.0F);
        set.setDrawCircleHole(false);

        set.setValueTextSize(9.0F);

        // fill below line
        set.setDrawFilled(true);
        set.setFillColor(ContextCompat.getColor(context, under_color));
        // fill below if gradient is preferred
        set.setFillDrawable(null);

        set.setLineWidth(3.0F);
        set.setHighlightEnabled(true);
        set.setDrawVerticalHighlightIndicator(true);
        set.setDrawHorizontalHighlightIndicator(true);
        set.setDrawValues(false);

        // items to add later
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(dataSets);

        // set data
        holder.chart.setData(data);

        // hide the description
        holder.chart.getDescription().setEnabled(false);

        // create touch (scrolling) line chart version if it's not for the dashboard.
        if (this.isDashboard) {
            // With touch off, none of the gesture or selection listeners below can fire, so a
            // dashboard row always shows the latest score.
            holder.chart.setTouchEnabled(false);
        } else {
            // enable touch gestures
            holder.chart.setTouchEnabled(true);
            // have 2nd finger not expand chart
            holder.chart.setScaleEnabled(false);
            // Dragging moves the highlight, while a plain tap does not highlight.
            holder.chart.setDragEnabled(true);
            holder.chart.setHighlightPerDragEnabled(true);
            holder.chart.setHighlightPerTapEnabled(false);
        }

        // get the most recent score value.
        final Entry mostRecentScore = values.get(values.size()-1);

        // allow tapping on line to see score/date info
        final TrendHolder holder_change_listener = holder;

        // Listeners are replaced on every bind, so the captured holder and latest entry always
        // belong to this row's data.
        holder.chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartGesture lastPerformedGesture) {
                CLog.d(TAG, "gesture start: " + me.getX() + " " + me.getY() + " " + lastPerformedGesture.name());
                // The parent must be a GraphListView, or this cast throws. Disabling list
                // scrolling keeps a horizontal drag on the chart.
                if (lastPerformedGesture == ChartGesture.DRAG) {
                    //prevent card from scrolling
                    ((GraphListView) parent).setScrollingEnabled(false);
                }
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartGesture lastPerformedGesture) {
                CLog.d(TAG, "gesture end: " + me.getX() + " " + me.getY() + " " + lastPerformedGesture.name());

                // Any gesture other than a single tap restores list scrolling and resets the
                // display to the latest score. A tap leaves the current values in place.
                if (lastPerformedGesture != ChartGesture.SINGLE_TAP) {
                    ((GraphListView) parent).setScrollingEnabled(true);
                    // Unhighlight the graph if the user lifts their finger
                    holder_change_listener.chart.highlightValues((Highlight[]) null);
                    holder_change_listener.score.setText("" + roundToTenth(mostRecentScore.getY()));
                    holder_change_listener.date.setText("" + formatter.format(mostRecentScore.getX()));
                }
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
                // Passing true also fires onValueSelected, which updates the score and date for
                // the point under the finger.
                Highlight h = holder_change_listener.chart.getHighlightByTouchPoint(me.getX(), me.getY());
                holder_change_listener.chart.highlightValue(h, true);
                CLog.d(TAG, "long press: " + me.getX() + " " + me.getY());
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                CLog.d(TAG, "single tap: " + me.getX() + " " + me.getY());
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                // Equal horizontal and vertical distance counts as horizontal, so only a strictly
                // taller fling is logged as up and down.
                boolean stretchedAsLongHorizontally = Math.abs(me2.getX() - me1.getX()) >= Math.abs(me2.getY() - me1.getY());
                if (!stretchedAsLongHorizontally) {
                    CLog.d(TAG, "gesture: Up and down fling");
                }
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // Won't happen due to setScaleEnabled(false)
            }
            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });

        // clicking on dot to change contents value/date on the UI.
        // Need to set a listener.
        holder.chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                holder_change_listener.score.setText("" + roundToTenth(e.getY()));
                // x holds epoch milliseconds as a float, so it is cast back to long to build the
                // Date.
                holder_change_listener.date.setText(formatter.format(new Date((long) e.getX())));
            }

            @Override
            public void onNothingSelected() {
                holder_change_listener.score.setText("" + roundToTenth(mostRecentScore.getY()));
                holder_change_listener.date.setText(formatter.format(new Date((long) mostRecentScore.getX())));
            }
        });

        // Now add the axes

        int yAxisMin = ConfigUtils.getConfigValue(context.getString(R.string.mobile_config_key_trend_chart_score_min),
                context.getResources().getInteger(R.integer.trendsYaxisMin)); //this is our default

        //setup how the x and y axis looks like.
        XAxis xAxis = holder.chart.getXAxis();

        // Labels are formatted from the x value, which holds epoch milliseconds, not an index.
        xAxis.setValueFormatter(new DateXAxisFormatter());

        // always make x axis labels bottom-facing
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // no vertical grid lines
        xAxis.setDrawGridLines(false);

        // set the color of the x label text
        xAxis.setTextColor(context.getColor(R.color.chart_x_axis_color));

        // Y-Axis style
        YAxis axisLeft = holder.chart.getAxisLeft();

        // horizontal grid lines from the dates on the y axis
        axisLeft.setDrawGridLines(true);
        axisLeft.setGridColor(context.getColor(R.color.chart_grid_color));

        // axis range: configured minimum up to 100
        axisLeft.setAxisMinimum(yAxisMin);
        axisLeft.setAxisMaximum(100.0F);

        // set the color of the y label text
        axisLeft.setTextColor(context.getColor(R.color.chart_y_axis_color));

        // y-axis label count from resources, bounded between 2 and 25
        int y_labels_to_show = context.getResources().getInteger(R.integer.trends_y_label_count);
        // The resource value is clamped, so 40 becomes 25 and 0 becomes 2.
        if (y_labels_to_show > 25) {
            y_labels_to_show = 25;
        }
        if (y_labels_to_show < 2) {
            y_labels_to_show = 2;
        }

        axisLeft.setLabelCount(y_labels_to_show, true);

        // have it only draw the left axis (setup our axises)
        holder.chart.getAxisRight().setEnabled(false);

        // remove the legend (no labels needed if only 1 line anyway)
        holder.chart.getLegend().setEnabled(false);

        // Redraw only after the data, axes, legend and description settings are all applied.
        holder.chart.invalidate();

        // update scores and trends
        holder.date.setText("" + formatter.format(mostRecentScore.getX()));

        // ticker characters: an empty character followed by the digits 0-9
        char[] numberList = new char[11];
        // Slot 0 is the empty character, which the ticker adds by itself, so only the digits are
        // passed. The score text is digits only, so every character it shows is in this list.
        numberList[0] = '\0';
        for (int i = 0; i < 10; i++) {
            numberList[i + 1] = (char) ('0' + i);
        }
        holder.score.setCharacterLists(new String(numberList, 1, numberList.length - 1));
        // Each bind starts by showing the latest entry's score and date.
        holder.score.setText("" + roundToTenth(mostRecentScore.getY()));

        return row;
    }

    // For an object represented by a view returned by getView, keep a list of all the sub-items
    private static class TrendHolder {
        public ViewGroup container;
        public LineChart chart;
        public TickerView score;
        public TextView date;
        public TextView graphTitle;
    }

    /**
     * create chart entries (date, score) from a ScoreHistory
     */
    public ArrayList<Entry> getXYValues(ScoreHistory sh) {
        // Keeps the order of sh.data. Sorting is left to the caller, and empty data gives an empty
        // list.
        ArrayList<Entry> lineEntries = new ArrayList<>();
        for (DateScore ds: sh.data) {
            // Storing time as a float rounds it. Near 1.7e12 ms, floats are 2^17 = 131072 ms
            // apart, so points can shift by about two minutes. That is harmless for day labels.
            float x = ds.date.getTime(); // milliseconds
            float y = ds.score; // score
            lineEntries.add(new Entry(x, y));
        }
        return lineEntries;
    }

    // Date formatter for the x-axis that uses a ScoreHistory dates as labels
    private class DateXAxisFormatter implements IAxisValueFormatter {
        public DateXAxisFormatter() {

        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            Date date_value = new Date((long) value);
            // The mask is chosen on every call, so a change to the ISO setting applies from the
            // next label. For example, March 5 becomes "03-05" or "Mar 5" in the default locale.
            String date_mask = (ConfigUtils.isISOFormatEnabled(context, true) ? "MM-dd" : "MMM d");
            SimpleDateFormat x_axis_formatter = new SimpleDateFormat(date_mask);
            return x_axis_formatter.format(date_value);
        }
    }

    public String roundToTenth(float in) {
        float rounded = ((float) Math.round(in * 10)) / 10;
        return (int) rounded + "";
    }
}
