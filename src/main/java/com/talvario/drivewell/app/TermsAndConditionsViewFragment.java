/*
 * Shows the current terms without asking for agreement. On activity creation, showTC asks the
 * account manager for the terms handle, falling back to TERMS_TRIAL. It resolves that marketing
 * material and loads it into the web view, preferring the inline text and otherwise loading its
 * url. Resume and pause log the TERMS screen as shown or hidden.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

public class TermsAndConditionsViewFragment extends DwFragment {
    public static String TAG = "TermsAndConditionsViewFragment";

    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TERMS;

    public static TermsAndConditionsViewFragment newInstance() {
        TermsAndConditionsViewFragment f = new TermsAndConditionsViewFragment();
        CLog.v(TAG, "TermsAndConditionsViewFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_terms_and_conditions_view;
        mTitleResId = R.string.menu_terms_and_conditions;
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    /**
     * Returns whatever handle the account manager holds, which may be null; showTC covers that
     * case.
     */
    public String getTermsHandle() {
        String handle = mModel.getAccountManager().getTermsHandle();
        return handle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");
        showTC();
    }

    /**
     * Unlike the agreement screen, the handle is used as the whole marketing key, with no TERMS_
     * prefix added.
     */
    public void showTC() {
        String tc = getTermsHandle();
        final String tc_latest;
        if (tc == null) {
            tc_latest = "TERMS_TRIAL";
        } else {
            tc_latest = tc;
        }

        WebView termsWebView = (WebView) mFragmentView.findViewById(R.id.termsWebView);
        final MarketingMaterial m = mMarketing.resolve(tc_latest);
        CLog.v(TAG, "m=" + m);
        // If the material is missing, or has neither text nor url, the web view is left untouched
        // and only m is logged.
        if (m != null) {
            if (m.text != null) {
                final String dataToDisplay = m.text;
                // When both are present, inline text wins over the url.
                termsWebView.loadDataWithBaseURL("", dataToDisplay, "text/html; charset=UTF-8", "UTF-8", null);
            } else if (m.url != null) { // optional use of url
                termsWebView.loadUrl(m.url);
            }
        }
    }
}
