/*
 * Draws a personal insights chart inside a WebView on a dashboard card. On resume it requests
 * insights data through PassThroughManager. Each response is stored in insightsData, and the
 * marketing HTML chart is loaded with JavaScript enabled. When the page finishes, the client calls
 * displayChart() and starts polling window.innerWidth. Once the width is non-zero, actOnWidth
 * injects the events, the drives, the optional string dictionaries and the distance unit as page
 * globals, then calls displayChart() again. If the chart HTML does not resolve, nothing is loaded.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class PersonalInsightsCardManager  extends DashboardCardManager {
    public GetPersonalInsightsResponse insightsData;

    // WebView client whose onPageFinished() gets invoked
    // after the chart page has loaded
    class PersonalInsightsWebViewClient extends DwWebViewClient {


        public  PersonalInsightsWebViewClient() {
            super(PersonalInsightsCardManager.this.mActivity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This first displayChart() call runs before any data has been injected, and the width
            // polling starts right after it.
            super.onPageFinished(view, url);
            // call the page's displayChart()
            view.evaluateJavascript("displayChart();", null);
            checkWebViewWidth(0);
        }
    }

    public static final String TAG = "PersonalInsightsCardManager";

    public WebView webView;
    public View mOverlay;

    public PersonalInsightsCardManager() {
        super(R.layout.personal_insights_layout);
    }

    // invoked when the page has loaded, and again from actOnWidth() while the
    // width is still 0, at most 10 times
    public void checkWebViewWidth(final int iters) {
        // iters counts the attempts made so far. Once it reaches 10, nothing is evaluated, so
        // polling ends silently without drawing data. For example, with a width of 0 every time,
        // attempts 0 through 9 run about 100 ms apart.
        if (iters < 10) {
            webView.evaluateJavascript("(function() { return window.innerWidth; })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // evaluateJavascript hands back the script's result as a JSON string, so a
                    // numeric width arrives as its decimal text and is parsed here.
                    int width = Integer.parseInt(s);
                    actOnWidth(width, iters);
                }
            });
        }
    }

    public void actOnWidth(int width, int iters) {
        if (width == 0) {
            final int itersF = iters + 1;
            // A zero width schedules the next attempt 100 ms later with the incremented count
            // instead of injecting data now.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkWebViewWidth(itersF);
                }
            }, 100);
        } else {

            Gson gson = GsonHelper.getGson();
            // The events and drives are serialized with the shared Gson instance into one script.
            // Each resolved marketing dictionary is appended only when it exists.
            String command = String.format("events = %s, drives = %s;",
                    gson.toJson(insightsData.events),
                    gson.toJson(insightsData.drives));

            MarketingMaterial mm = mMarketing.resolve("PERSONAL_INSIGHTS_EVENTS_DICT_STRING");
            MarketingMaterial localizedStrings = mMarketing.resolve("PERSONAL_INSIGHTS_TEXT_DICT_STRING");
            if (mm != null) {
                command = command + String.format("event_type_strings = %s; ", mm.text);
            }
            if (localizedStrings != null) {
                command = command + String.format("localized_strings = %s; ", localizedStrings.text);
            }

            if (mActivity.isMilesPreferred() == true)
            {
                command = command + String.format("use_miles = true; ");
            } else {
                command = command + String.format("use_miles = false; ");
            }
            // All globals are assigned earlier in the same script, and displayChart() comes last.
            command = command + "displayChart();";

            webView.evaluateJavascript(command, null);
        }

    }

    /**
     * listener for the personal insights request
     */
    private Observer<GetPersonalInsightsResponse> getPersonalInsightsHandler() {
        return new Observer<GetPersonalInsightsResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            // Errors are logged, and the card keeps whatever it showed before.
            @Override
            public void onError(Throwable e) {
                Log.w(TAG, "Personal insights request failed", e);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(GetPersonalInsightsResponse response) {
                onPersonalInsightsResponse(response);
            }
        };
    }

    // called from getPersonalInsightsHandler() with the server response
    public void onPersonalInsightsResponse(GetPersonalInsightsResponse response) {
        this.insightsData = response;
        final int N_VERSIONS = 1;

        // With N_VERSIONS set to 1, the resolved key is "PERSONAL_INSIGHTS_CHART_1_HTML".
        MarketingMaterial mm = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_HTML", N_VERSIONS));
        if (mm != null) {
            // The client must be set before loading, so that its onPageFinished starts the
            // injection sequence for this page.
            webView.setWebViewClient(new PersonalInsightsWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // The HTML comes from the marketing text and is loaded with an empty base URL.
            webView.loadDataWithBaseURL("", mm.text, "text/html; charset=UTF-8", "UTF-8",
                    null);
        }
    }

    @Override
    public View createView() {
        super.createView();
        webView = mCardView.findViewById(R.id.chart_webview);

        mOverlay = mCardView.findViewById(R.id.transparent_overlay);

        TextView title =mCardView.findViewById(R.id.card_title);
        //Set title to Bold
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // use the marketing title, if there is one
        MarketingMaterial whichTitle = mMarketing.resolve("PERSONAL_INSIGHTS_TITLE");
        // If no marketing title resolves, the title from the layout stays.
        if (whichTitle != null) {
            title.setText(whichTitle.text);
        }

        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("PersonalInsightsFragment");
            }
        });

        return mCardView;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        PassThroughManager passThroughManager = PassThroughManager.mManager;

        passThroughManager.requestAppServerData(PassThroughManager.EndpointSpec.PERSONALINSIGHTS,
                getPersonalInsightsHandler());
    }

}
