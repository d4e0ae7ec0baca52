package com.talvario.drivewell.jobs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.database.DbAccessLayer;
import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.LeaderboardFragment;
import com.talvario.drivewell.app.MoreFragment;
import com.talvario.drivewell.app.SummaryTripListFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.TripDetailActivity;
import com.talvario.drivewell.app.TripDetailFeedbackDialog;
import com.talvario.drivewell.app.VariableLeaderboardFragment;
import com.talvario.drivewell.app.VehiclesV1Fragment;
import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.Host;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.Maps;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.drivewell.testing.Trips;
import com.talvario.sdk.types.Leaderboard;
import com.talvario.sdk.types.ProcessedTripSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Every layout of src/main/res/layout is inflated by the code that owns it (fragment, adapter,
 * dialog, card, custom view), with the app started and the driver signed in, and that code finds each view
 * it looks up as the type it casts to (any exception fails the step). A LayoutInflater shadow notes each
 * layout inflated; the layouts that this flavour's code never reaches here are listed in NOT_REACHED with
 * the reason, those of screens that a job test opens as the driver does in JOB_TESTS, and the test checks
 * that every other layout was inflated.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = LayoutsJobTest.RecordingInflater.class)
public class LayoutsJobTest {

    static final String ME = "5551000001";

    /** The tags that DwApp.getNewFragment knows, shown by tag (TabFragment is where each step returns to). */
    static final String[] FACTORY_TAGS = {"WelcomeFragment", "TripListFragment", "LoginRequestPinFragment",
            "TipsViewPagerFragment", "ProfileFragment", "HelpFragment", "SettingsFragment", "ManualRecordFragment",
            "TagDiagnosticsFragment", "ContestInfoFragment", "FaqFragment", "InviteFriendsFragment",
            "TermsAndConditionsViewFragment", "TrialExpiredFragment", "RequestLocationPermissionFragment",
            "RequestAllLocationPermissionsFragment", "VehiclesFragment", "VehiclesV1Fragment", "AddFriendFragment",
            "EditProfileFragment", "VariableLeaderboardFragment", "MoreFragment", "DashboardFragment",
            "TrendsFragment", "StreaksFragment", "FamilyManagementFragment", "CreateFamilyNoticeFragment",
            "RewardsFragment", "LinkTagSuccessFragment", "RegistrationFragment", "AddVehicleFragment",
            "FamilyInviteNewMembersFragment", "PersonalInsightsFragment", "FamilyDecisionFragment",
            "FamilyJoinByCodeFragment", "MobileConfigErrorScreenFragment",
            "RequestActivityRecognitionPermissionFragment", "SharedPreferencesFragment", "SummaryTripListFragment",
            "AchiementsFragment", "DistractionSummaryFragment", "InviteDriversFragment", "ProvideEmailFragment",
            "ProvideMobileNumberFragment", "PermissionsLockout", "DiscountInformationFragment",
            "TagStatementFragment"};
    // LeaderboardFragment needs the argument its caller gives (see screensOpenedFromOtherScreens), and so do
    // VehicleDetailFragment and RegisterTermsFragment (their job tests open them, see JOB_TESTS);
    // FamilyMemberProfileFragment needs a loaded family (NOT_REACHED).

    /** Each dashboard card of dashboard_card_order and the screen a tap on it opens ("" = no tap target). */
    static final String[][] CARD_OPENS = {{"latest_trip", "TripDetailActivity"}, {"trends", "TrendsFragment"},
            {"rewards", "RewardsFragment"}, {"monthly_credit", ""}, {"mileage_history", ""},
            {"leaderboards", "VariableLeaderboardFragment"}, {"streaks", "StreaksFragment"},
            {"achievements", "ProfileFragment"}, {"distraction", "DistractionSummaryFragment"},
            {"personal_insights", "PersonalInsightsFragment"}, {"family_sharing", "FamilyDecisionFragment"}};

    static final Map<String, String> NOT_REACHED = new TreeMap<>();

    static {
        String noCaller = "nothing creates its owner (jobs.md section 0 / no caller)";
        for (String l : new String[]{"card_mileage_top_up", "item_mileage_topup", "dash_combo_card", "dialog_custom",
                "dialog_username", "fragment_dialog_contact", "invisible_error_tv", "splash_layout", "fragment_dark",
                "fragment_feature_not_available", "fragment_monthly_miles", "item_monthly_miles", "monthly_miles_card",
                "fragment_selectdriving_plan", "item_driving_plan", "update_driving_plan_card", "fragment_new_reward"}) {
            NOT_REACHED.put(l, noCaller);
        }
        String international = "international mobile input is off (R.bool.isInternationalMobileEnabled)";
        for (String l : new String[]{"fragment_profile_international_phone_number", "view_input_phone_number",
                "activity_country_picker", "item_country", "item_current_country", "item_search"}) {
            NOT_REACHED.put(l, international);
        }
        String registration = "a registration field/row type that this flavour's registration_page does not list";
        for (String l : new String[]{"clickable_tv", "section_footer", "field_dialog", "rtl_single_choice_item",
                "field_activation_code", "field_contract_number", "field_dob", "field_driver_license",
                "field_enrollment_code", "field_groupid", "field_id", "field_local_chapter", "field_name",
                "field_policy_number", "field_registration_token", "field_username", "field_vehicle_registration",
                "field_zip", "field_tos_acceptance"}) {
            NOT_REACHED.put(l, registration);
        }
        String tagV1 = "tag linking V1 is off (R.bool.useTagLinkingV1)";
        for (String l : new String[]{"enable_tag_scan_item", "fragment_enable_tag_v1_activate",
                "fragment_enable_tag_v1_install", "fragment_enable_tag_v1_nickname",
                "fragment_enable_tag_v1_registration", "fragment_enable_tag_v1_scan", "fragment_enable_tag_v1_start",
                "vehicle_registration_dialog"}) {
            NOT_REACHED.put(l, tagV1);
        }
        String family = "a created family's member list stays empty (family job), so no member rows or profile";
        for (String l : new String[]{"family_member_item", "family_trip_summary", "fragment_family_invitation",
                "fragment_family_profile", "fragment_family_streaks", "fragment_family_trends",
                "fragment_family_trips", "trip_summary_new"}) {
            NOT_REACHED.put(l, family);
        }
        NOT_REACHED.put("map_marker_info_window", "a marker's info window is drawn by the Maps engine (Google Play"
                + " services), which testing/Maps stands in for without drawing");
        NOT_REACHED.put("family_member_location_item", "several family members at one place on the family map; no"
                + " family here has two members with a last location");
        NOT_REACHED.put("contacts_item", "the phone's contacts to invite; the host's phone has no contacts");
        NOT_REACHED.put("dialog_welcome_in_app", "the first-drive popup; the first-drive reward popup takes its place"
                + " when the program has a first-drive reward, as this driver's has");
        String android11 = "pre-Android-11 variant (R.bool.shouldUseAndroid11 on an API 35 host)";
        NOT_REACHED.put("activity_recognition_permission_fragment", android11);
        NOT_REACHED.put("gps_all_permissions_fragment", android11);
        NOT_REACHED.put("fragment_login_request_pin", "sign-in by e-mail; this flavour signs in by SMS");
        NOT_REACHED.put("fragment_welcome_facebook", "Facebook login is off (R.bool.isFacebookLoginEnabled)");
        NOT_REACHED.put("dialog_link_email_facebook", "Facebook auto-friending is off (R.bool.isFacebookAutoFriendsEnabled)"
                + "; its LoginButton also needs the support library the Facebook SDK 4.41 was built on");
        NOT_REACHED.put("daily_summary_card", "the summary card without duration; the duration card is the default");
        NOT_REACHED.put("fragment_tab_brand", "branding is off in the program's mobile UI config");
        NOT_REACHED.put("fragment_support_page", "needs a SUPPORT_PAGE material with HTML; the contact form shows instead");
        NOT_REACHED.put("streaks_item_dash", "detailed dashboard streaks (R.bool.showDetailedStreaksOnDashboard)"
                + " use streaks_item; StreaksAdapter has no caller");
        NOT_REACHED.put("transportation_mode_layout", "the label dialog of a phone user; this driver is a tag user");
        String drivers = "inviting policy drivers is off (R.bool.isInviteDriversEnabled); the screen lists the other"
                + " drivers of the driver's group, and there are none here";
        NOT_REACHED.put("field_invite_driver", drivers);
        NOT_REACHED.put("text_view_connected_driver", drivers);
        NOT_REACHED.put("location_permission_educational_dialog",
                "sign-up onboarding after the driver declined background location");
    }

    /** Layouts of screens that a job test opens as the driver reaches them, and the test that does. */
    static final Map<String, String> JOB_TESTS = new TreeMap<>();

    static {
        JOB_TESTS.put("fragment_vehicle_detail", "VehiclesJobTest.listsEditsAndShowsPolicyVehicles");
        JOB_TESTS.put("fragment_link_tag_scan", "VehiclesJobTest.linksAnActivatedTagToAVehicle");
        JOB_TESTS.put("fragment_terms_and_conditions", "SignInJobTest.registersThroughTheTermsAndIsSignedIn");
        JOB_TESTS.put("fragment_dismissible_lockout", "LockoutJobTest.restrictionLockoutCanBeDismissedAndGoesWhenLifted");
        JOB_TESTS.put("item_lockout_step", "LockoutJobTest.restrictionLockoutCanBeDismissedAndGoesWhenLifted");
        for (String l : new String[]{"reward_value_item", "rewards_save_email_dialog", "rewards_dialog_confirm"}) {
            JOB_TESTS.put(l, "DashboardJobTest.rewardsClaimLowersTheBalance");
        }
        JOB_TESTS.put("fragment_dialog_badge", "DashboardJobTest.achievementsShowEarnedBadges");
        JOB_TESTS.put("invite_dialog", "PromptsJobTest.experiencePromptAppearsOnTheThirdReturn");
        JOB_TESTS.put("fragment_contact_us_from_feedback_popup", "PromptsJobTest.experiencePromptAppearsOnTheThirdReturn");
        JOB_TESTS.put("fragment_dialog_web_view", "ConfigJobTest.serverContentIsRefreshedAfterSignIn");
        JOB_TESTS.put("username_item", "FriendsJobTest.anUnknownUsernameIsListedWithoutAnAddButton");
        JOB_TESTS.put("tag_diagnostic_item_layout", "VehiclesJobTest.showsTheLinkedTagsDiagnostics");
    }

    static final Set<Integer> INFLATED = new HashSet<>();

    /** Notes each layout the app inflates, then inflates it as Android does. */
    @Implements(LayoutInflater.class)
    public static class RecordingInflater {
        @RealObject LayoutInflater real;

        @Implementation
        protected View inflate(int resource, ViewGroup root, boolean attachToRoot) {
            INFLATED.add(resource);
            return reflector(Inflater.class, real).inflate(resource, root, attachToRoot);
        }

        @ForType(LayoutInflater.class)
        interface Inflater {
            @Direct
            View inflate(int resource, ViewGroup root, boolean attachToRoot);
        }
    }

    private DwApp app;
    private final List<String> failures = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> viewsCreated = Collections.synchronizedSet(new HashSet<>());

    @Test
    public void everyLayoutInflatesThroughItsOwner() throws Exception {
        // a crash on a background thread fails the test too (the app's handler hands it on to this one)
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add("crash on " + thread.getName() + ": " + trace(e)));
        // the insurer's back office set the driver up with a tag and a vehicle; the program shows this driver's
        // trips with a footer of scores, times and counts, greets a first drive with a reward and has a note for
        // the dashboard; the driver's other phone recorded a trip on each of the last four days
        StubServer.start();
        StubServer.backOffice("{\"mobile\":\"1" + ME + "\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Ford\",\"model\":\"Focus\",\"registration\":\"AB12CD\"}],"
                + "\"ui_config\":{\"mobileui:trip_footer\":\"[[\\\"overall\\\"],[\\\"braking\\\",\\\"acceleration\\\"],"
                + "[\\\"idle_time\\\",\\\"nighttime_driving_time\\\",\\\"phone_handheld_call_events\\\"]]\","
                + "\"mobileui:first_drive_reward\":{\"action\":\"rewards\",\"retry_expiration\":60}},"
                + "\"dashboard_note\":\"<p>Your policy renews next month.</p>\"}");
        long day = 86_400_000L, today = Trips.today();
        Trips.upload(ME, Trips.drive("layouts-1", today - 3 * day, 600, 50),
                Trips.drive("layouts-2", today - 2 * day, 600, 50), Trips.drive("layouts-3", today - day, 600, 50),
                Trips.drive("layouts-4", today, 600, 50, 300));
        // a phone whose maker asks apps to be listed as protected: TabActivity asks, with a checkbox
        Application application = Host.start();
        ResolveInfo protect = new ResolveInfo();
        protect.activityInfo = new ActivityInfo();
        protect.activityInfo.packageName = "com.huawei.systemmanager";
        protect.activityInfo.name = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent().setClassName(protect.activityInfo.packageName, protect.activityInfo.name), protect);
        // a tag user grants Bluetooth too, and has it on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app = (DwApp) App.launch(10, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                android.Manifest.permission.ACTIVITY_RECOGNITION, android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN);
        app.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle saved) {
                viewsCreated.add(f.getClass().getSimpleName());
                if (f.getTag() != null) viewsCreated.add(f.getTag());
            }
        }, true);
        step("protected-apps prompt", () -> { }, () -> INFLATED.contains(R.layout.checkbox));
        // an auto-login link without its parameters, opened before signing in; its error leads to Welcome
        step("AutoLoginFragment", () -> app.handleLink(Uri.parse("driveright://autologin")),
                () -> viewsCreated.contains("AutoLoginFragment"));
        App.waitForDialog(app.getString(R.string.auto_authorization_failed)).findViewById(android.R.id.button1).performClick();
        App.signIn(app, ME);

        everyFactoryTag();
        tabs();
        moreMenu();
        dashboardCards();
        screensOpenedFromOtherScreens();
        trips();
        dialogs();

        assertTrue(String.join("\n", failures), failures.isEmpty());
        Set<String> missed = notInflated(app.getResources());
        missed.removeAll(NOT_REACHED.keySet());
        missed.removeAll(JOB_TESTS.keySet());
        assertEquals("layouts that their owners did not inflate", Collections.emptySet(), missed);
    }

    /** Each tag of the fragment factory, shown as TabActivity.showFragment shows it (a tab tag selects its tab). */
    private void everyFactoryTag() {
        for (String tag : FACTORY_TAGS) {
            step(tag, () -> app.showFragment(tag), () -> viewsCreated.contains(tag) || shown(tag));
        }
    }

    /** Each tab of tab_fragment_tags, tapped, shows its fragment under its title. */
    private void tabs() {
        String[] tags = app.getResources().getStringArray(R.array.tab_fragment_tags);
        String[] titles = app.getResources().getStringArray(R.array.tab_titles);
        for (int i = 0; i < tags.length; i++) {
            int index = i;
            step("tab " + tags[i], () -> selectTab(index), () -> {
                Fragment page = tabFragment().adapter.getItem(index);
                return tabFragment().viewPager.getCurrentItem() == index && page.isVisible() && page.getView() != null
                        && String.valueOf(tabFragment().tabLayout.getTabAt(index).getText()).contains(titles[index]);
            });
        }
    }

    /** Each row of the More menu (more_item_style_order, as this driver sees it) opens the screen its style names. */
    private void moreMenu() throws Exception {
        selectTab(3);
        int rows = moreList().getAdapter().getCount();
        if (rows == 0) failures.add("More menu: no rows");
        for (int i = 0; i < rows; i++) {
            int row = i;
            String tag = ((MoreFragment.MoreItem) moreList().getAdapter().getItem(i)).tag;
            step("More row " + tag, () -> {
                selectTab(3);
                moreList().getAdapter().getView(row, null, moreList()).performClick();
            }, () -> shown(tag));
        }
    }

    /** Each card of dashboard_card_order is on the dashboard, and a tap on it opens the screen it names. */
    private void dashboardCards() {
        String[] order = app.getResources().getStringArray(R.array.dashboard_card_order);
        assertEquals(CARD_OPENS.length, order.length);
        for (int i = 0; i < order.length; i++) {
            String key = order[i], opens = CARD_OPENS[i][1];
            assertEquals(CARD_OPENS[i][0], key);
            step("card " + key, () -> {
                selectTab(0);
                DashboardCardManager card = dashboard().getCardManager(key);
                if (!opens.isEmpty()) App.waitFor("a tap target on the card", () -> clickable(card.getCardView()) != null);
                View target = clickable(card.getCardView());
                if (opens.isEmpty() != (target == null)) throw new AssertionError("tap target: " + target);
                if (target != null) target.performClick();
            }, () -> {
                if (opens.isEmpty()) return true;
                if (opens.endsWith("Activity")) {
                    Intent started = shadowOf(app).getNextStartedActivity();
                    return started != null && started.getComponent().getClassName().endsWith("." + opens);
                }
                return shown(opens);
            });
        }
    }

    /** Screens that other screens open with an argument, by a tap, or for a state of the phone. */
    private void screensOpenedFromOtherScreens() throws Exception {
        step("LeaderboardFragment from the Friends row, the driver's row opened", () -> {
            selectTab(2);
            ListView list = ((VariableLeaderboardFragment) tabFragment().adapter.getItem(2)).mVariableLeaderboardListview;
            App.waitFor("the Friends row", () -> AccountScreens.withText(list, "Friends") != null);
            int friends = 0;
            while (!"Friends".equals(((Leaderboard.Category) list.getItemAtPosition(friends)).title)) friends++;
            list.performItemClick(list.getChildAt(friends - list.getFirstVisiblePosition()), friends, friends);
            ExpandableListView board = (ExpandableListView) App.view(
                    App.waitForFragment(app, LeaderboardFragment.class), R.id.leaderboard);
            int first = board.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0));
            App.waitFor("the first driver's row", () -> first - board.getFirstVisiblePosition() < board.getChildCount());
            board.performItemClick(board.getChildAt(first - board.getFirstVisiblePosition()), first, 0);
            // the opened row's details are below it: the driver scrolls to them
            App.waitFor("the row opened", () -> board.isGroupExpanded(0));
            board.setSelection(first + 1);
        }, () -> INFLATED.contains(R.layout.leaderboard_item) && INFLATED.contains(R.layout.leaderboard_child_item));
        step("a vehicle row of VehiclesV1Fragment and its edit dialog", () -> {
            ListView list = ((VehiclesV1Fragment) open("VehiclesV1Fragment")).mListView;
            App.waitFor("a V1 vehicle row", () -> list.getChildCount() > 0);
            list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), list.getItemIdAtPosition(0));
        }, () -> INFLATED.contains(R.layout.vehicle_v1_item) && App.dialog(R.id.tagLinkDialogEditText) != null);
        step("FaqItemFragment from an FAQ row", () -> {
            ListView list = open("FaqFragment").getView().findViewById(R.id.more_list);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        }, () -> viewsCreated.contains("FaqItemFragment"));
        step("ContactUsByEmailFragment from Help",
                () -> open("HelpFragment").getView().findViewById(R.id.emailUsButton).performClick(),
                () -> viewsCreated.contains("ContactUsByEmailFragment"));
        step("FamilyManagementFragment after creating a family", () -> open("FamilyDecisionFragment").getView()
                .findViewById(R.id.but_create_family).performClick(), () -> viewsCreated.contains("FamilyManagementFragment"));
        step("family card on the dashboard", () -> selectTab(0), () -> INFLATED.contains(R.layout.view_family_card_content));
    }

    /**
     * The trip detail with its configured score footer and its map (handed over as Play services would), feedback
     * on the trip's hard stop from an account without an email; the trips tab's weekly metrics, a trip's mode dialog.
     */
    private void trips() {
        android.app.Activity[] detail = new android.app.Activity[1];
        step("TripDetailActivity from the latest-trip card: its score footer, its map, feedback on the hard stop", () -> {
            selectTab(0);
            View arrow = dashboard().getCardManager(app.getString(R.string.card_id_latest_trip)).getCardView()
                    .findViewById(R.id.navigate_arrow);
            App.waitFor("the latest trip", arrow::hasOnClickListeners);
            arrow.performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // the screen's map task reads the trip's details, which the app stores from the drives API
            String driveId = ((ProcessedTripSummary) intent.getParcelableExtra(TripDetailActivity.EXTRA_TRIP)).driveId;
            App.waitFor("the trip's details", () -> {
                DriveDetailsNew[] details = new DriveDetailsNew[1];
                Thread reader = new Thread(() -> details[0] = new DbAccessLayer(app.getApplication()).getJoinedDriveForId(driveId));
                reader.start();
                reader.join();
                return details[0] != null && details[0].driveV1 != null;
            });
            Maps.ready();
            TripDetailActivity trip = (TripDetailActivity) App.open(intent);
            detail[0] = trip;
            App.waitFor("the map task", () -> trip.loadMapTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
            GoogleMap map = Maps.handTo(trip.mapFragment);
            App.waitFor("the hard stop's marker", () -> marker(trip, "Hard braking") != null);
            Maps.tapInfoWindow(map, marker(trip, "Hard braking"));
            App.waitFor("the feedback dialog",
                    () -> trip.getSupportFragmentManager().findFragmentByTag(TripDetailFeedbackDialog.TAG) != null);
            TripDetailFeedbackDialog feedback = (TripDetailFeedbackDialog) trip.getSupportFragmentManager()
                    .findFragmentByTag(TripDetailFeedbackDialog.TAG);
            feedback.mFeedbackComment.setText("A deer crossed the road.");
            feedback.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }, () -> INFLATED.contains(R.layout.fragment_map_trip2) && INFLATED.contains(R.layout.score_breakdown_detail)
                && INFLATED.contains(R.layout.score_breakdown_divider)
                && App.dialog(R.id.new_email_view) != null);
        if (detail[0] != null) detail[0].finish();
        step("weekly metrics and a trip's transport-mode dialog in the trips tab", () -> {
            selectTab(1);
            SummaryTripListFragment trips = (SummaryTripListFragment) tabFragment().adapter.getItem(1);
            trips.getView().findViewById(R.id.week_radio_button).performClick();
            App.waitFor("metrics", () -> trips.mMetricsExpandableListAdapter.getGroupCount() > 0);
            View tripRow = null;
            for (int g = 0; g < trips.mMetricsExpandableListAdapter.getGroupCount(); g++) {
                View group = trips.mMetricsExpandableListAdapter.getGroupView(g, true, null, trips.mExpandableListView);
                if (trips.mMetricsExpandableListAdapter.getGroup(g) instanceof ProcessedTripSummary) tripRow = group;
                for (int c = 0; c < trips.mMetricsExpandableListAdapter.getChildrenCount(g); c++) {
                    trips.mMetricsExpandableListAdapter.getChildView(g, c, false, null, trips.mExpandableListView);
                }
            }
            tripRow.findViewById(R.id.driveLabelImageView).performClick();
            GridView modes = App.waitForDialog(R.id.trans_mode_grid).findViewById(R.id.trans_mode_grid);
            modes.getAdapter().getView(0, null, modes);
        }, () -> INFLATED.contains(R.layout.summary_expandable_list_collapsed)
                && INFLATED.contains(R.layout.summary_expandable_list_expanded)
                && INFLATED.contains(R.layout.transportation_mode_item));
    }

    private static Marker marker(TripDetailActivity trip, String title) {
        for (Marker m : trip.mMarkerMap.values()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** Dialogs, each opened the way the app opens it. */
    private void dialogs() {
        step("AppExperienceDialog on the third return to the app, a happy rating, RatingInviteDialog", () -> {
            for (int visit = 0; visit < 3 && prompt() == null; visit++) {
                App.controller(app).pause().stop();
                App.idle();
                App.controller(app).restart().resume();
                idle();
            }
            App.waitFor("the experience prompt", () -> prompt() != null);
            boolean happyLeft = app.getResources().getBoolean(R.bool.happy_face_left);
            prompt().getDialog().findViewById(happyLeft ? R.id.ratingOptionOne : R.id.ratingOptionThree).performClick();
        }, () -> App.dialog(R.id.rate_now) != null);
        step("first-drive reward popup", () -> selectTab(0), () -> INFLATED.contains(R.layout.dialog_first_drive_reward));
        step("dashboard note", () -> selectTab(0), () -> INFLATED.contains(R.layout.message_layout));
    }

    /** The experience prompt, while it shows. */
    private androidx.fragment.app.DialogFragment prompt() {
        androidx.fragment.app.DialogFragment d = (androidx.fragment.app.DialogFragment)
                app.getSupportFragmentManager().findFragmentByTag("AppExperienceDialog");
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }

    interface Action {
        void run() throws Exception;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Does one thing, waits until the check holds, notes a failure, and returns to the tabs. */
    private void step(String name, Action action, Check check) {
        viewsCreated.clear();
        try {
            action.run();
            boolean ok = false;
            for (long until = System.currentTimeMillis() + 30_000; !ok && System.currentTimeMillis() < until; ) {
                App.idle();
                ok = check.holds();
            }
            if (!ok) failures.add(name + ": not shown; views created: " + viewsCreated);
        } catch (Throwable t) {
            failures.add(name + ": " + trace(t));
        }
        try {
            if (app.getModel().isAuthenticated()) app.showFragment("TabFragment");
            idle();
        } catch (Throwable t) {
            failures.add(name + " (back to the tabs): " + trace(t));
        }
    }

    private Fragment open(String tag) throws Exception {
        app.showFragment(tag);
        idle();
        return shownFragment(tag);
    }

    private void selectTab(int index) throws Exception {
        tabFragment().tabLayout.getTabAt(index).view.performClick();
        idle();
    }

    private static void idle() throws Exception {
        for (int i = 0; i < 5; i++) App.idle();
    }

    private boolean shown(String tag) {
        if (tag.endsWith("Activity")) {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && started.getComponent() != null
                    && started.getComponent().getClassName().endsWith("." + tag);
        }
        int tab = Arrays.asList(app.getResources().getStringArray(R.array.tab_fragment_tags)).indexOf(tag);
        if (tab >= 0) return tabFragment().viewPager.getCurrentItem() == tab;
        Fragment f = app.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.getView() != null;
    }

    private Fragment shownFragment(String tag) {
        Fragment f = app.getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null || f.getView() == null) throw new AssertionError(tag + " not shown");
        return f;
    }

    private TabFragment tabFragment() {
        return (TabFragment) app.getSupportFragmentManager().findFragmentByTag("TabFragment");
    }

    private DashboardFragment dashboard() {
        return (DashboardFragment) tabFragment().adapter.getItem(0);
    }

    private ListView moreList() {
        return ((MoreFragment) tabFragment().adapter.getItem(3)).getView().findViewById(R.id.more_list);
    }

    /** The first visible view of the tree, in order, that has a click listener. */
    private static View clickable(View v) {
        return App.first(v, View::hasOnClickListeners);
    }

    private static String trace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The layouts of src/main/res/layout that nothing inflated, directly or through an include. */
    static Set<String> notInflated(Resources res) throws Exception {
        Set<Integer> seen = new HashSet<>(INFLATED);
        ArrayDeque<Integer> todo = new ArrayDeque<>(seen);
        while (!todo.isEmpty()) {
            XmlResourceParser p = res.getLayout(todo.pop());
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && "include".equals(p.getName())) {
                    int included = p.getAttributeResourceValue(null, "layout", 0);
                    if (seen.add(included)) todo.push(included);
                }
            }
        }
        Set<String> missing = new TreeSet<>();
        for (File f : new File("src/main/res/layout").listFiles()) {
            String name = f.getName().replace(".xml", "");
            if (!seen.contains(res.getIdentifier(name, "layout", "com.talvario.enterprise.driveright"))) missing.add(name);
        }
        return missing;
    }
}
