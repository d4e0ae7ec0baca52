/*
 * Pages driving tips in a ViewPager with a circle indicator. onActivityCreated builds the adapter
 * with one placeholder "no tips" tip and binds the indicator. Each onResume asks the score manager
 * to load and pull tips. DrivingTips are delivered to the @Subscribe handler onTipsChanged, which
 * does four things. It drops fresh network failures. It optionally filters the tips by configured
 * categories. It substitutes the placeholder when nothing remains. It then pushes the list into
 * the adapter and rebinds the indicator.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TipsViewPagerFragmentAdapter;
import com.talvario.drivewell.indicator.CirclePageIndicator;
import com.talvario.drivewell.indicator.PageIndicator;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DrivingTip;
import com.talvario.sdk.types.DrivingTips;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TipsViewPagerFragment extends DwFragment {

    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TIPS;

    public static final String TAG = "TipsViewPagerFragment";

    /**
     * This field hides the base class's mModel inside this class. It is filled in
     * onActivityCreated from the activity, which must happen before onResume dereferences it.
     */
    public Model mModel;

    public TipsViewPagerFragmentAdapter mAdapter;

    public ViewPager mPager;
    public PageIndicator mIndicator;


    public static TipsViewPagerFragment newInstance() {
        TipsViewPagerFragment f = new TipsViewPagerFragment();
        CLog.v(TAG, "TipsViewPagerFragment newInstance");
        return f;
    }

    /**
     * Maps a config category name to the tip-type name that onTipsChanged compares with
     * tip.getTipType().toString(). For example, "turning" gives CORNERING. Unknown names give
     * NONE, which matches only a tip whose type prints as NONE. A null tipType throws
     * NullPointerException from the string switch.
     */
    public String getTipHandle(String tipType) {
        switch(tipType) {
            case "braking": return "BRAKING";
            case "turning": return "CORNERING";
            case "accel": return "ACCEL";
            case "speeding": return "SPEEDING";
            case "night": return "NIGHT";
            case "distance": return "DISTANCE";
            case "timeofday": return "TIME_OF_DAY";
            case "smoothness": return "SMOOTHNESS";
            case "roads": return "ROADS";
            case "phoneUse": return "PHONE_USE";
            default:
                return "NONE";
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mModel = mActivity.getModel();

        // A single placeholder tip keeps the pager from being empty until onTipsChanged supplies
        // real tips.
        DrivingTip tip = new DrivingTip(getString(R.string.body_no_tips), "0");
        DrivingTips tips = new DrivingTips(Arrays.asList(tip));

        mAdapter = new TipsViewPagerFragmentAdapter(
                mActivity.getSupportFragmentManager(), tips);

        mPager = (ViewPager) mActivity.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);


        CirclePageIndicator indicator = (CirclePageIndicator) mActivity
                .findViewById(R.id.indicator);
        mIndicator = indicator;
        indicator.setViewPager(mPager);

        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int pos) {

            }

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {

            }

            @Override
            public void onPageSelected(int pos) {

            }

        };

        indicator.setOnPageChangeListener(listener);

        boolean useSnap = true;

        indicator.setSnap(useSnap);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.simple_circles;
        mTitleResId = R.string.menu_driving_tips;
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
        // Tips are loaded and then pulled with Delay.OK and a null callback, so results reach this
        // fragment only through onTipsChanged.
        mModel.getScoreManager().loadDrivingTips();
        mModel.getScoreManager().pullDrivingTips(Delay.OK, null);
    }

    @Subscribe
    public void onTipsChanged(DrivingTips tipsReceived) {
        CLog.d(TAG, "onTipsChanged " + tipsReceived);
        // Cached tips are kept even when isSuccess is false. Only a fresh, failed response is
        // dropped, and it leaves the current pages as they are.
        if (!tipsReceived.isCached() && !tipsReceived.isSuccess) {
            CLog.v(TAG, "onTipsChanged: ignoring network failure");
            return;
        }

        // filter unwanted categories if configs are enabled, else continue to display all tips from network response
        boolean configurableTipsCategories = ConfigUtils.isSubConfigEnabled(mActivity.getString(R.string.mobile_config_key_tips_categories),
                mActivity.getString(R.string.mobile_sub_config_tips_categories_enabled),
                mActivity.getResources().getBoolean(R.bool.isDrivingTipsConfigurable));

        // Filtering runs only when the tips-categories sub-config is enabled and the response has
        // a list.
        if (configurableTipsCategories && tipsReceived.tips != null) {
            // get categories from configs, use defaults if configs are empty
            List<String> cats = ConfigUtils.getSingleKeyList(mActivity.getApplicationContext(), String.class, R.string.mobile_config_key_tips_categories, R.string.mobile_sub_config_categories);
            if (cats.isEmpty()) {
                cats = Arrays.asList(mActivity.getResources().getStringArray(R.array.default_tips_categories));
            }
            // construct DrivingTips object using tips from network and categories from configs/defaults
            List<DrivingTip> filteredTips = new ArrayList<>();
            // The outer loop keeps the network order of tips. A tip is added once for each
            // matching category, so a category listed twice adds its tip twice. For example,
            // categories [braking, turning] keep the BRAKING and CORNERING tips and drop the rest.
            for (DrivingTip tip : tipsReceived.tips) {
                for (String cat : cats) {
                    if (getTipHandle(cat).equals(tip.getTipType().toString())) {
                        filteredTips.add(tip);
                    }
                }
            }
            tipsReceived = new DrivingTips(filteredTips);
        }

        // An empty list, whether from the network or from filtering, is replaced by the
        // placeholder, so the pager keeps one page.
        if (tipsReceived.tips == null || tipsReceived.tips.size() == 0) {
            List<DrivingTip> ta = new ArrayList<>();
            ta.add(new DrivingTip(getString(R.string.body_no_tips), "0"));
            tipsReceived = new DrivingTips(ta);
        }
        for (DrivingTip t : tipsReceived.tips) {
            CLog.d(TAG, "type=" + t.getTipType());
        }
        mAdapter.UpdateTips(tipsReceived);

        // After each update the indicator is fetched and bound to the pager again, with snap
        // re-enabled as in onActivityCreated.
        CirclePageIndicator indicator = (CirclePageIndicator) mActivity
                .findViewById(R.id.indicator);
        mIndicator = indicator;
        indicator.setViewPager(mPager);
        indicator.setSnap(true);
    }

}
