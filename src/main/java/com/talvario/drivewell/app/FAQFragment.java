/*
 * Builds the FAQ list from three parallel resource arrays (titles, icons and content handles) and
 * opens an entry's marketing text in a web view when it is tapped. Each item's handle is its base
 * handle, with '_TW' appended when isTwScoring() is true. When the group-id config flag is on, a
 * group-specific handle is used instead, but only if mMarketing resolves it. A tap resolves the
 * chosen handle again; if it has text, the nested FaqItemFragment receives the title and the
 * newline-flattened content through arguments. Screen analytics are logged on resume and on pause.
 */
package com.talvario.drivewell.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.FaqAdapter;
import com.talvario.drivewell.adapters.FaqItem;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.widgets.DwWebView;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;

import java.util.ArrayList;

public class FAQFragment extends DwFragment {

    public static final String ARG_TITLE = "reg_title";
    public static final String ARG_CONTENT = "content";
    public static final String TAG = "FaqFragment";
    public ListView mFaqList;
    public FaqAdapter mAdapter;
    public ArrayList<FaqItem> data;
    public LinearLayout faqHeaderLayout;
    public View faqHeader;
    public ImageView mHeaderImage;
    public TextView mHeaderTitle;
    public boolean isHeaderVisible = false;
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.CMT_FAQ;

    /**
     * Defined on the outer class; FaqItemFragment reads ARG_TITLE for the action bar and
     * ARG_CONTENT as the HTML it loads.
     */
    public static FaqItemFragment newFaqItemFragment(String title, String content) {
        FaqItemFragment f = new FaqItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        f.setArguments(args);

        return f;
    }

    public static FAQFragment newInstance() {
        FAQFragment fragment = new FAQFragment();
        CLog.v(TAG, "FAQFragment newInstance");

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFaqList = (ListView) mFragmentView.findViewById(R.id.more_list);
        String[] mFaqListTitles = getResources().getStringArray(R.array.faq_list_titles);
        String[] mFaqListHandles = getResources().getStringArray(R.array.faq_list_handles);
        TypedArray iconsArray = getResources().obtainTypedArray(R.array.faq_list_icons);
        // The count comes from the titles array, so the handles array needs at least as many
        // entries; an icon entry with no resource yields -1.
        int count = mFaqListTitles.length;

        data = new ArrayList<FaqItem>(count);
        boolean twScoring = mModel.getAccountManager().isTwScoring();
        boolean groupSpecificHandles = showFaqBasedOnGroupId();
        if (!groupSpecificHandles) {
            for (int i = 0; i < count; i++) {
                // Example: base handle 'faq_x' becomes 'faq_x_TW' when twScoring is true.
                data.add(new FaqItem(mFaqListTitles[i], iconsArray.getResourceId(i, -1),
                        twScoring ? Helpers.appendStrings(new StringBuilder(), mFaqListHandles[i], "_TW") : mFaqListHandles[i]));
            }
        } else {
            for (int i = 0; i < count; i++) {
                String handle = null;
                // Without a group id, handle stays null and the item falls back to the base handle
                // below.
                if (mActivity.mProfile.groupId != null) {
                    // Example: base handle 'faq_x' with group id 'ab1' gives 'faq_x_AB1', or
                    // 'faq_x_AB1_TW' when twScoring is true; upper-casing uses the default locale.
                    StringBuilder b = new StringBuilder().append(mFaqListHandles[i]).append("_").append(mActivity.mProfile.groupId.toUpperCase());
                    if (twScoring) {
                        handle = b.append("_TW").toString();
                    } else {
                        handle = b.toString();
                    }
                }

                // Uses the group-specific handle only when mMarketing resolves it; otherwise the
                // item gets the same handle the non-group branch would give.
                if (handle == null || mMarketing.resolve(handle) == null) {
                    data.add(new FaqItem(mFaqListTitles[i], iconsArray.getResourceId(i, -1),
                            twScoring ? Helpers.appendStrings(new StringBuilder(), mFaqListHandles[i], "_TW") : mFaqListHandles[i]));
                } else {
                    data.add(new FaqItem(mFaqListTitles[i], iconsArray.getResourceId(i, -1), handle));
                }
            }
        }

        mAdapter = new FaqAdapter(getActivity().getApplicationContext(), R.layout.more_item, data);
        mFaqList.setAdapter(mAdapter);
        mFaqList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Reads from data rather than the adapter; positions match because the adapter was
                // built from this same list.
                FaqItem selected = data.get(position);
                MarketingMaterial mm = mMarketing.resolve(selected.handle);
                // A handle that resolves to nothing, or to material without text, makes the tap do
                // nothing; newlines become spaces before the text is loaded as HTML.
                if (mm != null && mm.text != null) {
                    String content = mm.text.replace("\n", " ");
                    mActivity.showFragment(FaqItemFragment.TAG, newFaqItemFragment(selected.title, content));
                }
            }

        });
        // Recycled once every getResourceId call is done; the click listener uses only data, never
        // the TypedArray.
        iconsArray.recycle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_more;
        mTitleResId = R.string.menu_faq;
    }

    @Override
    public void onResume() {
        super.onResume();

        // SCREEN is logged with true on resume and false on pause, bracketing the time the screen
        // is shown.
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public boolean onBackPressed() {
        if (isHeaderVisible) {
            faqHeader.callOnClick();
            return true;
        } else
            return false;
    }

    /**
     * A null result from ConfigUtils counts as false; the lookup uses the mobile config key, with
     * R.bool.showFaqBasedOnGroupId passed alongside.
     */
    public boolean showFaqBasedOnGroupId() {
        Boolean showFaqBasedOnGroupId = ConfigUtils.isConfigEnabled(mActivity, mActivity.getResources().getString(R.string.mobile_config_key_show_faq_based_on_groupId), R.bool.showFaqBasedOnGroupId);
        return showFaqBasedOnGroupId == null ? false : showFaqBasedOnGroupId;
    }

    /**
     * Shows one FAQ entry's HTML in a web view, with the entry's title in the action bar.
     */
    public static class FaqItemFragment extends DwFragment {

        public static final String TAG = "FaqItemFragment";

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Finds the web view through the activity rather than through this fragment's own
            // view.
            DwWebView mFaqWebView = (DwWebView) mActivity.findViewById(R.id.faqWebView);
            final DwWebViewClient faqWebViewClient = new DwWebViewClient(mActivity);
            mFaqWebView.setWebViewClient(faqWebViewClient);
            WebSettings webSettings = mFaqWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            String summary = getArguments().getString(ARG_CONTENT);

            // Loads the content string as HTML with an empty base URL, UTF-8 encoding and no
            // history URL.
            mFaqWebView.loadDataWithBaseURL("", summary, "text/html; charset=UTF-8", "UTF-8", null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mLayoutResId = R.layout.faq_web_layout;
            mTitleResId = R.string.menu_faq;
        }

        @Override
        public void setFragmentTitle(int title_res_id) {
            mActivity.setActionBarTitle(getArguments().getString(ARG_TITLE));
        }

    }


}
