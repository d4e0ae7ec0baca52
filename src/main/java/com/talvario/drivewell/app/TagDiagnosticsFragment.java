/*
 * Lists summaries of the tags reported by the service manager, switching between a loading view,
 * the list and a no-data view. onResume and each TagStateChange event ask the service manager to
 * load summaries. The result arrives as a TagSummaries event, which onTagSummariesChanged uses to
 * refill the adapter and choose between the list and the no-data view. Both event handlers are
 * Otto subscriptions, so they fire only while this fragment is registered on the bus.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TagDiagnosticAdapter;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.TagSummaries;
import com.talvario.sdk.types.TagSummary;

import com.squareup.otto.Subscribe;

/**
 * A fragment which lists summaries of the known tags.
 */
public class TagDiagnosticsFragment extends DwFragment
        implements AdapterView.OnItemClickListener {

    public static String TAG = "TagDiagnosticsFragment";

    public static TagDiagnosticsFragment newInstance() {
        TagDiagnosticsFragment fragment = new TagDiagnosticsFragment();
        CLog.v(TAG, "TagDiagnosticsFragment newInstance");
        return fragment;
    }

    public TagDiagnosticsFragment() {
        // required empty ctor
    }

    public TagDiagnosticAdapter mAdapter;
    public ProgressBar mLoadingView;
    public ListView mListView;
    public ViewGroup mNoDataView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here because mFragmentView exists by this point. The loading view
        // stays visible until the first summaries arrive.
        mAdapter = new TagDiagnosticAdapter(mActivity);
        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.tagListLoading);
        mListView = (ListView) mFragmentView.findViewById(R.id.tagList);
        mNoDataView = (ViewGroup) mFragmentView.findViewById(R.id.tagListNoTagsFoundLayout);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_tag_diagnostics;
        mTitleResId = R.string.menu_tag_diagnostics;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click only logs the chosen summary and has no other effect.
        TagSummary summary = mAdapter.getItem(position);
        CLog.d(TAG, "user clicked " + summary);
    }

    @Override
    public void onResume() {
        super.onResume();
        mModel.getServiceManager().loadTagSummaries();
    }

    /**
     * Received when a tag state has changed; reloads the tag summaries.
     *
     * @param event state fields.
     */
    @Subscribe
    public void onTagStateChanged(TagStateChange event) {
        CLog.v(TAG, "onTagStateChanged " + event);
        mModel.getServiceManager().loadTagSummaries();
    }

    @Subscribe
    public void onTagSummariesChanged(TagSummaries summaryList) {
        CLog.v(TAG, "onTagSummariesChanged " + summaryList);
        // The adapter is cleared first, so a null or empty tags list leaves nothing from the
        // previous load.
        mAdapter.clear();
        if (summaryList.tags != null && summaryList.tags.size() > 0) {
            mAdapter.addAll(summaryList.tags);
            toggleListViewVisibility(true);
        } else {
            toggleListViewVisibility(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void toggleListViewVisibility(boolean visible) {
        // The loading indicator is hidden in both cases, so it appears only before the first
        // result.
        mLoadingView.setVisibility(View.GONE);
        if (visible) {
            mListView.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.VISIBLE);
        }
    }
}
