/*
 * Feeds a list of personal-insight charts into a ListView, each row a title, an info button and a
 * WebView that renders the chart's HTML. getView builds a row once per chart and tags it with a
 * holder, so a recycled view already built for the same chart is returned as is. Once a chart page
 * finishes loading, the inner WebView client injects the events and drives from the insights
 * response, optional localized dictionaries and the unit preference as JavaScript globals, then
 * calls displayChart(). Button text and dialog text come from MarketingMaterialsManager lookups
 * and fall back to the layout's own text when a lookup returns null.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;


import androidx.appcompat.app.AlertDialog;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.app.PersonalInsightsFragment;
import com.talvario.drivewell.app.PersonalInsightsJSInterface;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.sdk.Model;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import java.util.List;

public class PersonalInsightsAdapter extends ArrayAdapter {
    public static final String TAG = "PersonalInsightsAdapter";

    public Context mContext;
    public List<PersonalInsightsFragment.ChartContent> mCharts;
    public PersonalInsightsJSInterface mJsInterface;
    public DwApp mActivity;
    public GetPersonalInsightsResponse mInsightsData;
    public MarketingMaterialsManager mMarketing;
    public Model mModel;

    public PersonalInsightsAdapter(Context context, int resource, List<PersonalInsightsFragment.ChartContent> data, GetPersonalInsightsResponse insightsData, DwApp activity, Model model) {
        // The same resource id is passed as both the layout and the text view id; getView is
        // overridden and inflates personal_insights_item itself.
        super(context, resource, resource, data );
        mContext = context;
        mCharts = data;
        // A single JS interface object is shared by every row's WebView.
        mJsInterface = new PersonalInsightsJSInterface();
        mInsightsData = insightsData;
        mActivity = activity;
        mModel = model;
        mMarketing = MarketingMaterialsManager.get(mContext);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PersonalInsightsFragment.ChartContent chart = mCharts.get(position);
        InsightHolder holder;

        // A new row is inflated only when the list has no view to recycle.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.personal_insights_item, parent, false);
        }

        // Setup runs for a view that has no holder tag yet, or whose holder was built for another
        // chart. That includes the title, the listener and loading the chart HTML. A view already
        // built for this chart is returned unchanged.
        if (convertView.getTag() != null && ((InsightHolder) convertView.getTag()).chart == chart) {

            holder = (InsightHolder) convertView.getTag();

        } else { // initialize view
            holder = new InsightHolder();
            holder.chart = chart;
            holder.chartTitle = convertView.findViewById(R.id.chart_title);

            holder.chartTitle.setText(chart.title);

            holder.button = convertView.findViewById(R.id.chart_infobutton);
            // When no marketing text is found, the button keeps the text from its layout.
            MarketingMaterial material = mMarketing.resolve("PERSONAL_INSIGHTS_DESC_VIEW_CHART_INFO");

            if (null != material) {
                holder.button.setText(material.text);
            }

            // The anonymous listener captures this row's chart, which is why the chart reference
            // is final.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
                    // dialog title and message
                    alertBuilder.setTitle(chart.popup_title);
                    alertBuilder.setMessage(chart.description);

                    MarketingMaterial material = mMarketing.resolve("PERSONAL_INSIGHTS_DESC_POPUP_CLOSE");
                    if ( null != material ) {
                        // When the lookup fails, the dialog gets no positive button and is shown
                        // without one.
                        alertBuilder.setPositiveButton(material.text, null);
                    }
                    AlertDialog alert = alertBuilder.create();

                    alert.show();
                }
            });

            holder.webView = convertView.findViewById(R.id.chart_webview);
            holder.webView.setWebViewClient(new PersonalInsightsWebViewClient());
            holder.webView.getSettings().setJavaScriptEnabled(true);
            // Page scripts reach mJsInterface under the global name "JSInterface".
            holder.webView.addJavascriptInterface(mJsInterface, "JSInterface");
            // An empty base URL with inline HTML; the chart's markup and scripts come entirely
            // from chart.html.
            holder.webView.loadDataWithBaseURL("", chart.html, "text/html; charset=UTF-8", "UTF-8", null);

            // The tag is set last, so the holder check above matches only rows whose setup has
            // finished.
            convertView.setTag(holder);

        }

        return convertView;
    }

    private static class InsightHolder {
        public PersonalInsightsFragment.ChartContent chart;
        public TextView chartTitle;
        public Button button;
        public WebView webView;
    }

    /**
     * An inner class, so onPageFinished can read mInsightsData, mMarketing and mActivity from the
     * adapter.
     */
    class PersonalInsightsWebViewClient extends DwWebViewClient {

        public PersonalInsightsWebViewClient() {
            super(mActivity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Gson gson = GsonHelper.getGson();

            String evalString;
            // Starts a script such as "events = [...], drives = [...];", with both lists
            // serialized by the shared Gson instance.
            evalString = String.format( "events = %s, drives = %s;",
                    gson.toJson(mInsightsData.events),
                    gson.toJson(mInsightsData.drives));

            MarketingMaterial material = mMarketing.resolve("PERSONAL_INSIGHTS_EVENTS_DICT_STRING");
            if ( null != material ) {
                // The marketing text is spliced in unquoted, so it must itself be a valid
                // JavaScript expression such as an object literal.
                evalString = new StringBuilder(evalString).append(String.format("event_type_strings = %s; ", material.text)).toString();
            }

            material = mMarketing.resolve("PERSONAL_INSIGHTS_TEXT_DICT_STRING");
            if ( null != material ) {
                evalString = new StringBuilder(evalString).append(String.format("localized_strings = %s; ", material.text)).toString();
            }

            // Passes the app's unit preference to the page as a boolean global.
            if(mActivity.isMilesPreferred()) {
                evalString = new StringBuilder(evalString).append(String.format("use_miles = true; ")).toString();
            } else {
                evalString = new StringBuilder(evalString).append(String.format("use_miles = false; ")).toString();
            }

            // displayChart() is appended last so that every global above is assigned before the
            // chart script runs.
            evalString = evalString + "displayChart();";

            // The null callback discards whatever value the script returns.
            view.evaluateJavascript(evalString, null);
        }

    }
}
