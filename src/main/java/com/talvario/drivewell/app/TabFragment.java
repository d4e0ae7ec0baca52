/*
 * Hosts the main tabbed screen: a ViewPager of child fragments whose tabs show an icon above a
 * title, with the selected tab drawn from a separate icon set. onCreate picks the layout and loads
 * the icon and title resources. onActivityCreated builds the pages through setupViewPager, binds
 * the TabLayout and applies an optional starting tab from the arguments. ViewPagerListener keeps
 * selectedTab, the tab icons, the action bar title and analytics in step as pages change.
 * selectTab defers a selection to onResume while the fragment is not visible.
 */
package com.talvario.drivewell.app;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class TabFragment extends DwFragment {

    public static final String TAG = "TabFragment";
    /**
     * Argument key for the tab index to open first; onActivityCreated reads it, defaulting to 0.
     */
    public static final String TAB_INDEX_TO_SHOW = "TAB_INDEX_TO_SHOW";

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public ViewPagerAdapter adapter;
    public ViewPagerListener mViewPageChangeListener;

    /**
     * These three arrays are indexed by tab position: unselected icons, selected icons and titles.
     */
    public TypedArray tabIcons;
    public TypedArray tabIconsSelected;
    public String[] tabTitles;

    // State variables
    public int selectedTab = 0;
    public int selectTabOnResume = -1; // anything negative stands for null

    /**
     * With the branding feature on, the branded layout is used. getTabLayout applies the same
     * check to find the tabs in the activity's view instead of the fragment's, so the two must
     * stay in agreement.
     */
    private int getLayout() {
        int layoutId;
        if (getContext() != null &&
                ConfigUtils.isBrandingFeatureEnabled(getContext(), BrandingFeatures.BRANDING)) {
            layoutId = R.layout.fragment_tab_brand;
        }
        else {
            layoutId = R.layout.fragment_tab;
        }
        return layoutId;
    }

    private TabLayout getTabLayout() {
        TabLayout tabLayout;
        if (getContext() != null &&
                ConfigUtils.isBrandingFeatureEnabled(getContext(), BrandingFeatures.BRANDING)) {
                tabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        }
        else {
            tabLayout = (TabLayout) mFragmentView.findViewById(R.id.tabs);
        }
        return tabLayout;
    }

    public static TabFragment newInstance() {
        TabFragment fragment = new TabFragment();
        CLog.v(TAG, "newInstance");
        return fragment;
    }

    /**
     * Falls back to the app name when the title is null or empty.
     */
    public SpannableString getDashboardTitle (String title) {
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }
        return new SpannableString(title);
    }

    public Fragment getFragmentAtPosition(int position) {
        return adapter.getItem(position);
    }

    /**
     * Builds one page per entry of tab_fragment_tags, paired with the title at the same index. The
     * dashboard takes dash_title as its title. The trips tag is swapped for
     * SummaryTripListFragment when summaries are enabled. The leaderboard tab is skipped unless
     * enableLeaderboards is true, and every other tag is created by name.
     */
    public void initAdapter(){
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        String dashboardTitle = getString(R.string.dash_title);
        String[] fragmentTags = mActivity.getResources().getStringArray(R.array.tab_fragment_tags);
        String[] tabTitles = mActivity.getResources().getStringArray(R.array.tab_titles);
        final boolean isSummaryEnabled = mActivity.enabledSummaries();
        for (int i = 0; i < fragmentTags.length; i++) {
            String tag = fragmentTags[i];
            // tab_titles must have at least as many entries as tab_fragment_tags, or this index
            // throws.
            String tabTitle = tabTitles[i];
            if ("DashboardFragment".equals(tag)) {// corresponding to dashboard
                adapter.addFragment(mActivity.getNewFragment("DashboardFragment"), getDashboardTitle(dashboardTitle));
            } else if (isSummaryEnabled && "TripListFragment".equals(tag)) {// corresponding to trips
                adapter.addFragment(mActivity.getNewFragment("SummaryTripListFragment"), tabTitle);
            } else if (!getResources().getString(R.string.menu_leaderboard).equals(tabTitle)
                    || getResources().getBoolean(R.bool.enableLeaderboards)) {
                adapter.addFragment(mActivity.getNewFragment(tag), tabTitle);
            }
            // There is no adding for leaderboard cell if it should be disable
        }
    }

    /**
     * Logs the old tab as hidden before logging the new one as shown; reselecting the same tab
     * only logs it as shown again.
     */
    public void logTabAnalytics(int position) {
        if (selectedTab != position) {
            analyticsLogger.logAnalytics(selectedTab, false);
        }
        analyticsLogger.logAnalytics(position, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached before setupWithViewPager, so the TabLayout can create its tabs
        // from it.
        viewPager = (ViewPager) mFragmentView.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = getTabLayout();
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);

        mActivity.setActionBarTitle(getString(R.string.dash_title));
        Bundle bundle = getArguments();
        // The stored index must be a valid tab position, because getTabAt returns null otherwise.
        if (bundle != null) {
            int tabToShow = bundle.getInt(TAB_INDEX_TO_SHOW, 0);
            tabLayout.getTabAt(tabToShow).select();
        }
    }

    @Override
    public boolean onBackPressed() {
        // go back to first tab if we're not on the first tab already
        if (selectedTab == 0) {
            return false;
        }
        selectTab(0);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = getLayout();
        tabIcons = getResources().obtainTypedArray(R.array.tab_icons);
        tabIconsSelected = getResources().obtainTypedArray(R.array.tab_icons_selected);
        tabTitles = getResources().getStringArray(R.array.tab_titles);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Logs the current tab as hidden and detaches the listener from this view's pager.
        // setupViewPager adds the same listener instance to the next pager, so it is not
        // registered twice.
        if(null != analyticsLogger) {
            analyticsLogger.logAnalytics(selectedTab, false);
        }
        if(null != viewPager && null != mViewPageChangeListener) {
            viewPager.removeOnPageChangeListener(mViewPageChangeListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // TypedArrays from obtainTypedArray must be recycled once. They are obtained in onCreate,
        // so onDestroy is the matching release.
        tabIcons.recycle();
        tabIconsSelected.recycle();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != tabLayout) {
            tabLayout.setVisibility(View.VISIBLE);
        }
        // Applies a selection that selectTab stored while hidden, then resets the marker to -1.
        if (selectTabOnResume >= 0) {
            tabLayout.getTabAt(selectTabOnResume).select();
            selectedTab = selectTabOnResume;
            selectTabOnResume = -1;
        }
    }

    @Override
    public void resetTitle() {
        mActivity.setActionBarTitle(adapter.getTitle(selectedTab));
    }

    public void selectTab(int tab){
        if (isVisible()) { // it might be hidden during the invoke of selectTab() method
                           // that's why condition is here
            tabLayout.getTabAt(tab).select();
            selectedTab = tab;
        } else {
            // Applied and cleared by onResume.
            selectTabOnResume = tab;
        }
    }

    public void setupViewPager(ViewPager viewPager) {
        // The adapter is built only once per fragment instance, so a recreated view reuses the
        // same pages. Page 0 is logged as shown at that moment.
        if (adapter == null) {
            initAdapter();
            // Supposing the page 0 is default
            analyticsLogger.logAnalytics(selectedTab, true);
        }
        if(null != viewPager) {
            // One listener instance is reused across views; onDestroyView removes it from the old
            // pager.
            if (null == mViewPageChangeListener) {
                mViewPageChangeListener = new ViewPagerListener();
            }
            viewPager.addOnPageChangeListener(mViewPageChangeListener);
        }
        if ((null != viewPager) && (null != adapter)) {
            viewPager.setAdapter(adapter);
        }
    }

    /**
     * Listen for when the page is selected and obtain
     * trip information
     */
    private class ViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            CLog.v(TAG, "onPageScrolled " + state);
        }

        @Override
        public void onPageScrolled(final int pagePosition, float positionOffset, int positionOffsetPixels) {
            CLog.v(TAG, "onPageScrolled " + pagePosition);
        }

        /**
         * Refreshes summary data on an io-scheduler thread, but only when the application is a
         * DwApplication with both summary calls and summaries enabled. The try covers only
         * building and subscribing the Completable, not the fetch itself.
         */
        private void requestSummariesIfEnabled() {
            if (mActivity != null && mActivity.getApplication() instanceof DwApplication) {
                final DwApplication app = (DwApplication) mActivity.getApplication();
                if(!app.isSummaryCallEnabled()) {
                    return;
                }
                if(!app.enabledSummaries()){
                    return;
                }
                try {
                    io.reactivex.Completable.fromRunnable((Runnable) () -> app.getSummaryNetworkHandler().fetchSummaryDataSynchronous())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
                } catch (Exception e) {
                    CLog.e(TAG, "Unable to refresh summaries", e);
                }
            }
        }

        @Override
        public void onPageSelected(int pagePosition) {
            CLog.v(TAG, "onPageSelected " + pagePosition);
            mActivity.onPageSelected(pagePosition, selectedTab);
            // Position 1 is treated as the trips tab: leaving it posts LeaveTripsEvent, and
            // entering it triggers a summary refresh.
            if (pagePosition != selectedTab && selectedTab == 1) { // user left trip screen.
                BusProvider.bus.post(new LeaveTripsEvent());
            }
            // switch from color to gray
            final TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
            // The old tab is rebuilt with its unselected icon and the new tab with its selected
            // icon. -1 is the default when an index has no resource id.
            tab.setText(adapter.getImageSpan(tabIcons.getResourceId(selectedTab, -1), selectedTab));

            // Switch from gray to color
            tabLayout.getTabAt(pagePosition).setText(adapter.getImageSpan(tabIconsSelected.getResourceId(pagePosition, -1), pagePosition));
            mActivity.setActionBarTitle(adapter.mFragmentTitleList.get(pagePosition));
            if (1 == pagePosition) {
                requestSummariesIfEnabled();
            }
            logTabAnalytics(pagePosition);
            selectedTab = pagePosition;
        }
    }


    /**
     * Pages and titles are kept in two lists that addFragment fills together, so an index refers
     * to the same page in both.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public final List<Fragment> mFragmentList = new ArrayList<>();
        public final List<CharSequence> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            // 0 selects FragmentStatePagerAdapter's BEHAVIOR_SET_USER_VISIBLE_HINT mode.
            super(manager, 0);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Produces tab text whose first character, a space, is drawn as the drawable, so the icon
         * sits on the first line and the title below it. Example: for position 2 with title
         * "Trips" the text is " \nTrips", with the image over index 0. With no titles the text is
         * a single space.
         */
        public SpannableString getImageSpan(int drawableId, int tabPosition) {
            Drawable image = ContextCompat.getDrawable(mActivity, drawableId);
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

            String drawnSpace = " "; // at least a space is required in order to have some height
            if (tabTitles.length != 0) {
                drawnSpace = " \n" + tabTitles[tabPosition];
            }
            SpannableString sb = new SpannableString(drawnSpace);
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab that matches selectedTab gets the selected icon and also notifies the
            // activity; every other tab gets the plain icon.
            if (selectedTab == position) {
                mActivity.onPageSelected(position, selectedTab);
                    // without spannablestring it has no any image on top only text
                return getImageSpan(tabIconsSelected.getResourceId(position, -1), position);
            } else {
                return getImageSpan(tabIcons.getResourceId(position, -1), position);
            }
        }

        public void addFragment(Fragment fragment, CharSequence title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public CharSequence getTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }

    // Bus event posted when the user leaves the trips tab.
    public class LeaveTripsEvent {
        public LeaveTripsEvent() {
        }
    }
}
