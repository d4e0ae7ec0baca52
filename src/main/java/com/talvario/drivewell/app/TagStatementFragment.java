/*
 * Shows the tag's statement screen. onCreate gives the base class this screen's layout and title.
 * Each onResume looks up the TAG_FCC_STATEMENT marketing material, renders its text as HTML in the
 * web view and logs the screen as shown. onPause logs it as hidden.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.widgets.DwWebView;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.sdk.CLog;

public class TagStatementFragment extends DwFragment {
    public static final String TAG = "TagStatementFragment";

    public static final AppAnalyticsScreenDw SCREEN = AppAnalyticsScreenDw.TAG_DISCLOSURE;

    public static TagStatementFragment newInstance() {
        TagStatementFragment f = new TagStatementFragment();
        CLog.v(TAG, "TagStatementFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_tag_statement;
        mTitleResId = R.string.menu_tag_statement;
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        String msg;
        // The material is resolved again on every resume, so changed text appears on the next
        // visit. If it cannot be resolved, the web view keeps whatever it showed before and only a
        // warning is logged.
        MarketingMaterial material = mMarketing.resolve("TAG_FCC_STATEMENT");
        if (material != null) {
            msg = material.text;
            DwWebView tagStatementWebView = (DwWebView) mActivity.findViewById(R.id.tagStatementWebView);
            // A fresh DwWebViewClient is installed before each load, and the HTML is loaded
            // straight from the string rather than from a URL.
            tagStatementWebView.setWebViewClient(new DwWebViewClient(mActivity));
            tagStatementWebView.loadDataWithBaseURL("", msg, "text/html", "utf-8", null);
        } else {
            CLog.w(TAG, "Unable to resolve TAG_FCC_STATEMENT from MarketingMaterials");

        }

        // This runs whether or not the statement was found, pairing with the false logged in
        // onPause.
        analyticsLogger.logAnalytics(SCREEN, true);
    }
}
