package com.talvario.drivewell.jobs;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AchievementsFragment;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.DistractionSummaryFragment;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.LeaderboardFragment;
import com.talvario.drivewell.app.PersonalInsightsFragment;
import com.talvario.drivewell.app.PersonalInsightsJSInterface;
import com.talvario.drivewell.app.RewardsFragment;
import com.talvario.drivewell.app.StreaksFragment;
import com.talvario.drivewell.app.SummaryTripListFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.TipsViewPagerFragment;
import com.talvario.drivewell.app.TrendsFragment;
import com.talvario.drivewell.app.TrialExpiredFragment;
import com.talvario.drivewell.app.VariableLeaderboardFragment;
import com.talvario.drivewell.managers.DataSubscriber;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.drivewell.testing.Trips;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.ProcessedTripSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import static com.talvario.drivewell.jobs.AccountScreens.more;
import static com.talvario.drivewell.jobs.AccountScreens.tap;
import static com.talvario.drivewell.jobs.AccountScreens.text;
import static com.talvario.drivewell.jobs.AccountScreens.waitForText;
import static com.talvario.drivewell.jobs.AccountScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20-33: the dashboard cards, each with data the server stand-in computed from the driver's trips. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class DashboardJobTest {
    private static final long DAY = 86_400_000L;
    private static final String[] TAG_USER_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.ACTIVITY_RECOGNITION,
            android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT};

    /** On a failure, the requests the server stand-in got. */
    @org.junit.Rule
    public org.junit.rules.TestWatcher serverLog = new org.junit.rules.TestWatcher() {
        @Override
        protected void failed(Throwable e, org.junit.runner.Description d) {
            System.out.println("[server log of " + d.getMethodName() + "]\n" + StubServer.log());
        }
    };

    /** Job 20: the dashboard shows the driver's score and the latest trip, which opens the trip detail. */
    @Test
    public void dashboardShowsScoreAndLatestTrip() throws Exception {
        Trips.upload("5555000020", Trips.drive("dash-1", Trips.today(), 600, 50));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000020");

        waitForText(dashboard.getView(), R.id.speedoScoreTextView, "100");
        View latest = card(dashboard, R.string.card_id_latest_trip);
        waitForText(latest, R.id.driveDistanceForDurationTextView, "5.2 mi in 10 min");
        latest.findViewById(R.id.navigate_arrow).performClick();
        android.content.Intent detail = shadowOf(dwApp).getNextStartedActivity();
        assertEquals("dash-1", ((ProcessedTripSummary) detail.getParcelableExtra("processedTripSummary")).driveId);
    }

    /** Job 20, rule: with power save on and no battery saver screen, the battery warning opens the app's details page. */
    @Test
    public void batteryWarningWithoutBatterySaverScreenOpensAppDetails() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000041");
        Application app = dwApp.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "com.android.settings.InstalledAppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .addCategory(Intent.CATEGORY_DEFAULT).setData(Uri.parse("package:" + app.getPackageName())), details);
        shadowOf(app).checkActivities(true); // a screen the phone lacks can't be started, as on a device

        dashboard.getView().findViewById(R.id.dashBatteryWarningTextView).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(dwApp).getNextStartedActivity().getAction());
    }

    /** Job 21: the trends card plots the overall score history; it opens the trends screen with each category. */
    @Test
    public void trendsCardOpensScoreHistory() throws Exception {
        Trips.upload("5555000021", Trips.drive("trend-1", Trips.today() - DAY, 600, 50),
                Trips.drive("trend-2", Trips.today(), 600, 50, 300));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000021");

        View trends = card(dashboard, R.string.card_id_trends);
        App.waitFor("overall trend", () -> withText(trends, "Overall score ") != null);
        trends.findViewById(R.id.navigate_arrow).performClick();
        TrendsFragment screen = App.waitForFragment(dwApp, TrendsFragment.class);
        App.waitFor("trends", () -> screen.mTrendsList.getAdapter() != null);
        assertEquals(6, screen.mTrendsList.getAdapter().getCount());
        App.waitFor("braking trend", () -> withText(screen.getView(), "Braking ") != null);
    }

    /** Job 21, rule: one day of scores is no trend yet; the card stays blank and a tap says so. */
    @Test
    public void oneDayOfScoresIsNoTrendYet() throws Exception {
        Trips.upload("5555000032", Trips.drive("first-day", Trips.today(), 600, 50));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000032");

        View trends = card(dashboard, R.string.card_id_trends);
        View open = trends.findViewById(R.id.navigate_arrow);
        App.waitFor("score history answered", () -> open.getVisibility() == View.VISIBLE);
        assertEquals("Overall score trend", text(trends, R.id.blank_graph_trend_name));
        open.performClick();
        assertEquals(dwApp.getString(R.string.dash_no_trends), ShadowToast.getTextOfLatestToast());
    }

    /** Job 22: the streaks card shows the configured streaks; it opens the streaks screen with all five. */
    @Test
    public void streaksCardOpensStreaks() throws Exception {
        Trips.upload("5555000022", Trips.drive("streak-1", Trips.today() - DAY, 600, 50),
                Trips.drive("streak-2", Trips.today(), 600, 50, 300));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000022");

        View streaks = card(dashboard, R.string.card_id_streaks);
        App.waitFor("braking streak", () -> withText(streaks, "No hard braking") != null);
        View braking = row(withText(streaks, "No hard braking"));
        assertEquals("0 trips", text(braking, R.id.num_trips_current));
        assertEquals("1 trips", text(braking, R.id.num_trips_best));
        streaks.findViewById(R.id.transparent_overlay).performClick();
        StreaksFragment screen = App.waitForFragment(dwApp, StreaksFragment.class);
        App.waitFor("streaks", () -> screen.mStreaksList.getAdapter() != null);
        assertEquals(5, screen.mStreaksList.getAdapter().getItemCount());
        screen.mStreaksList.scrollToPosition(4);
        App.waitFor("cornering streak", () -> withText(screen.getView(), "No harsh cornering") != null);
        assertEquals("2 trips", text(row(withText(screen.getView(), "No harsh cornering")), R.id.num_trips_current));
    }

    /**
     * Job 23: the personal-insights card loads the chart page and hands it the driver's drives once the page
     * has loaded (the test plays the browser engine: page loaded, window width); the screen lists the charts,
     * each page with the JS bridge.
     */
    @Test
    public void personalInsightsChartsGetTheDrives() throws Exception {
        Trips.upload("5555000023", Trips.drive("insight-1", Trips.today(), 600, 50, 300));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000023");

        WebView chart = card(dashboard, R.string.card_id_personal_insights).findViewById(R.id.chart_webview);
        ShadowWebView engine = shadowOf(chart);
        App.waitFor("chart page", () -> engine.getLastLoadDataWithBaseURL() != null);
        assertTrue(engine.getLastLoadDataWithBaseURL().data.contains("function displayChart()"));
        engine.getWebViewClient().onPageFinished(chart, "about:blank");
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("360");
        App.idle();
        assertTrue(engine.getLastEvaluatedJavascript(), engine.getLastEvaluatedJavascript().contains("\"drive_id\":\"insight-1\""));
        assertTrue(engine.getLastEvaluatedJavascript().endsWith("displayChart();"));

        card(dashboard, R.string.card_id_personal_insights).findViewById(R.id.transparent_overlay).performClick();
        PersonalInsightsFragment screen = App.waitForFragment(dwApp, PersonalInsightsFragment.class);
        App.waitFor("charts", () -> withText(screen.getView(), "Your driving events") != null);
        WebView events = row(withText(screen.getView(), "Your driving events")).findViewById(R.id.chart_webview);
        assertTrue(shadowOf(events).getJavascriptInterface("JSInterface") instanceof PersonalInsightsJSInterface);
        shadowOf(events).getWebViewClient().onPageFinished(events, "about:blank");
        assertTrue(shadowOf(events).getLastEvaluatedJavascript().contains("\"event_type\":2"));
    }

    /** Job 23: a chart row that the list recycles for another position shows that position's chart. */
    @Test
    public void personalInsightsRowRecycledForAnotherChartShowsThatChart() throws Exception {
        Trips.upload("5555000123", Trips.drive("insight-2", Trips.today(), 600, 50, 300));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000123");
        card(dashboard, R.string.card_id_personal_insights).findViewById(R.id.transparent_overlay).performClick();
        PersonalInsightsFragment screen = App.waitForFragment(dwApp, PersonalInsightsFragment.class);
        App.waitFor("charts", () -> withText(screen.getView(), "Your driving events") != null);

        ListView list = screen.mPersonalInsightsList;
        String second = text(list.getAdapter().getView(1, null, list), R.id.chart_title);
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(second, text(recycled, R.id.chart_title));
    }

    /** Job 24: the achievements card shows earned badges; the achievements screen lists them, a badge opens its dialog. */
    @Test
    public void achievementsShowEarnedBadges() throws Exception {
        long t = Trips.today() - 2 * DAY;
        Trips.upload("5555000024", Trips.drive("badge-1", t, 600, 50), Trips.drive("badge-2", t + DAY, 600, 50),
                Trips.drive("badge-3", Trips.today(), 600, 50));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000024");

        View achievements = card(dashboard, R.string.card_id_achievements);
        App.waitFor("badges", () -> achievements.findViewById(R.id.badgesNoContent).getVisibility() == View.GONE);

        more(dwApp, "Achievements");
        AchievementsFragment screen = App.waitForFragment(dwApp, AchievementsFragment.class);
        tap(screen.getView(), "Gentle braking");
        View dialog = App.waitForDialog("Gentle braking").getWindow().getDecorView();
        assertEquals("Three trips without hard braking.", text(dialog, R.id.summaryDialog));
    }

    /** Job 24: badges that changed while the achievements screen was in the background show when it is back. */
    @Test
    public void achievementsShowBadgesThatChangedWhileInTheBackground() throws Exception {
        long t = Trips.today() - 2 * DAY;
        Trips.upload("5555000124", Trips.drive("badge-4", t, 600, 50), Trips.drive("badge-5", t + DAY, 600, 50));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5555000124");
        more(dwApp, "Achievements");
        AchievementsFragment screen = App.waitForFragment(dwApp, AchievementsFragment.class);
        App.waitFor("two of three trips", () -> progress(screen, "BRAKE1") == 66);

        Trips.upload("5555000124", Trips.drive("badge-6", Trips.today(), 600, 50));
        App.controller(dwApp).pause().resume();
        App.waitFor("three of three trips", () -> progress(screen, "BRAKE1") == 100);
    }

    private static int progress(AchievementsFragment screen, String handle) {
        if (screen.mAdapter == null) return -1;
        for (Badge badge : screen.mAdapter.badges) {
            if (badge.handle.equals(handle)) return badge.progress;
        }
        return -1;
    }

    /** Job 25: the tips screen pages through the server's tips of the app's categories, weakest category first. */
    @Test
    public void tipsShowWeakestCategoryFirst() throws Exception {
        Trips.upload("5555000025", Trips.drive("tip-1", Trips.today(), 600, 50, 300));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5555000025");

        more(dwApp, "Driving tips");
        TipsViewPagerFragment tips = App.waitForFragment(dwApp, TipsViewPagerFragment.class);
        App.waitFor("tips", () -> tips.mAdapter.getCount() == 7);
        App.waitFor("first tip", () -> withText(tips.mPager, "Look far ahead so you can slow down early instead of braking hard.") != null);
    }

    /** Job 26: the leaderboard card lists the categories; a category opens its board with the driver's rank. */
    @Test
    public void leaderboardOpensCategoryBoard() throws Exception {
        Trips.upload("5555000026", Trips.drive("board-1", Trips.today(), 600, 50));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000026");

        View board = card(dashboard, R.string.card_id_leaderboards);
        App.waitFor("friends board", () -> withText(board, "Friends") != null);
        board.findViewById(R.id.transparent_overlay).performClick();
        VariableLeaderboardFragment boards = App.waitForFragment(dwApp, VariableLeaderboardFragment.class);
        App.waitFor("categories", () -> withText(boards.mVariableLeaderboardListview, "Friends") != null);
        assertEquals("1 of 1", text(row(withText(boards.mVariableLeaderboardListview, "Friends")), R.id.user_ranking));
        boards.mVariableLeaderboardListview.performItemClick(null, 2, 2);
        LeaderboardFragment friends = App.waitForFragment(dwApp, LeaderboardFragment.class);
        assertEquals("1", text(friends.getView(), R.id.leaderboardItemRank));
        assertEquals("100.0", text(friends.getView(), R.id.leaderboardItemScore));
    }

    /**
     * Job 27: the rewards card shows the balance the trips earned; the rewards screen claims a gift card
     * (asking first for the email it is sent to) and shows the new balance.
     */
    @Test
    public void rewardsClaimLowersTheBalance() throws Exception {
        Trips.upload("5555000027", Trips.drive("reward-1", Trips.today() - 2 * DAY, 600, 50),
                Trips.drive("reward-2", Trips.today() - DAY, 600, 50), Trips.drive("reward-3", Trips.today(), 600, 50));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000027");

        View rewards = card(dashboard, R.string.card_id_rewards);
        waitForText(rewards, R.id.txt_reward_value, "$6.00");
        rewards.findViewById(R.id.layout_rewards).performClick();
        RewardsFragment screen = App.waitForFragment(dwApp, RewardsFragment.class);
        waitForText(screen.getView(), R.id.rewards_point_balance, "$6.00");
        chooseCoffeeCard(screen);

        AlertDialog email = (AlertDialog) App.waitForDialog(R.id.rewards_email);
        ((EditText) email.findViewById(R.id.rewards_email)).setText("driver27@example.com");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog confirm = (AlertDialog) App.waitForDialog(R.id.rewards_selected_new_balance);
        assertEquals("New balance: $1.00", text(confirm.getWindow().getDecorView(), R.id.rewards_selected_new_balance));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForText(screen.getView(), R.id.rewards_point_balance, "$1.00");
        assertTrue(StubServer.log().contains("POST /mobile/v3/claim_reward_v2 200"));
    }

    /** Job 27, error path: a claim above the server's balance gets INSUFFICIENT_BALANCE and the app's failure message. */
    @Test
    public void rewardsClaimAboveTheBalanceIsRefused() throws Exception {
        String mobile = "5555000028";
        Trips.upload(mobile, Trips.drive("short-1", Trips.today() - 2 * DAY, 600, 50),
                Trips.drive("short-2", Trips.today() - DAY, 600, 50), Trips.drive("short-3", Trips.today(), 600, 50));
        Trips.post(mobile, "/mobile/v3/update_profile", "{\"email\":\"driver28@example.com\"}");
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, mobile);

        card(dashboard, R.string.card_id_rewards).findViewById(R.id.layout_rewards).performClick();
        RewardsFragment screen = App.waitForFragment(dwApp, RewardsFragment.class);
        waitForText(screen.getView(), R.id.rewards_point_balance, "$6.00");
        // meanwhile the driver spends $5 of it from the other phone
        Trips.post(mobile, "/mobile/v3/claim_reward_v2", "{\"reward_name\":\"U_COFFEE_5\",\"value\":5.0,\"balance\":6.0}");
        chooseCoffeeCard(screen);
        ((AlertDialog) App.waitForDialog(R.id.rewards_selected_new_balance)).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();

        App.waitForDialog(dwApp.getString(R.string.appserver_error_code_8));
        assertTrue(StubServer.log().contains("POST /mobile/v3/claim_reward_v2 400 error_code=70")); // INSUFFICIENT_BALANCE
    }

    /** Job 28: the distraction card counts this week's phone use from the trips; it opens the distraction summary. */
    @Test
    public void distractionCountsThisWeeksPhoneUse() throws Exception {
        long t = Trips.today();
        Trips.upload("5555000029", Trips.drive("phone-1", t, 600, 50).replace("\n{\"start_stop\":{\"drive_id\":\"phone-1\",\"level\":\"LOW\"",
                "\n{\"call_state\":{\"state\":\"OFFHOOK\",\"epoch\":" + (t + 120_000) + "}}"
                        + "\n{\"start_stop\":{\"drive_id\":\"phone-1\",\"level\":\"LOW\""));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000029");

        View distraction = card(dashboard, R.string.card_id_distraction);
        waitForText(distraction, R.id.metric_value, "1");
        distraction.performClick();
        DistractionSummaryFragment screen = App.waitForFragment(dwApp, DistractionSummaryFragment.class);
        waitForText(screen.getView(), R.id.metric_value, "1");
    }

    /** Job 29: the trips tab shows the day's summary from /api/v1/usertripmetrics/. */
    @Test
    public void tripsTabShowsTheDaysSummary() throws Exception {
        Trips.upload("5555000030", Trips.drive("sum-1", Trips.today(), 600, 50, 200, 400));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5555000030");

        selectTab(dwApp, "Trips");
        SummaryTripListFragment trips = App.waitForFragment(dwApp, SummaryTripListFragment.class);
        waitForText(trips.getView(), R.id.summary_breakdown_braking_value, "2");
        assertTrue(StubServer.log().contains("GET /api/v1/usertripmetrics/"));
    }

    /**
     * Job 31: the mileage cards show the distance of the current plan period and the plan history of the
     * driver's vehicle (the dashboard loads the vehicles for a tag user).
     */
    @Test
    public void mileageCardsShowTheVehiclesPlans() throws Exception {
        DashboardFragment dashboard = tagUsersCurrentPlan("5555000031", Trips.drive("mile-1", Trips.today(), 600, 50));
        waitForText(card(dashboard, R.string.card_id_monthly_credit), R.id.distance_driven_value, "5");
        View history = card(dashboard, R.string.card_id_mileage_history);
        waitForText(history, R.id.history_card_title, "Mileage history: Blue car");
    }

    /** Job 31: a paused dashboard's mileage card stops listening to the plans, and listens again once resumed. */
    @Test
    public void pausedMileageCardStopsListeningToThePlans() throws Exception {
        DashboardFragment dashboard = tagUsersCurrentPlan("5555000131");
        FragmentActivity dwApp = dashboard.getActivity();
        List<DataSubscriber> listening = ((DwApplication) dwApp.getApplication()).getMileagePlansManager().mDataSubscribers;
        Object creditCard = dashboard.getCardManager(R.string.card_id_monthly_credit);
        App.controller(dwApp).pause();
        assertFalse(listening.contains(creditCard));
        App.controller(dwApp).resume();
        assertTrue(listening.contains(creditCard));
    }

    /**
     * Signs in a tag user whose one vehicle, "Blue car", the dashboard loads, after these drives are uploaded, and
     * waits until the monthly-credit card shows the current plan.
     */
    private static DashboardFragment tagUsersCurrentPlan(String mobile, String... drives) throws Exception {
        StubServer.backOffice("{\"mobile\":\"" + mobile + "\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"nickname\":\"Blue car\"}]}");
        if (drives.length > 0) Trips.upload(mobile, drives);
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, TAG_USER_PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, mobile);
        View credit = card(dashboard, R.string.card_id_monthly_credit);
        App.waitFor("current plan", () -> credit.findViewById(R.id.distance_driven_value) != null);
        return dashboard;
    }

    /** Job 33: a driver whose trial has ended gets the trial-expired screen instead of the dashboard. */
    @Test
    public void expiredTrialShowsTrialExpired() throws Exception {
        trialEnds("5555000931", -DAY - 3_600_000L);
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5555000931", TrialExpiredFragment.class);
        assertTrue(App.visibleFragment(dwApp) instanceof TrialExpiredFragment);
    }

    /** Job 33, banner branch: two days before the trial ends the dashboard says so. */
    @Test
    public void endingTrialShowsDaysLeft() throws Exception {
        trialEnds("5555000930", 2 * DAY - 60_000L);
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000930");
        waitForText(dashboard.getView(), R.id.dashTrialEndingTextView, "2 days left in your trial.");
    }

    // ------------------------------------------------------------------ helpers

    /** The list row (child of a list) that holds this view. */
    private static View row(View v) {
        while (!(v.getParent() instanceof android.widget.AbsListView)
                && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the coffee brand and its $5 value. */
    private static void chooseCoffeeCard(RewardsFragment screen) throws Exception {
        App.waitFor("brands", () -> screen.mListView.getChildCount() == 2);
        screen.mListView.getChildAt(0).findViewById(R.id.image).performClick();
        App.waitFor("values", () -> withText(screen.mListView, "$5.00") != null);
        withText(screen.mListView, "$5.00").performClick();
    }

    /** The back office sets the end of the driver's trial, this long from now. */
    private static void trialEnds(String mobile, long fromNow) throws Exception {
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        StubServer.backOffice("{\"mobile\":\"" + mobile + "\",\"profile\":{\"expiration_date\":\""
                + iso.format(new java.util.Date(System.currentTimeMillis() + fromNow)) + "\"}}");
    }

    private static View card(DashboardFragment dashboard, int cardId) {
        return dashboard.getCardManager(cardId).getCardView();
    }

    /** Taps the tab with this title. */
    private static void selectTab(FragmentActivity dwApp, String title) throws Exception {
        TabLayout tabs = App.waitForFragment(dwApp, TabFragment.class).tabLayout;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // a tab shows its icon above its title
            if (tabs.getTabAt(i).getText().toString().trim().equals(title)) tabs.getTabAt(i).select();
        }
    }
}
