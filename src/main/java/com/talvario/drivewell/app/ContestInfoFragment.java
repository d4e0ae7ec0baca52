/*
 * Shows the marketing text stored under a fixed key as an HTML page in a web view. The layout and
 * title are set in onCreate for the base fragment to use. The page is rebuilt on every resume, so
 * it picks up the current text each time the screen returns.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.widgets.DwWebView;
import com.talvario.drivewell.widgets.DwWebViewClient;

public class ContestInfoFragment extends DwFragment {
    public static final String TAG = "ContestInfoFragment";

    public static ContestInfoFragment newInstance() {
        return new ContestInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_contest_info;
        mTitleResId = R.string.menu_contest_info;
    }

    @Override
    public void onResume() {
        super.onResume();
        String content = mMarketing.resolve("DRIVE_WELL_AND_WIN").text;
        content = Helpers.concatThree("<html>", content, "</html>");

        final DwWebView webView = (DwWebView) mActivity.findViewById(R.id.contestInfoWebView);
        webView.setWebViewClient(new DwWebViewClient(mActivity));
        // With this base URL, relative references inside the HTML resolve against the app's
        // bundled assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
    }
}
