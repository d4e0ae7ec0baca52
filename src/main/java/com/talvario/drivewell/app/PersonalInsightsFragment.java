/*
 * Shows a list of chart cards, built from numbered marketing strings, once the app server returns
 * personal insights data. onCreate sets the layout and title resources, and onActivityCreated
 * looks up the list view. Each onResume requests the PERSONALINSIGHTS endpoint through
 * PassThroughManager, using an observer from getPersonalInsightsHandler. A delivered response goes
 * to onPersonalInsightsResponse, which turns the marketing keys into ChartContent entries and
 * gives them, with the response, to a new PersonalInsightsAdapter. A failed request shows a long
 * toast instead.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.PersonalInsightsAdapter;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class PersonalInsightsFragment extends DwFragment {
    public static final String TAG = "PersonalInsightsFragment";

    public ListView mPersonalInsightsList;
    public ArrayAdapter mAdapter;

    /**
     * Text for one chart card. Entries are only built in onPersonalInsightsResponse, and one is
     * added to the list only when its description, popup title and HTML keys all resolve.
     */
    public static class ChartContent {
        public String title;
        public String description;
        public String popup_title;
        public String html;
    }

    /**
     * @return A new instance of fragment PersonalInsightsFragment.
     */
    public static PersonalInsightsFragment newInstance() {
        PersonalInsightsFragment fragment = new PersonalInsightsFragment();
        return fragment;
    }

    public PersonalInsightsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPersonalInsightsList = (ListView) mFragmentView.findViewById(R.id.personal_insights_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_personal_insights;
        mTitleResId = R.string.menu_personal_insights;
    }

    /**
     * A new observer is built for each request. Only onNext and onError act; the subscription and
     * completion callbacks are empty, so nothing is disposed here.
     */
    private Observer<GetPersonalInsightsResponse>
    getPersonalInsightsHandler() {
        return new Observer<GetPersonalInsightsResponse>() {
            @Override
            public void onError(Throwable e) {
                // On failure the list keeps whatever adapter it already had, and the user sees the
                // PERSONAL_INSIGHTS_ERROR marketing text.
                mActivity.toast(TAG, mMarketing.resolve("PERSONAL_INSIGHTS_ERROR").text, Toast.LENGTH_LONG);
            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetPersonalInsightsResponse getPersonalInsightsResponse) {
                onPersonalInsightsResponse(getPersonalInsightsResponse);
            }

            @Override
            public void onComplete() {

            }
        };
    }

    public void onPersonalInsightsResponse(GetPersonalInsightsResponse getPersonalInsightsResponse) {
        List<ChartContent> list = new ArrayList<>();

        // Chart keys are numbered from 1, and the loop stops at the first index whose TITLE key
        // does not resolve. With TITLE keys for 1, 2 and 4, only charts 1 and 2 are ever looked
        // at.
        int index = 1;
        while (mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_TITLE", index)) != null) {
            ChartContent content = new ChartContent();

            // The title key is resolved a second time here; the loop condition already checked
            // that it is not null.
            content.title = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_TITLE", index)).text;

            MarketingMaterial description = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_DESCRIPTION", index));
            MarketingMaterial popup_title = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_POPUP_TITLE", index));
            MarketingMaterial html_page = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_HTML", index));
            // charts with incomplete material are skipped
            if ((description != null) && (popup_title != null) && (html_page != null)) {
                content.description = description.text;
                content.popup_title = popup_title.text;
                content.html = html_page.text;

                list.add(content);
            }

            // The index advances even when a chart is skipped, so chart 2 missing its HTML does
            // not hide chart 3.
            ++index;
        }

        // A new adapter replaces the old one on every response. It gets the application context
        // for layout work and also the activity and model.
        mAdapter = new PersonalInsightsAdapter(mActivity.getApplicationContext(), R.layout.personal_insights_item,
                list, getPersonalInsightsResponse, mActivity, mModel);

        mPersonalInsightsList.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request is sent on every resume, so coming back to this screen reloads the charts.
        PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.PERSONALINSIGHTS, getPersonalInsightsHandler());
    }

    /**
     * The menuId argument is ignored; the title comes from marketing text, and the current action
     * bar title stays if the key does not resolve.
     */
    @Override
    public void setFragmentTitle(int menuId) {
        MarketingMaterial material = mMarketing.resolve("PERSONAL_INSIGHTS_TITLE");
        if (material != null) {
            mActivity.setActionBarTitle(material.text);
        }
    }

}
