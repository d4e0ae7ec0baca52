/*
 * Hosts the app's main tabbed screen and routes navigation by string tag. getNewFragment builds
 * fragments for the superclass, while showFragment sends some tags to dialogs or activities
 * instead. Lifecycle methods register a bus subscriber between onStart and onStop and refresh
 * authentication state. They also pull trips, trends, discounts and server time, and check
 * permission lockouts and impact detection on resume. The nested Subscriber reacts to bus events
 * for login, registration, auth state changes, trips, vehicles, profiles and new versions; on
 * deregistration it wipes local data and preferences and, once the company config is fetched,
 * shows the welcome screen. Shared state such as the current fragment, profile, driver lists and
 * permission request balances is read across these paths, and background work is tracked in one
 * CompositeDisposable that onDestroy clears.
 */
package com.talvario.drivewell.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.room.RoomDatabase;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.DrivesApiHandler;
import com.talvario.drivewell.api.InviteDriversApiHelper;
import com.talvario.drivewell.api.database.TripsDb;
import com.talvario.drivewell.api.impact.ImpactManager;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ConfigType;
import com.talvario.drivewell.app.impact.ImpactActivity;
import com.talvario.drivewell.app.impact.ImpactReceiver;
import com.talvario.drivewell.managers.AppExperienceManager;
import com.talvario.drivewell.managers.DataCacheManager;
import com.talvario.drivewell.managers.DiscountManager;
import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.types.MilesKmPreference;
import com.talvario.drivewell.types.PermissionGranted;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;
import com.talvario.drivewell.util.AppAnalyticsLogger;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.DataCache;
import com.talvario.drivewell.util.NetworkingUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.drivewell.widgets.ProfileCard;
import com.talvario.drivewell.widgets.SocialFeatures;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.ComparableVersion;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.ScoreHistory;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.TagUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import com.google.android.gms.maps.MapsInitializer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.LruCache;

import io.reactivex.functions.Consumer;
import io.reactivex.Observer;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This activity is basically the main tabhost and holds everything together.
 */
public class DwApp extends TabActivity {

    public static final String TAG = "DwApp";

    /**
     * Set by onScoreHistoryResponse from the trends requests made on start and after
     * authentication; true once any score history entry holds data points, and left untouched when
     * a response has no entries at all.
     */
    public boolean isTrendsDatapresent;
    public static final String PREF_PROMO_CLICKED = "PREF_PROMO_CLICKED";

    public static final String SUPPRESS_ENABLE_TAG_PROMPT = "ENABLE_TAG_SKIPPED";
    public static final String FB_CONNECT = "FBCONNECT";

    public static final String PREF_IS_USER_FIRST_SESSION = "PREF_IS_USER_FIRST_SESSION";

    /**
     * Static flag shared by all instances; onPause resets it to false, so a skip lasts at most
     * until the activity leaves the foreground.
     */
    public static boolean SKIP_ENABLE_TAG_PROMPT;

    /**
     * Seconds after the profile's registration date during which an auth state change counts as
     * the first login; onCreate replaces the 30 default with the initial_login_delay_seconds
     * resource.
     */
    public static long INITIAL_LOGIN_TIMEOUT_SEC = 30L;

    /**
     * Highest rating category's max value
     */
    public static float RATING_HIGH = 5;

    /**
     * Medium rating category's max value; Anything between RATING_LOW and
     * this value will be considered rating_medium
     */
    public static float RATING_MEDIUM = 2;

    /**
     * Lowest rating category's max value; Anything between 0 and this value
     * will be considered rating_low
     */
    public static float RATING_LOW = 1;

    /**
     * Maps deep link keys to fragment tags and recognises target-view keys for handleLink.
     */
    public DeepLinkHandler mDeepLinkHandler;
    /**
     * Registered on the bus in onStart and unregistered in onStop, so events posted while the
     * activity is stopped never reach its handlers.
     */
    public Subscriber mSubscriber;
    /**
     * Holds the fragment most recently produced by getNewFragment; used for back handling, the
     * dashboard check and profile card refreshes. It is written through setCurrentFragment under
     * currentFragmentLock.
     */
    public DwFragment mCurrentFragment;
    public final Object currentFragmentLock = new Object();

    public TripAdapter mTripAdapter;

    /**
     * Null means no successful vehicles response has arrived yet; an empty list means the server
     * reported no vehicles. It is reset to null on deregistration.
     */
    @Nullable
    public List<Vehicle> mCachedVehicles;

    /**
     * Memory cache handed to the Picasso singleton; it is only assigned when this instance
     * installed the singleton, otherwise it stays null and onTrimMemory skips clearing it.
     */
    public LruCache mPicassoCache;
    public SocialFeatures mSocialFeatures;
    /**
     * Deep link taken from the launching intent in onCreate; onResume hands it to handleLink once
     * and then nulls it, so a later resume does not replay it.
     */
    public Uri mData;
    /**
     * Local copy of the authentication state, re-read from the model in onStart, set true in
     * handleSuccessAuthentication and false on deregistration; most checks in this class read this
     * field rather than the model.
     */
    public boolean mIsAuthenticated = false;
    /**
     * Notification id for the new-version notification; posting again with the same id replaces
     * the earlier notification instead of stacking another.
     */
    public int UPDATE_NOTIFICATION = 5604;

    public DwWebViewClient mWebViewClient;

    /**
     * Tags that showFragment shows as dialog fragments rather than regular fragments; each tag
     * here needs a matching branch in showFragment, or an IllegalStateException is thrown.
     */
    public HashSet<String> mDialogFragmentTags = new HashSet<String>() {{
        add("InvitationsDialogFragment");
    }};

    /**
     * Tags that showFragment opens as separate activities; as with the dialog set, each entry
     * needs a case in showFragment's switch.
     */
    public HashSet<String> mActivityTags = new HashSet<String>() {{
        add("TrackMyVehiclesActivity");
    }};
    /**
     * True when the latest auth state change happened within INITIAL_LOGIN_TIMEOUT_SEC of
     * registration, and set true again on deregistration; it gates the welcome dialog, lockout
     * timing and the activity onboarding screen.
     */
    public boolean mFirstAuthentication = false;
    public boolean mWelcomeDialogEnabled = false;
    public boolean mFirstDriveDialogEnabled = false;
    /**
     * Set together with mFirstAuthentication on each auth change but cleared separately by
     * cleanFirstAuthenticationToggle; while it is true, shouldShowLockout returns false.
     */
    @VisibleForTesting
    public boolean mFirstAuthenticationToggle = false;

    public static final String APP_OPEN_COUNT = "APP_OPEN_COUNT";
    public static final String PREF_SHOW_RESTRICTION_LOCKOUT = "PREF_SHOW_RESTRICTION_LOCKOUT";

    public static final String APP_OPENED_DATE_WITH_COUNT = "APP_OPENED_DATE_WITH_COUNT";
    public static final String USER_ENTERED_LOCATION = "USER_ENTERED_LOCATION";
    public static final String USER_ELIGIBLE_FOR_COMPETITION = "USER_ELIGIBLE_FOR_COMPETITION";
    public static final String USER_TICKETS_SHOWN_LAST = "USER_TICKETS_SHOWN_LAST";
    public static final String TRIP_METRICS_POPUP = "TRIP_METRICS_POPUP_FLOAT";
    /**
     * These balances are a count of how many more times the app should request permissions for user activity and location.
     */
    public int mLocationPermissionRequestBalance = 1;
    public int mActivityPermissionRequestBalance = 1;
    /**
     * Collects the subscriptions started in this class; onDestroy calls clear, which disposes the
     * current members but leaves the container usable, so later isDisposed checks still return
     * false.
     */
    public io.reactivex.disposables.CompositeDisposable mAppCompositeDisposable = new io.reactivex.disposables.CompositeDisposable();
    public static final String EXTRA_BACKGROUND_RESTRICTION = "EXTRA_BACKGROUND_RESTRICTION";
    /**
     * Deltas for the permission request balance updaters; adding INCREMENT to the default 1 allows
     * two more requests, while DECREMENT from 1 gives 0 and stops them.
     */
    public static final int INCREMENT = 1;
    public static final int DECREMENT = -1;
    public static final int CLEAR = -2;


    public static final String PREF_NEW_USER_ONBOARDING_COMPLETE = "NEW_USER_ONBOARDING_COMPLETE";
    public static final String SERVER_TIMESTAMP = "SERVER_TIMESTAMP";
    public static final String PREF_FIRST_DRIVE_MILLIS = "PREF_FIRST_DRIVE_MILLIS";

    /**
     * Guards loadPolicyMembers against overlapping fetches; it is set before subscribing and reset
     * in doFinally after success, error or disposal.
     */
    public boolean fetchingDrivers = false;
    /**
     * Filled by loadPolicyMembers and handed out directly by the getters; both lists being empty
     * is what makes loadPolicyMembers fetch.
     */
    public final List<GroupUserProfile> nonConnectedDrivers = new ArrayList<>();
    public final List<GroupUserProfile> connectedDrivers = new ArrayList<>();

    /**
     * Same in-flight guard as fetchingDrivers, used by fetchDiscountData.
     */
    public boolean fetchingDiscount = false;

    public static final String PREF_SHOULD_SHOW_WELCOME_DIALOG = "PREF_SHOULD_SHOW_WELCOME_DIALOG";
    public static final String PREF_SHOULD_SHOW_FIRST_DRIVE_DIALOG = "PREF_SHOULD_SHOW_FIRST_DRIVE_DIALOG";
    public static final String PREF_SHOULD_SHOW_FIRST_DRIVE_REWARD_DIALOG = "PREF_SHOULD_SHOW_FIRST_DRIVE_REWARD_DIALOG";
    public static final String PREF_SHOULD_SHOW_FIRST_REWARD_TO_REDEEM_DIALOG = "PREF_SHOULD_SHOW_FIRST_REWARD_TO_REDEEM_DIALOG";
    public static final String PREF_USER_SET_EMAIL = "PREF_USER_SET_EMAIL";

    /**
     * @return the Application reference as an DwApp
     */
    public DwApp getActivity() {
        // Returns this activity itself, which the inner Subscriber uses where an activity or
        // context is needed.
        return this;
    }

    /**
     * Hook with an empty body; Subscriber calls it after a successful PIN auth or registration
     * response, right after mProfile is updated.
     */
    public void onRegisterOrLoginSuccess() {
    }

    /**
     * Clears the cached policy members and loads them again.
     */
    public void refreshPolicyMembers() {
        // Both lists must be empty before loadPolicyMembers will fetch, so clearing them forces a
        // new request; if a fetch is already running, the call stops at the in-flight guard and
        // that running fetch fills the lists.
        connectedDrivers.clear();
        nonConnectedDrivers.clear();
        loadPolicyMembers(false);
    }

    // Retrieves the members of this user's policy if it hasn't already been done
    // Saves the list to an instance variable for display by InviteDriversFragment
    @MainThread
    public synchronized void loadPolicyMembers(boolean showNext) {
        // While a fetch is running, a second call is dropped, including its showNext navigation.
        if (fetchingDrivers) {
            return;
        }

        // Non-empty cached lists count as loaded, so there is no fetch and showNext goes to
        // TabFragment instead of InviteDriversFragment. A fetch that returned no users leaves both
        // lists empty, so the next call fetches again.
        if (!(connectedDrivers.isEmpty() && nonConnectedDrivers.isEmpty())) {
            if (showNext) {
                showFragment("TabFragment");
            }
            return;
        }

        fetchingDrivers = true;
        InviteDriversApiHelper helper = InviteDriversApiHelper.getInstance();
        // The profile lookup runs on the io scheduler and results come back on the main thread, so
        // the driver lists are only changed there.
        io.reactivex.disposables.Disposable disposable = Single.fromCallable(() ->
                helper.getUserProfiles(mProfile, this)
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> fetchingDrivers = false)
                .subscribe(userProfiles -> {
                    // Each returned user goes into exactly one list based on alreadyConnected; for
                    // example, three users with one connected give list sizes 1 and 2.
                    for (GroupUserProfile user : userProfiles) {
                        if (user.alreadyConnected()) {
                            connectedDrivers.add(user);
                        } else {
                            nonConnectedDrivers.add(user);
                        }
                    }
                    // The static flag on MoreFragment becomes true only when the policy returned
                    // no users at all.
                    MoreFragment.mNoOtherDriverInPolicy = (connectedDrivers.isEmpty() && nonConnectedDrivers.isEmpty());
                    if (showNext) {
                        showFragment("InviteDriversFragment");
                    }
                }, throwable -> {
                    // On failure the lists stay empty, and with showNext the user is sent to
                    // TabFragment rather than left on the current screen.
                    if (showNext) {
                        showFragment("TabFragment");
                    }
                });
        mAppCompositeDisposable.add(disposable);
    }

    public List<GroupUserProfile> getConnectedDrivers() {
        return connectedDrivers;
    }

    public List<GroupUserProfile> getNonConnectedDrivers() {
        return nonConnectedDrivers;
    }

    public boolean isActivityPermViewedDuringOnboarding() {
        // Defaults to false until setActivityPermViewedDuringOnboarding stores true in AppPrefs.
        return AppPrefs.get(this).getBoolean(PREF_NEW_USER_ONBOARDING_COMPLETE, false);
    }

    public void setActivityPermViewedDuringOnboarding() {
        AppPrefs.get().edit().putBoolean(PREF_NEW_USER_ONBOARDING_COMPLETE, true).apply();
    }

    // if false, users do background activity and location perm first, then go through fine-grained location perm flow
    // Used to determine whether to show 4 way RequestAllLocationPermissionsFragment version or RequestLocationPermissionFragment varaint
    public boolean activityOnboardingNotComplete() {
        // True only for an authenticated user on the API 30 path who is not in a first
        // authentication, lacks activity recognition permission and has not yet been shown that
        // screen during onboarding.
        return Utils.useAndroid11TargetingAPI30(this)
                && mIsAuthenticated
                && !mFirstAuthentication
                && !PermissionUtils.hasUserActivityPermissions(this)
                && !isActivityPermViewedDuringOnboarding();
    }

    public void showActivityPermissionFragment() {
        Bundle bundle = new Bundle();
        // The IS_REGISTRATION argument is always true for this onboarding entry point.
        bundle.putBoolean("IS_REGISTRATION", true);
        showFragment("RequestActivityRecognitionPermissionFragment", bundle);
    }

    public boolean shouldRequestLocationPermissions() {
        // A positive balance allows another request. It starts at 1, rises on a first login that
        // lacks the permission, and is reset to 1 on deregistration; the activity balance below
        // follows the same rules.
        return mLocationPermissionRequestBalance > 0;
    }

    public boolean shouldRequestUserActivityPermissions() {
        return mActivityPermissionRequestBalance > 0;
    }

    // Defaults to letting user access app without showing lockout, even if permissions not granted
    public boolean shouldShowLockout() {
        // Only show the lockout for new users once they have viewed the activity permission during onboarding
        return Utils.useAndroid11(this) &&
                isAuthenticated() &&
                !getFirstAuthenticationToggle() &&
                (!mFirstAuthentication || isActivityPermViewedDuringOnboarding()) &&
                (!PermissionUtils.hasFullLocationPermissions(this) || !PermissionUtils.hasUserActivityPermissions(this) || shouldShowBluetoothLockout());
    }

    public void handlePermissionLockout() {
        // Shown under the tag "PermissionsLockout", which hides the profile card and which
        // onBackPressed refuses to pop.
        showFragment("PermissionsLockout", PermissionLockoutFragment.newInstance());
    }

    public void handleDismissibleLockout(int lockoutType) {
        // The lockout type is passed straight through to the fragment's factory.
        showFragment("DismissibleLockoutFragment", DismissibleLockoutFragment.newInstance(lockoutType));
    }

    public boolean isDashboardOnScreen() {
        // Reads mCurrentFragment, so it reflects the last fragment created through getNewFragment.
        return mCurrentFragment instanceof TabFragment;
    }

    public boolean shouldShowBluetoothLockout() {
        // The Bluetooth lockout applies only when the active drive detector is TAG and the device
        // cannot scan; a missing model or configuration counts as no lockout.
        return getModel() != null &&
                getModel().getConfiguration() != null &&
                getModel().getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG &&
                !TagUtils.canBtScan(this);
    }

    private boolean shouldNotifyOnResults() {
        boolean defaultValue = getResources().getBoolean(R.bool.notifyOnNewResultsDefault);
        // The remote config value wins when present; when ConfigUtils returns null the resource
        // default is used, so a config value of false overrides a resource default of true.
        Boolean configEnabled = ConfigUtils.isConfigEnabled(this, getResources().getString(R.string.mobile_config_key_trip_results_notification), R.bool.notifyOnNewResultsDefault);
        return configEnabled != null ? configEnabled : defaultValue;
    }

    public boolean shouldShowWelcomeDialog() {
        // The preference defaults to true, so the dialog stays due until setWelcomeDialogShown
        // writes false. It also requires the dashboard to be current, the feature resource to be
        // on and a first authentication.
        return isDashboardOnScreen() && mWelcomeDialogEnabled && mFirstAuthentication && Sp.get(this).getBoolean(PREF_SHOULD_SHOW_WELCOME_DIALOG, true);
    }

    public void setWelcomeDialogShown() {
        Sp.get(this).edit().putBoolean(PREF_SHOULD_SHOW_WELCOME_DIALOG, false).apply();
    }

    public void setFirstDriveDialogShown() {
        Sp.get(this).edit().putBoolean(PREF_SHOULD_SHOW_FIRST_DRIVE_DIALOG, false).apply();
    }

    public void setFirstDriveRewardDialogShown() {
        Sp.get(this).edit().putBoolean(PREF_SHOULD_SHOW_FIRST_DRIVE_REWARD_DIALOG, false).apply();
    }

    public void setFirstRewardToRedeemDialogShown() {
        Sp.get(this).edit().putBoolean(PREF_SHOULD_SHOW_FIRST_REWARD_TO_REDEEM_DIALOG, false).apply();
    }

    public boolean shouldShowFirstDriveDialog() {
        // PREF_IS_USER_FIRST_SESSION is rewritten on every auth state change, so this follows the
        // most recent login; unlike the per-dialog flag, the session flag defaults to false.
        return mFirstDriveDialogEnabled && Sp.get(this).getBoolean(PREF_IS_USER_FIRST_SESSION, false) && Sp.get(this).getBoolean(PREF_SHOULD_SHOW_FIRST_DRIVE_DIALOG, true);
    }

    public boolean shouldShowProfileCard(String tag) {
        // The listed tags are onboarding, login, permission and lockout screens, which get no
        // profile card; getProfileCardScrollFlags returns 0 for them. Any unlisted tag, including
        // an unknown one, shows the card.
        switch (tag) {
            case "FamilyInviteNewMembersFragment":
            case "FamilyJoinByCodeFragment":
            case "WelcomeFragment":
            case "LoginRequestPinFragment":
            case "LoginAuthPinFragment":
            case "RegistrationFragment":
            case "LinkTagScanFragment":
            case "LinkTagSuccessFragment":
            case "TipsViewPagerFragment":
            case "RequestLocationPermissionFragment":
            case "RequestAllLocationPermissionsFragment":
            case "PermissionsLockout":
            case "ProvideEmailFragment":
            case "ProvideMobileNumberFragment":
            case "InviteDriversFragment":
            case "RequestActivityRecognitionPermissionFragment":
            case "DismissibleLockoutFragment":
            case "TrialExpiredFragment":
                return false;
            default:
                return true;
        }
    }

    //Setting flags will affect the order in which the view is affected when being scrolled.
    //Having the profile_card_view as the first view in the AppBarLayout object will cause
    //the profile card to scroll off screen unless follow scroll is enabled. Follow scroll will
    //not allow for expand/contract behavior of the collapsible AppBarLayout.
    //No flags set: no scrolling effects; scroll off screen
    //scroll | enterAlwaysCollapsed: expand/contract with follow scroll (follows as affected behavior but has own vertical displacement); scroll off screen
    //enterAlwaysCollapsed: expand/contract without follow scroll; stay on screen when expanded
    //enterAlwaysCollapsed | scroll: expand/contract without follow scroll with space; stay, contract, expand on screen
    //enterAlwaysCollapsed | exitUntilCollapsed: expand/contract without follow scroll with space; stay, contract, expand on screen
    public int getProfileCardScrollFlags(String tag) {
        // Hidden tags return 0, meaning no scroll flags, before the switch runs.
        if (!shouldShowProfileCard(tag)) {
            return 0;
        }

        // -1 marks the absence of a special case; the switch overwrites it only for the six listed
        // tags.
        int scrollFlags = -1;

        switch (tag) {
            case "VehicleDetailFragment":
                scrollFlags = 1;
                break;
            case "FamilyMapTripFragment":
                scrollFlags = 2;
                break;
            case "EditProfileFragment":
                scrollFlags = 3;
                break;
            case "RegisterTermsFragment":
                scrollFlags = 4;
                break;
            case "HelpFragment":
                scrollFlags = 5;
                break;
            case "VehiclesFragment":
                scrollFlags = 0;
                break;
            default:
                break;
        }

        // All six special tags map into 0..5, so each of them returns 4. For example,
        // "HelpFragment" sets 5 and returns 4, while "DashboardFragment" keeps -1 and falls
        // through to return 1.
        if (scrollFlags == 0 ||
                scrollFlags == 1 ||
                scrollFlags == 2 ||
                scrollFlags == 3 ||
                scrollFlags == 4 ||
                scrollFlags == 5) {
            return 4; //Enter always collapsed with space
        }

        return 1;
    }

    public void showProfileCard(String tag) {
        // A null tag leaves the card, its container and the tabs unchanged.
        if (tag == null) {
            return;
        }

        ProfileCard profileCardView = findViewById(R.id.profile_card_view);
        AppBarLayout profileCardContainer = findViewById(R.id.profile_card_container);
        FrameLayout bodyContainer = findViewById(R.id.container);
        // The cast assumes the body container's parent is a CoordinatorLayout; the behavior set on
        // these params decides whether the body is laid out under the app bar.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bodyContainer.getLayoutParams();
        boolean shouldShow = shouldShowProfileCard(tag);
        if (profileCardView != null) {
            AppBarLayout.LayoutParams cardLayoutParams = (AppBarLayout.LayoutParams) profileCardView.getLayoutParams();
            int scrollFlags = getProfileCardScrollFlags(tag);
            // Flags are applied even when the card is hidden, in which case they are 0.
            cardLayoutParams.setScrollFlags(scrollFlags);
            profileCardView.setLayoutParams(cardLayoutParams);

            if (shouldShow) {
                profileCardView.showBackground(this, mProfile);
            } else {
                profileCardView.hideBackground(this);
            }
        }
        if (profileCardContainer != null) {
            if (shouldShow) {
                profileCardContainer.setExpanded(true);
                profileCardContainer.setVisibility(View.VISIBLE);
                // ScrollingViewBehavior places the body below the visible AppBarLayout and links
                // its scrolling to it; removing the behavior in the hidden branch lets the body
                // take the space the gone container leaves.
                layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            } else {
                layoutParams.setBehavior(null);
                profileCardContainer.setExpanded(false);
                profileCardContainer.setVisibility(View.GONE);
            }
        }
        TabLayout tabLayout = findViewById(R.id.tabs);
        if (tabLayout != null) {
            // Tabs show for the TabFragment host itself and for any tag in the tab_fragment_tags
            // resource array; every other screen hides them.
            tabLayout.setVisibility((tag.equals("TabFragment") || isTabFragment(tag)) ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isTabFragment(String tag) {
        // The set is rebuilt from resources on every call; matching is exact and case-sensitive.
        HashSet<String> tabTags = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.tab_fragment_tags)));
        return tabTags.contains(tag);
    }

    public ProfileCard getProfileCard() {
        return findViewById(R.id.profile_card_view);
    }

    public String getPkgName() {
        return getPackageName();
    }

    public void loginWithFacebook() {
        // Delegates to SocialFeatures, which is created in onCreate and must exist before this is
        // called.
        mSocialFeatures.loginWithFacebook();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to SocialFeatures after the default handling so its login flow can
        // complete.
        mSocialFeatures.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isFacebookEnabled() {
        return getResources().getBoolean(R.bool.isFacebookEnabled);
    }

    public boolean isFacebookInviteFriendsEnabled() {
        return getResources().getBoolean(R.bool.isFacebookInviteFriendsEnabled);
    }

    public boolean facebookIsLoggedIn() {
        // The resource switch is checked first, so SocialFeatures is not queried when the feature
        // is off.
        return isFacebookEnabled() && mSocialFeatures.isFacebookLoggedIn();
    }

    public SocialFeatures getSocialFeatures() {
        return mSocialFeatures;
    }

    public boolean isFirstAuthentication() {
        return mFirstAuthentication;
    }

    public void cleanFirstAuthenticationToggle() {
        // Only the toggle is cleared; mFirstAuthentication keeps its value, so shouldShowLockout
        // can return true while other first-authentication checks still see a first login.
        mFirstAuthenticationToggle = false;
    }

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        // The rating thresholds are static and are overwritten from integer resources on every
        // onCreate, so the 5, 2 and 1 initializers only apply before any instance is created.
        RATING_HIGH = getResources().getInteger(R.integer.star_rating_high_max_value);
        RATING_LOW = getResources().getInteger(R.integer.star_rating_low_max_value);
        RATING_MEDIUM = getResources().getInteger(R.integer.star_rating_medium_max_value);

        //Load multi-dex dependent tasks on background thread
        new OnCreateRunnable().start();


        // SocialFeatures and mSubscriber must exist before onStart, which calls into the first and
        // registers the second on the bus.
        mSocialFeatures = new SocialFeatures(this);
        mSocialFeatures.onCreate();
        setupPicasso();
        mDeepLinkHandler = new DeepLinkHandler(this);
        mSubscriber = new Subscriber();
        createTripAdapter();
        // Only the intent that created the activity is captured here; onNewIntent does not update
        // mData.
        mData = getIntent().getData();
        setAppFont(getString(R.string.default_font));
        mActivityTags.add("TrackMyVehiclesActivity");
        mDialogFragmentTags.add("InvitationsDialogFragment");
        // Resource values replace the static login timeout and the two dialog switches read by
        // shouldShowWelcomeDialog and shouldShowFirstDriveDialog.
        INITIAL_LOGIN_TIMEOUT_SEC = getResources().getInteger(R.integer.initial_login_delay_seconds);
        mWelcomeDialogEnabled = getResources().getBoolean(R.bool.enableShowWelcomeDialog);
        mFirstDriveDialogEnabled = getResources().getBoolean(R.bool.enableShowFirstDriveDialog);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying EXTRA_BACKGROUND_RESTRICTION re-arms the preference that
        // shouldShowRestrictionLockout reads.
        if (intent.hasExtra(EXTRA_BACKGROUND_RESTRICTION)) {
            // In case the activity was already created before:
            Sp.get(this).edit().putBoolean(PREF_SHOW_RESTRICTION_LOCKOUT, true).apply();
        }
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();
        // This registration pairs with the unregistration in onStop, so the subscriber's handlers
        // only run while the activity is started.
        BusProvider.getInstance().register(mSubscriber);
        // The authentication state is re-read from the model on every start, overwriting whatever
        // the field held before.
        mIsAuthenticated = getModel().isAuthenticated();
        CLog.v(TAG, "isAuthenticated=" + mIsAuthenticated);
        if (mIsAuthenticated) {
            addUserIdToTracking();

            // The trends response only feeds isTrendsDatapresent; failures are logged and leave
            // the flag as it was.
            PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, new Observer<GetScoreHistoryResponse>() {
                @Override
                public void onSubscribe(io.reactivex.disposables.Disposable d) {
                }

                @Override
                public void onNext(GetScoreHistoryResponse response) {
                    onScoreHistoryResponse(response);
                }

                @Override
                public void onError(Throwable e) {
                    CLog.e(TAG, "Failed to retrieve user score history " + e.getMessage(), null);
                }

                @Override
                public void onComplete() {
                }
            });
        }

        mSocialFeatures.onStart();

        // The profile load is requested whether or not the user is authenticated.
        mModel.getAccountManager().loadProfile();

        if (mModel.isAuthenticated()) {
            // Driving tips and discount data are pulled only for authenticated users; the discount
            // fetch uses whatever profile mProfile holds at this point.
            mModel.getScoreManager().pullDrivingTips(Delay.OK, null);
            fetchDiscountData(mProfile);
        }
        // The cache manager is fetched from its factory on each start.
        mCacheManager = DataCacheManager.getDataCacheManagerInstance(getApplicationContext());
        requestSummaryData();
    }

    private void requestSummaryData() {
        // A summary request needs either summaries or distraction content enabled; the handler is
        // initialised first, and the request itself also needs a profile for its shortUserId.
        if (enabledSummaries() || ConfigUtils.isDistractionContentEnabled(this)) {
            ((DwApplication) getApplication()).initSummaryNetworkHandler();
            if (mProfile != null) {
                ((DwApplication) getApplication()).getSummaryNetworkHandler().requestSummaries(mProfile.shortUserId);
            }
        }
    }

    //If there there is trend data silently load it for later user
    @NonNull
    private Observer<GetScoreHistoryResponse> getTrendsResponseHandler() {
        // Handles responses the same way as the inline observer in onStart; it is used for the
        // trends request made on the AUTHENTICATED event.
        return new Observer<GetScoreHistoryResponse>() {
            @Override
            public void onSubscribe(@NonNull io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(@NonNull GetScoreHistoryResponse response) {
                onScoreHistoryResponse(response);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                CLog.e(TAG, "Failed to retrieve user score history " + e.getMessage(), null);
            }

            @Override
            public void onComplete() {
            }
        };
    }

    final void onScoreHistoryResponse(GetScoreHistoryResponse response) {
        // The loop stops at the first entry with data. For example, entries [empty, 3 points] set
        // false and then true, while all-empty entries end false; an empty scores list leaves the
        // flag unchanged.
        for (ScoreHistory scoreHistory : response.scores) {
            if (scoreHistory.data != null && scoreHistory.data.size() > 0) {
                isTrendsDatapresent = true;
                break;
            } else {
                isTrendsDatapresent = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SKIP_ENABLE_TAG_PROMPT = false;
        // Stops listening for impacts while paused; onResume subscribes again through
        // setupImpactDetection.
        if (impactDisposable != null) {
            impactDisposable.dispose();
        }
        // Each pause re-arms the restriction lockout preference, so shouldShowRestrictionLockout
        // can fire again when the user returns.
        Sp.get(this).edit().putBoolean(PREF_SHOW_RESTRICTION_LOCKOUT, true).apply();
    }

    @CallSuper
    @Override
    public void onStop() {
        super.onStop();
        mSocialFeatures.onStop();
        CLog.v(TAG, "onStop");
        BusProvider.getInstance().unregister(mSubscriber);
        // The open count goes up once per stop, so a stored 3 becomes 4; the pre-increment makes
        // sure the new value is the one written.
        int prevCounter = AppPrefs.get().getInt(APP_OPEN_COUNT, 0);
        AppPrefs.get().edit().putInt(APP_OPEN_COUNT, ++prevCounter).apply();
        new AppExperienceManager(getActivity()).updateAppUsageStatistics();
        // Server time is refreshed in the background on every stop; the subscription is tracked so
        // onDestroy can cancel it.
        fetchServerTime();
    }

    @Override
    public void onDestroy() {
        // Clearing disposes in-flight work such as the policy member, discount, server time and
        // database wipe subscriptions before the activity is torn down.
        mAppCompositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request is recorded as asked before the results are examined, whether it was granted
        // or denied.
        setRequestPermission(requestCode);
        CLog.v(TAG, "onRequestPermissionsResult length=" + grantResults.length);
        PermissionGranted granted = null;
        // Only the first grant result is examined, so a request for several permissions counts as
        // granted when its first entry is.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted. Continue the action or workflow
            // in your app.
            if (requestCode == 200) {
                // Request code 200, which setRequestPermission records as fine location, is
                // broadcast locally so in-process receivers can react to the change.
                Intent i = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_GPS_PERMISSION_GRANTED");

                granted = PermissionGranted.FINE_LOCATION;
                FirebaseAnalytics frmGoogleAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle bundle = null;
                frmGoogleAnalytics.logEvent(AppAnalyticsScreenDw.ALLOWED_LOCATION_PERMISSION.getCategory(), bundle);

            } else if (requestCode == 202) {
                // Code 202 only produces a bus event; code 204 is recorded as requested but
                // produces no event here.
                granted = PermissionGranted.EXTERNAL_STORAGE;
                CLog.v(TAG, "onRequestPermissionsResult granted EXTERNAL_STORAGE");
            }
        } else if (requestCode == 200) {
            // A denial or an empty result for code 200 is logged as a refused location permission
            // event.
            FirebaseAnalytics frmGoogleAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = null;
            frmGoogleAnalytics.logEvent(AppAnalyticsScreenDw.REFUSED_LOCATION_PERMISSION.getCategory(), bundle);
        }

        if (granted != null) {
            CLog.v(TAG, "onRequestPermissionsResult " + granted);
            final PermissionGranted fGranted = granted;
            // The bus post is delayed by 1000 ms on the activity handler; the final copy exists
            // because the anonymous Runnable must capture an effectively final value.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(fGranted);
                }
            }, 1000L);
        }
    }

    private void setRequestPermission(int requestCode) {
        // Unknown request codes are ignored.
        switch (requestCode) {
            case 200:
                Utils.setPermissionRequested(this, "android.permission.ACCESS_FINE_LOCATION");
                break;
            case 202:
                Utils.setPermissionRequested(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                break;
            case 204:
                Utils.setPermissionRequested(this, "android.permission.ACTIVITY_RECOGNITION");
                break;
        }

    }

    public boolean isAuthenticated() {
        return mIsAuthenticated;
    }

    public boolean isBetaApiMigrationEnabled() {
        // Reports whether the application uses the V1 API, the same check notifyDrivesApi makes.
        return ((DwApplication) getApplication()).isV1ApiUsed();
    }

    public void createTripAdapter() {
        // A new TripAdapter replaces any existing one; trip list events then fill whichever
        // adapter is current.
        mTripAdapter = new TripAdapter(this);
    }

    public TripAdapter getTripAdapter() {
        return mTripAdapter;
    }

    public Intent getTripDetailsIntent() {
        return new Intent(this, TripDetailActivity.class);
    }

    public List<Vehicle> getVehicles() {
        // May be null before the first successful vehicles response; see onVehiclesResponse.
        return mCachedVehicles;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public Class getServiceClass() {
        return DwService.class;
    }

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifications are cancelled whenever the app comes to the foreground.
        getNotificationHelper().cancelNotificationsOnAppForegrounding();
        mSocialFeatures.activateApp();

        // only show the notification for app update when an update is available in the build
        if (getResources().getBoolean(R.bool.enableUpdateNotification)) {
            //Checking this once a day is plenty.
            new UpdateChecker(this, this.getHandler(), 86400000L);
        }

        // Tell tripManager to load/pull/update the list
        if (isAuthenticated()) {
            // The cached trip list is loaded, and then pulls for trips and trip labels are
            // requested; all of this is skipped while unauthenticated.
            getModel().getTripManager().loadTripList();
            getModel().getTripManager().pullTripList(Delay.OK, null);
            getModel().getTripManager().pullTripLabels(Delay.OK, null);
        }
        // The link is handled here rather than in onCreate, so the authentication state read in
        // onStart is already known.
        if (mData != null) {
            handleLink(mData);
            mData = null;
        }

        // The push token is sent on every resume.
        setFirebaseId();

        //Sets up impact disposable so that ImpactActivity can be shown as soon as actual impact is detected.
        setupImpactDetection();

        // The lockout check runs before the activity onboarding check, and both can request a
        // fragment in the same resume.
        if (shouldShowLockout()) {
            handlePermissionLockout();
        }

        if (activityOnboardingNotComplete()) {
            showActivityPermissionFragment();
        }
    }

    public void handleLink(Uri uri) {
        if (!mIsAuthenticated) {
            // Unauthenticated users can follow only auto-login links; because contains is used,
            // the link's authority must appear inside the configured auto-login string. All other
            // links are logged and dropped.
            if (uri != null && uri.getEncodedAuthority() != null
                    && getString(R.string.deep_link_auto_login).contains(uri.getEncodedAuthority())) {
                CLog.v(TAG, "User is not authenticated, handling auto-authentication deep link");
                showFragment("AutoLoginFragment", AutoLoginFragment.newInstance(uri));
            } else {
                CLog.w(TAG, "User is not authenticated, not handling deep link");
            }
        } else if (uri != null && uri.toString() != null && uri.getEncodedAuthority() != null) {
            // The link is split on "=" and only the second piece is used; for example, a link
            // ending "?page=Settings" yields "Settings" as linkParts[1], and any further pieces
            // are ignored.
            String[] linkParts = uri.toString().split("=");
            // Authorities that match neither the open string nor the invite string fall through
            // without logging.
            if (getString(R.string.deep_link_open).contains(uri.getEncodedAuthority())) {
                if (linkParts.length >= 2) {
                    // Target-view keys are checked in their original case and fragment keys are
                    // matched in lower case, while the FB_CONNECT comparison is case-sensitive on
                    // the original text.
                    if (mDeepLinkHandler.isTargetView(linkParts[1])) {
                        showTargetView(linkParts[1]);
                    } else if (mDeepLinkHandler.containsKey(linkParts[1].toLowerCase())) {
                        CLog.v(TAG, "opening page: " + linkParts[1].toLowerCase());
                        if (linkParts[1].equals(FB_CONNECT)) {
                            // For FB_CONNECT the target fragment gets a true FB_CONNECT flag in
                            // its arguments.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(FB_CONNECT, true);
                            showFragment(mDeepLinkHandler.getTag(linkParts[1].toLowerCase()), bundle);
                        } else {
                            showFragment(mDeepLinkHandler.getTag(linkParts[1].toLowerCase()));
                        }
                    } else {
                        CLog.e(TAG, "Malformed deep link: " + uri.toString(), null);
                    }
                }
            } else if (getString(R.string.deep_link_accept_invite).contains(uri.getEncodedAuthority())) {
                // Invite links need exactly two pieces; the second is sent as the invite to
                // accept, and the leaderboard is shown right after the accept request is issued.
                if (linkParts.length == 2) {
                    getModel().getFriendManager().pushAcceptFriendInvite(linkParts[1], null);
                    showFragment("VariableLeaderboardFragment");
                } else {
                    CLog.e(TAG, "Malformed deep link: " + uri.toString(), null);
                }
            }
        } else {
            CLog.e(TAG, "Deep link is null or malformed", null);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Background and moderate levels break out to clearing the Picasso cache and flushing the
        // layout cache. Critical and complete levels also collect garbage first. UI_HIDDEN only
        // collects garbage and returns early, and unknown levels are logged and skipped.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_COMPLETE:
                System.gc();
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                CLog.v(TAG, "onTrimMemory TRIM_MEMORY_UI_HIDDEN");
                System.gc();
                return;
            default:
                CLog.w(TAG, "onTrimMemory unknown level=" + level);
                return;
        }
        CLog.v(TAG, "onTrimMemory " + level);
        if (mPicassoCache != null) {
            mPicassoCache.clear();
        }
        getResources().flushLayoutCache();
        System.gc();
    }

    private void setupImpactDetection() {
        // Both an authenticated user and enabled detection are required; otherwise no subscription
        // is made and impactDisposable keeps its previous value.
        if (getApplicationContext() == null || !isAuthenticated()) {
            return;
        }
        ImpactManager impactManager = ImpactManager.getInstance(getApplicationContext());
        if (!impactManager.isDetectionEnabled()) {
            return;
        }

        // Each impact event reaches showImpactDetected on the main thread, which checks hasImpact
        // again before launching the screen.
        impactDisposable = impactManager.impactListener()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(impactDetected -> showImpactDetected(), e -> CLog.e(TAG, "Error occurred listening for impacts", e));

        // The check also runs once right away, so an impact recorded before this subscription, for
        // example while paused, is still shown.
        showImpactDetected();
    }

    private void showImpactDetected() {
        if (getApplicationContext() == null) {
            return;
        }

        ImpactManager impact = ImpactManager.getInstance(getApplicationContext());
        // No activity is launched unless the manager reports a pending impact.
        if (!impact.hasImpact()) {
            return;
        }

        Intent intent = getImpactActivityIntent();
        startActivity(intent);
    }

    public Intent getImpactActivityIntent() {
        return new Intent(this, ImpactActivity.class);
    }

    public void propagateProfileUpdates(Profile profile) {
        // Every profile update re-requests summaries and, with branding on, redraws the profile
        // card for the current fragment's tag.
        requestSummaryData();
        if (ConfigUtils.isBrandingFeatureEnabled(this, BrandingFeatures.BRANDING)) {
            showProfileCard(mCurrentFragment.getTag());
        }
        // A null profile skips the discount fetch.
        if (profile != null) {
            fetchDiscountData(profile);
        }
    }

    private void updateAndSubscriber(Profile profile) {
        if (profile == null) {
            return;
        }

        // Only successful or cached profiles refresh the policy members, which clears both driver
        // lists and fetches them again.
        if (profile.isSuccess || profile.isCached()) {
            refreshPolicyMembers();
        }
    }

    // startUsingApp() is called once the user config has been fetched after authentication
    @CallSuper
    public void handleSuccessAuthentication() {
        // The guard makes this run once per transition into the authenticated state; repeated
        // AUTHENTICATED events while already authenticated do nothing here.
        if (!mIsAuthenticated) {
            DashboardFragment.FORCE_REFRESH = true;
            mIsAuthenticated = true;
            addUserIdToTracking();
            // setDefaultIsMilesPreferred overwrites any stored unit preference on each new
            // authentication.
            setDefaultIsMilesPreferred();
            setFirebaseId();
            hideSoftKeyboard();
            // The user config is fetched asynchronously. Only on success is it made active,
            // periodic fetching scheduled, behaviour restarted, the notification setting pushed
            // and startUsingApp called, in that order. On failure a toast is shown and no screen
            // change follows.
            DwApplication.mClientConfigManager.getProvider(ConfigType.USER_CONFIG).fetchConfiguration(configuration -> {
                DwApplication.mClientConfigManager.setActiveConfiguration(configuration);
                DwApplication.mClientConfigManager.scheduleFetch();
                loadDynamicConfigAndNotifyObservers();
                DwApplication.mBehaviorManager.restart(DwApplication.mClientConfigManager);
                // shouldNotifyOnResults runs after the new configuration is active, so it reads
                // the user's config.
                getModel().getDeviceSettingsManager().setNotifyOnNewResults(shouldNotifyOnResults());
                startUsingApp();
            }, throwable -> {
                CLog.e(TAG, "Failed to obtain user ui config after login", throwable);
                Toast.makeText(this, getString(R.string.config_error_notification), Toast.LENGTH_LONG).show();
            });

            // The tip pull and content refresh run right away, without waiting for the config
            // fetch.
            mModel.getScoreManager().pullDrivingTips(Delay.NONE, null);
            ServerContentRefreshService.getInstance().refreshNow(getApplicationContext());
        }
    }

    @CallSuper
    public void handleUserLogout() {
        // Driver lists are cleared only when the invite feature is on; otherwise they keep their
        // contents.
        if (getResources().getBoolean(R.bool.isInviteDriversEnabled)) {
            connectedDrivers.clear();
            nonConnectedDrivers.clear();
        }
        ImpactManager impactManager = ImpactManager.getInstance(getApplicationContext());
        // The retry notification is cancelled only when detection and retry are both enabled.
        if (impactManager.isDetectionEnabled() && impactManager.isRetryEnabled()) {
            ImpactReceiver.cancelRetryNotification(this);
        }
    }

    public void startUsingApp() {
        // With invite drivers enabled, a known profile goes through loadPolicyMembers. That leads
        // to InviteDriversFragment after a fetch, or to TabFragment when the lists were cached or
        // the fetch failed. Without a profile it goes straight to InviteDriversFragment.
        if (getResources().getBoolean(R.bool.isInviteDriversEnabled)) {
            if (mProfile != null) {
                loadPolicyMembers(true);
            } else {
                showFragment("InviteDriversFragment");
            }
        } else {
            // Otherwise the email screen is shown only when the feature requires it and the
            // profile's email is empty or null; for example, a profile with email "" goes to
            // ProvideEmailFragment.
            if (getResources().getBoolean(R.bool.needsToShowProvidedEmail) && mProfile != null && TextUtils.isEmpty(mProfile.email)) {
                showFragment("ProvideEmailFragment");
            } else {
                showFragment("TabFragment");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public int getMainMenuResId() {
        return R.menu.main;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager == null) {
                    Log.w(TAG, "Found null fragmentmanager in DwApp.onOptionsItemSelected");
                    return true;
                }
                int stackCount = fragmentManager.getBackStackEntryCount();
                if (stackCount < 1) {
                    Log.w(TAG, "Found invalid stack count in DwApp.onOptionsItemSelected");
                    return true;
                }
                androidx.fragment.app.FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(stackCount - 1);
                String curBackTag = backStackEntry.getName();
                // From FamilyManagementFragment on a stack deeper than two entries, home jumps to
                // the dashboard instead of the default up handling; for example, three entries
                // with that fragment on top show DashboardFragment.
                if (curBackTag.equalsIgnoreCase("FamilyManagementFragment")) {
                    if (stackCount > 2) {
                        showFragment("DashboardFragment");
                        return true;
                    }
                }
                // All other cases, including a shallow family stack, reach the default handler.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back button does not trigger the fragment change, so the back stack
        // is inspected to know which fragment we are ending up visiting.
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        int stackCount = fragmentManager.getBackStackEntryCount();

        // With an empty back stack the press is consumed and nothing happens, so back does not
        // finish the activity.
        if (stackCount == 0) {
            return;
        }
        androidx.fragment.app.FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(stackCount - 1);
        String curBackTag = backStackEntry.getName();
        String preBackTag = null;
        if (stackCount > 1) {
            preBackTag = fragmentManager.getBackStackEntryAt(stackCount - 2).getName();
        }

        // Back proceeds only when the top entry has a name, is not the lockout, and is not
        // InviteDriversFragment, or is the only entry, or sits above TabFragment. So
        // [RegistrationFragment, InviteDriversFragment] swallows the press, while [TabFragment,
        // InviteDriversFragment] proceeds.
        if (curBackTag != null && !"PermissionsLockout".equalsIgnoreCase(curBackTag)
                && (preBackTag == null
                || !"InviteDriversFragment".equalsIgnoreCase(curBackTag)
                || "TabFragment".equalsIgnoreCase(preBackTag)
        )) {
            // Let the current fragment consume the back press first
            if (mCurrentFragment != null) {
                // A fragment returning true from onBackPressed handles the press fully, and the
                // default pop does not run.
                if (mCurrentFragment.onBackPressed()) {
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public Fragment getNewFragment(String tag) {
        // Cleared first, so if both lookups return null, mCurrentFragment ends up null and this
        // method returns null.
        mCurrentFragment = null;
        // Note: generally, this method should not be modified to include new fragments or activities.
        // It should be modified to include overrides.  For example, if a new client wants a fragment
        // "ExampleFragment", then method "getNewOverrideFragment()" below should be overridden in the
        // new client project, and should return "ExampleFragment" if a fragment with the corresponding
        // tag is requested.
        DwFragment fragment = getNewOverrideFragment(tag);
        // The override lookup takes precedence, so a subclass can replace any default tag.
        if (fragment == null) {
            fragment = getNewDefaultFragment(tag);
        }
        setCurrentFragment(fragment);
        return mCurrentFragment;
    }

    public void setCurrentFragment(DwFragment fragment) {
        synchronized (currentFragmentLock) {
            mCurrentFragment = fragment;
        }
    }

    /**
     * Override this function to return the appropriate DwFragment, according to "tag".
     *
     * @param tag identifies the fragment to generate
     * @return the DwFragment fragment having the requested tag
     */
    public DwFragment getNewOverrideFragment(String tag) {
        // The base version returns null, so every tag falls through to getNewDefaultFragment.
        return null;
    }

    // This should not be modified or overridden, instead, override "getNewOverrideFragment()" above.
    public DwFragment getNewDefaultFragment(String tag) {
        // Tags are compared exactly and case-sensitively; some come from fragment TAG constants,
        // and the achievements screen answers to "AchiementsFragment" exactly as written.
        if (tag.equals("TabFragment")) {
            return TabFragment.newInstance();
        } else if (tag.equals("WelcomeFragment")) {
            // The welcome screen variant depends on the login resource switch.
            if (getResources().getBoolean(R.bool.isFacebookLoginEnabled)) {
                return WelcomeFacebookFragment.newInstance();
            } else {
                return WelcomeFragment.newInstance();
            }
        } else if (tag.equals("TripListFragment")) {
            return TripListFragment.newInstance();
        } else if (tag.equals("LoginRequestPinFragment")) {
            return LoginRequestPinFragment.newInstance();
        } else if (tag.equals("LeaderboardFragment")) {
            return new LeaderboardFragment();
        } else if (tag.equals("TipsViewPagerFragment")) {
            return TipsViewPagerFragment.newInstance();
        } else if (tag.equals("ProfileFragment")) {
            return new ProfileFragment();
        } else if (tag.equals("HelpFragment")) {
            return HelpFragment.newInstance();
        } else if (tag.equals("SettingsFragment")) {
            return SettingsFragment.newInstance();
        } else if (tag.equals("ManualRecordFragment")) {
            return ManualRecordFragment.newInstance();
        } else if (tag.equals(TagDiagnosticsFragment.TAG)) {
            return TagDiagnosticsFragment.newInstance();
        } else if (tag.equals("ContestInfoFragment")) {
            return new ContestInfoFragment();
        } else if (tag.equals("FaqFragment")) {
            return FAQFragment.newInstance();
        } else if (tag.equals("InviteFriendsFragment")) {
            return new InviteFriendsFragment();
        } else if (tag.equals(TermsAndConditionsViewFragment.TAG)) {
            return TermsAndConditionsViewFragment.newInstance();
        } else if (tag.equals("TrialExpiredFragment")) {
            return TrialExpiredFragment.newInstance();
        } else if (tag.equals("RequestLocationPermissionFragment")) {
            return RequestLocationPermissionFragment.newInstance();
        } else if (tag.equals("RequestAllLocationPermissionsFragment")) {
            return RequestAllLocationPermissionsFragment.newInstance();
        } else if (tag.equals("VehiclesFragment")) {
            return VehiclesFragment.newInstance(false);
        } else if ("VehicleDetailFragment".equals(tag)) {
            return new VehicleDetailFragment();
        } else if (tag.equals(VehiclesV1Fragment.TAG)) {
            return VehiclesV1Fragment.newInstance();
        } else if (tag.equals("RegisterTermsFragment")) {
            return RegisterTermsFragment.newInstance();
        } else if (tag.equals("AddFriendFragment")) {
            return new AddFriendFragment();
        } else if (tag.equals("EditProfileFragment")) {
            return new EditProfileFragment();
        } else if (tag.equals("VariableLeaderboardFragment")) {
            return new VariableLeaderboardFragment();
        } else if (tag.equals("MoreFragment")) {
            return new MoreFragment();
        } else if (tag.equals("DashboardFragment")) {
            return DashboardFragment.newInstance();
        } else if (tag.equals("TrendsFragment")) {
            return new TrendsFragment();
        } else if (tag.equals("StreaksFragment")) {
            return new StreaksFragment();
        } else if (tag.equals("FamilyManagementFragment")) {
            return new FamilyManagementFragment();
        } else if (tag.equals("CreateFamilyNoticeFragment")) {
            return new CreateFamilyNoticeFragment();
        } else if (tag.equals("FamilyMemberProfileFragment")) {
            return new FamilyMemberProfileFragment();
        } else if (tag.equals("RewardsFragment")) {
            return new RewardsFragment();
        } else if (tag.equals("LinkTagSuccessFragment")) {
            return LinkTagSuccessFragment.newInstance();
        } else if (tag.equals("RegistrationFragment")) {
          return RegistrationFragment.newInstance();
        } else if (tag.equals(AddVehicleFragment.TAG)) {
            return new AddVehicleFragment();
        } else if (tag.equals("FamilyInviteNewMembersFragment")) {
            return new FamilyInviteNewMembersFragment();
        } else if (tag.equals("PersonalInsightsFragment")) {
            return new PersonalInsightsFragment();
        } else if (tag.equals("FamilyDecisionFragment")) {
            return new FamilyDecisionFragment();
        } else if (tag.equals("FamilyJoinByCodeFragment")) {
            return new FamilyJoinByCodeFragment();
        } else if (tag.equals("MobileConfigErrorScreenFragment")) {
            return new MobileConfigErrorScreenFragment();
        } else if (tag.equals("RequestActivityRecognitionPermissionFragment")) {
            return RequestActivityRecognitionPermissionFragment.newInstance();
        } else if (tag.equals("SharedPreferencesFragment")) {
            return SharedPreferencesFragment.newInstance();
        } else if (tag.equals("SummaryTripListFragment")) {
            return new SummaryTripListFragment();
        } else if (tag.equals("AchiementsFragment")) {
            return new AchievementsFragment();
        } else if (tag.equals("DistractionSummaryFragment")) {
            return new DistractionSummaryFragment();
        } else if (tag.equals("InviteDriversFragment")) {
            return new InviteDriversFragment();
        } else if (tag.equals("ProvideEmailFragment")) {
            return ProvideEmailFragment.newInstance();
        } else if (tag.equals("ProvideMobileNumberFragment")) {
            return ProvideMobileNumberFragment.newInstance();
        } else if (tag.equals("PermissionsLockout")) {
            return PermissionLockoutFragment.newInstance();
        } else if (tag.equals("DiscountInformationFragment")) {
            return DiscountInformationFragment.newInstance();
        } else if (tag.equals("TagStatementFragment")) {
            return TagStatementFragment.newInstance();
        }
        // Unknown tags are logged and return null.
        CLog.e(TAG, "getNewFragment Unknown tag " + tag, null);
        return null;
    }

    public boolean enabledSummaries() {
        return ((DwApplication) getApplication()).enabledSummaries();
    }

    public String getStringForKey(int key) {
        // Returns an empty string when resources are unavailable.
        if (getResources() == null) {
            return "";
        }

        return getResources().getString(key);
    }

    /**
     * Holds the bus handlers; the methods marked with Subscribe receive events matched by
     * parameter type while registered between onStart and onStop. The private helpers here run
     * only from those handlers.
     */
    private class Subscriber {
        @Subscribe
        public void onAuthPinResponse(AuthPinResponse<Profile> response) {
            CLog.v(TAG, "Dark onAuthPinResponse " + response);
            // Failed PIN responses are ignored; on success the profile is stored before the hook
            // and propagation run, so both see the new profile.
            if (!response.isSuccess) {
                return;
            }
            mProfile = response.profile;
            onRegisterOrLoginSuccess();
            propagateProfileUpdates(response.profile);
        }

        @Subscribe
        public void onRegisterResponse(RegisterResponse<Profile> response) {
            CLog.v(TAG, "Dark onRegisterResponse " + response);
            // A successful registration stores the profile and calls the hook, but unlike the PIN
            // path it does not propagate profile updates.
            if (response.isSuccess) {
                mProfile = response.profile;
                onRegisterOrLoginSuccess();
            }
        }

        private void clearHttpCache() {
            // Any exception while clearing is logged and swallowed, so logout continues.
            try {
                DrivesApiHandler.getInstance().getPassThruRequestor(getApplicationContext()).clearHttpCache();
                CLog.i(TAG, "Http cache cleared");
            } catch (Exception ex) {
                CLog.e(TAG, "Unable to clear http cache", null);
            }
        }

        @Subscribe
        public void onAuthStateChange(AuthStateChange authStateChange) {
            CLog.v(TAG, "onAuthStateChange " + authStateChange);

            boolean initialLogin = false;
            if (mProfile != null && mProfile.registrationDate != null) {
                long currentTime = System.currentTimeMillis();
                long regDate = mProfile.registrationDate.getTime();
                // A login counts as initial when it happens before registration time plus the
                // timeout; with 30 s, an event at registration plus 20 s is initial and one at
                // plus 45 s is not. Without a profile or registration date it is never initial.
                if (currentTime < (regDate + INITIAL_LOGIN_TIMEOUT_SEC * 1000)) {
                    initialLogin = true;
                }
            }
            mFirstAuthenticationToggle = initialLogin;
            mFirstAuthentication = initialLogin;

            // The first-session flag is stored on every auth change, so a later non-initial event
            // writes false.
            Sp.get().edit().putBoolean(PREF_IS_USER_FIRST_SESSION, mFirstAuthentication).apply();

            if (mFirstAuthentication) {
                if (!PermissionUtils.hasFullLocationPermissions(DwApp.this)) {
                    // On an initial login without the permission the balance rises, for example
                    // from 1 to 2, allowing one more request.
                    updateLocationPermissionRequestBalance(INCREMENT);
                }
                if (!PermissionUtils.hasUserActivityPermissions(DwApp.this)) {
                    updateUserActivityPermissionRequestBalance(INCREMENT);
                }
            }

            // The forced fetch flag is set for every auth state, before the switch.
            DrivesApiHandler.mShouldForceFetch = true;
            switch (authStateChange) {
                case AUTHENTICATED:
                    handleSuccessAuthentication();
                    // The trends request follows handleSuccessAuthentication even when the user
                    // was already authenticated.
                    PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
                    break;
                case DEREGISTERED:
                    // Deregistration tears down state only when this activity believed the user
                    // was authenticated; the first-authentication flags and permission balances go
                    // back to their starting values.
                    if (mIsAuthenticated) {
                        mFirstAuthentication = true;
                        mFirstAuthenticationToggle = false;
                        mLocationPermissionRequestBalance = 1;
                        mActivityPermissionRequestBalance = 1;
                        mIsAuthenticated = false;
                        // Local data is cleared first: the image cache, the data cache, the trip
                        // database on a background thread and the HTTP cache, then summary,
                        // distraction and mileage data where each is enabled.
                        clearImageCache();
                        getDataCache().clear();
                        deleteDatabaseOnLogout();
                        clearHttpCache();
                        if (enabledSummaries()) {
                            ((DwApplication) getApplication()).getSummaryManager().clearData();
                        }

                        if (ConfigUtils.isDistractionContentEnabled(getApplication())) {
                            ((DwApplication) getApplication()).getDistractionManager().clearData();
                        }

                        if (ConfigUtils.isMileageContentEnabled(DwApp.this)) {
                            DataCacheManager.getDataCacheManagerInstance(getApplicationContext()).clearData();
                        }

                        // Emptying AppPrefs also drops APP_OPEN_COUNT, the onboarding flag, the
                        // miles preference and any FIREBASE_TOKEN kept there.
                        AppPrefs.get().edit().clear().apply();
                        Sp.get().getAll().clear();

                        // The company config is fetched only after local clearing; success shows
                        // the welcome screen, optionally after a warning dialog, and failure shows
                        // the config error screen.
                        DwApplication.mClientConfigManager.getProvider(ConfigType.REMOTE_COMPANY_CONFIG).fetchConfiguration(
                                configuration -> {
                                    onLogoutFetchConfigSuccess(configuration);
                                },
                                throwable -> {
                                    onLogoutFetchConfigFailure(throwable);
                                });

                        DwApplication.mClientConfigManager.scheduleFetch(ConfigType.REMOTE_COMPANY_CONFIG);
                        MarketingMaterialsManager.get(DwApp.this).localSaveAfterDeregister();

                        // Reset the dynamic config so that a new one is fetched when the app is used again
                        DwApplication.mClientConfigManager.resetDynamicConfig();
                        // handleUserLogout runs with mIsAuthenticated already false.
                        handleUserLogout();

                        // The vehicle cache goes back to null, meaning not loaded, rather than to
                        // an empty list.
                        if (mCachedVehicles != null) {
                            mCachedVehicles = null;
                        }
                    }
                    break;
            }
        }

        @Subscribe
        public void onNewVersionAvailable(ComparableVersion latestVersion) {
            CLog.i(TAG, "onNewVersionAvailable " + latestVersion);
            // The notification uses the channel id from DwNotificationHelper and opens this
            // package's store listing through the market URI scheme.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), DwNotificationHelper.fetchNotificationChannelId());
            builder.setSmallIcon(R.drawable.noti_bar_lollipop);
            builder.setContentTitle(getString(R.string.update_title));
            builder.setContentText(String.format(getString(R.string.update_to), getString(R.string.app_name), latestVersion));
            String appPackageName = getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            // With request code 0 and FLAG_UPDATE_CURRENT, a repeated notification reuses and
            // updates the same PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed UPDATE_NOTIFICATION id makes a newer announcement replace an older one.
            nm.notify(UPDATE_NOTIFICATION, builder.build());
        }

        @Subscribe
        public void onTripListChanged(TripList tripList) {
            CLog.v(TAG, "onTripListChanged");
            // The drives API is notified first; that helper returns immediately unless the V1 API
            // is in use.
            notifyDrivesApi(tripList.trips);
            // With summaries on, the adapter shows only the summary manager's trips for the
            // visible date; otherwise it shows the full list in event order.
            if (enabledSummaries()) {
                if (mProfile != null) {
                    ((DwApplication) getApplication()).getSummaryNetworkHandler().forceRefreshProfileId(mProfile.shortUserId);
                }
                ((DwApplication) getApplication()).getSummaryManager().onTripListChanged(tripList);
                updateTripAdapterWithFilteredList();
            } else {
                // The adapter is cleared, refilled, refreshed and notified in that order, so an
                // empty list leaves it empty.
                mTripAdapter.clear();
                if (tripList.trips.size() > 0) {
                    mTripAdapter.addAll(tripList.trips);
                }
                mTripAdapter.refresh();
                mTripAdapter.notifyDataSetChanged();
            }
            if (ConfigUtils.isDistractionContentEnabled(getActivity())) {
                ((DwApplication) getApplication()).getDistractionManager().onTripListChanged(tripList);
            }
        }

        @Subscribe
        public void onBluetoothStateChanged(Device.BluetoothState btState) {
            CLog.v(TAG, "onBluetoothStateChanged " + btState);
            // A Bluetooth change can switch the TAG drive detector lockout on or off, so the
            // lockout rule is checked again.
            if (shouldShowLockout()) {
                handlePermissionLockout();
            }
        }

        @Subscribe
        public void onProfileChanged(Profile profile) {
            // Only cached or successful profiles replace mProfile, but propagation runs for every
            // profile event and uses the event's profile for the discount fetch.
            if (profile.isCached() || profile.isSuccess) {
                mProfile = profile;
            }
            propagateProfileUpdates(profile);
            if (getResources().getBoolean(R.bool.isInviteDriversEnabled)) {
                updateAndSubscriber(profile);
            }
        }

        private void deleteDatabaseOnLogout() {
            // The database is obtained and all tables are cleared on the io scheduler, since Room
            // rejects clearAllTables on the main thread.
            io.reactivex.disposables.Disposable disposable = Single.fromCallable(() -> TripsDb.getDatabase(getApplication()))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe((Consumer<TripsDb>) RoomDatabase::clearAllTables);
            // Tracked so onDestroy can cancel it; clear leaves the container undisposed, so this
            // check still passes after clear.
            if (mAppCompositeDisposable != null && !mAppCompositeDisposable.isDisposed()) {
                mAppCompositeDisposable.add(disposable);
            }
        }

        @Subscribe
        public void onVehiclesResponse(Vehicles vehiclesResponse) {
            CLog.v(TAG, "onVehiclesResponse " + vehiclesResponse);
            // Failed responses leave the cache as it was.
            if (vehiclesResponse.isSuccess) {
                if (vehiclesResponse.vehicles != null && !(vehiclesResponse.vehicles.size() == 0)) {
                    mCachedVehicles = vehiclesResponse.vehicles;
                } else {
                    // If there are no vehicles found,
                    // we need to have a non-null empty vehicles list.
                    mCachedVehicles = new ArrayList<>();
                }
            }
        }

        private void notifyDrivesApi(final List<ProcessedTripSummary> tripSummaryList) {

            // Returns unless the application reports that the V1 API is in use.
            if (!((DwApplication) getApplication()).isV1ApiUsed()) {
                return;
            }

            // Both the lookup and the callback run on io threads; mProfile is read at callback
            // time, and nothing is sent when it is null.
            io.reactivex.disposables.Disposable drivesApiDisposable = Single.fromCallable(DrivesApiHandler::getInstance)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(drivesApi -> {
                        if (mProfile != null) {
                            drivesApi.onTripListChangedApp(
                                    tripSummaryList,
                                    mProfile,
                                    getApplicationContext(),
                                    getApplication());
                        }
                    }, throwable -> Log.e(TAG, " error checking cache updates " + throwable.getMessage()));
            if (mAppCompositeDisposable != null && !mAppCompositeDisposable.isDisposed()) {
                mAppCompositeDisposable.add(drivesApiDisposable);
            }
        }
    }

    public void onLogoutFetchConfigFailure(Throwable throwable) {
        // Shown when the company config cannot be fetched after logout.
        showFragment("MobileConfigErrorScreenFragment");
    }

    public void onLogoutFetchConfigSuccess(ClientConfiguration config) {
        // The warning dialog appears only when the authStateChangeWarning resource is on; the
        // welcome screen follows either way.
        if (getResources().getBoolean(R.bool.authStateChangeWarning)) {
            showDialog(R.string.deauthorizedTitle, R.string.deauthorizedContent, false);
        }
        showFragment("WelcomeFragment");
    }

    /**
     * this function can be overridden when set up with GlobalConfigManager
     */
    public void loadDynamicConfigAndNotifyObservers() {
        /*
            override me to set up global manager
        */
    }

    public void showWebView(View view, String tag) {
        getWebView().showWebView(view, tag);
    }

    public void showWebView(View view) {
        getWebView().showWebView(view, null);
    }

    public View getWebView(String key) {
        return getWebView().buildWebView(key);
    }

    private DwWebViewClient getWebView() {
        // The client is created on first use and primed with an initial buildWebView(null) call
        // before it is returned.
        if (mWebViewClient == null) {
            mWebViewClient = new DwWebViewClient(this);
            mWebViewClient.buildWebView(null);
        }
        return mWebViewClient;
    }

    public void updateWebViewHTML(View view, String strhtml) {
        getWebView().setHtml(view, strhtml);
    }

    public AppAnalyticsLogger getAnalyticsLogger() {
        // The logger is created on first request and reused after that.
        if (analyticsLogger == null) {
            analyticsLogger = new AppAnalyticsLogger(this);
        }
        return analyticsLogger;
    }

    public AppAnalyticsLogger analyticsLogger;
    public io.reactivex.disposables.Disposable impactDisposable;

    public DataCacheManager mCacheManager;

    /**
     * A Thread subclass started from onCreate, so the miles preference migration runs off the main
     * thread.
     */
    private class OnCreateRunnable extends Thread {

        @Override
        public void run() {
            handleIsMilesPreferredOnUpgrade();
        }
    }

    private void handleIsMilesPreferredOnUpgrade() {
        SharedPreferences sharedPreferences = Sp.get();
        String milesPrefKey = "show_miles_preference";
        // Moves a legacy value from Sp into AppPrefs and removes the Sp key, so later runs find
        // nothing and do nothing; for example, Sp holding true leaves AppPrefs holding true.
        if (sharedPreferences.contains(milesPrefKey)) {
            boolean milesPreferred = sharedPreferences.getBoolean(milesPrefKey, false);
            CLog.i(TAG, "handleIsMilesPreferredOnUpgrade milesPreferred=" + milesPreferred);
            setShowMilesPreference(milesPreferred);
            sharedPreferences.edit().remove(milesPrefKey).apply();
        }
    }

    @Override
    public boolean isMilesPreferred() {
        // Defaults to kilometres (false) when no preference has been stored.
        return AppPrefs.get().getBoolean("show_miles_preference", false);
    }

    public void setShowMilesPreference(boolean milesPreferred) {
        AppPrefs.get().edit().putBoolean("show_miles_preference", milesPreferred).apply();
    }

    /*
    Caution: currently only allows KM unless US
     */
    public void setDefaultIsMilesPreferred() {
        // Resource value 1 forces KM and 2 forces MILES; anything else follows the locale, where
        // only country "US" gives miles. For example, value 0 on a device with country "GB" stores
        // false.
        int localeKmMilesTemplateDefault = getResources().getInteger(R.integer.localeKmMilesDefault);
        MilesKmPreference preference = MilesKmPreference.LOCALE;
        if (localeKmMilesTemplateDefault == 1) {
            preference = MilesKmPreference.KM;
        } else if (localeKmMilesTemplateDefault == 2) {
            preference = MilesKmPreference.MILES;
        }

        boolean pref;
        switch (preference) {
            case LOCALE:
                pref = "US".equals(Locale.getDefault().getCountry());
                break;
            case MILES:
                pref = true;
                break;
            case KM:
            default:
                pref = false;
                break;
        }
        setShowMilesPreference(pref);
        CLog.i(TAG, "setDefaultIsMilesPreferred " + pref);
    }

    public long getSharedPreference(String key, long default_) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Reads from the store returned by getSharedPreferences(), falling back to default_ when
        // the key is absent.
        long value = sharedPreferences.getLong(key, default_);
        return value;
    }

    /**
     * Refills the adapter from the summary manager's visible-date trips and returns how many were
     * added; an empty result clears the adapter and returns 0.
     */
    public int updateTripAdapterWithFilteredList() {
        mTripAdapter.clear();
        List<ProcessedTripSummary> dateSummaries = ((DwApplication) getApplication()).getSummaryManager().getTripsForVisibleDate();
        if (dateSummaries.size() > 0) {
            mTripAdapter.addAll(dateSummaries);
        }
        mTripAdapter.refresh();
        mTripAdapter.notifyDataSetChanged();
        return dateSummaries.size();
    }

    /**
     * add the user id to track if crashlytics is enabled
     */
    public void addUserIdToTracking() {
        // Nothing is tagged unless the application reports crash reporting as enabled; the cast
        // assumes the application context is a DwApplication.
        if (!((DwApplication) getApplicationContext()).isCrashlyticsEnabled()) {
            return;
        }
        long userId = mUserManager.getUserID();
        // Only positive user ids are attached; an id of 0 or below leaves crash reports untagged.
        if (userId > 0) {
            String loggedUser = Long.toString(userId);
            FirebaseCrashlytics.getInstance().setUserId(loggedUser);
        }
    }

    /**
     * Makes sure the FCM token is known and hands it to the device settings manager.
     * Called on resume and after authentication.
     */
    public void setFirebaseId() {
        SharedPreferences sharedPreferences = AppPrefs.get();
        // A stored token takes priority, and the instance id lookup is only a fallback; if that
        // also gives null, a warning is logged and nothing is sent.
        String firebaseToken = sharedPreferences.getString("FIREBASE_TOKEN", null);
        if (firebaseToken == null) {
            firebaseToken = FirebaseInstanceId.getInstance().getToken();
        }
        if (firebaseToken != null) {
            getModel().getDeviceSettingsManager().setFirebaseId(firebaseToken);
        } else {
            Log.w(TAG, "setFirebaseId: none found");
        }
    }

    private void setupPicasso() {
        try {
            // 3 * 1024 * 1024 gives a memory cache of 3,145,728 bytes.
            LruCache cache = new LruCache(3 * 1024 * 1024);
            Context context = getApplicationContext();
            // Debug indicators on images are enabled only outside release mode.
            boolean debug = !getModel().getConfiguration().isReleaseMode();

            Picasso singleton = new Picasso.Builder(context).memoryCache(cache).indicatorsEnabled(debug).build();
            // Picasso allows one singleton; a second attempt throws IllegalStateException, caught
            // below, so later instances keep the existing singleton and leave mPicassoCache unset.
            Picasso.setSingletonInstance(singleton);
            mPicassoCache = cache;
        } catch (IllegalStateException e) {
            CLog.v(TAG, "setupPicasso: already done");
        }
    }

    @Override
    public boolean showTargetView(@NonNull String key) {
        // Opening the promo code target view records in AppPrefs that the promo was clicked, even
        // when its content turns out to be missing.
        if (key.equals("TARGET_VIEW_PROMO_CODE")) {
            getResources();
            SharedPreferences.Editor edit = AppPrefs.get().edit();
            edit.putBoolean(PREF_PROMO_CLICKED, true);
            edit.apply();
        }

        String targetViewContent = MarketingMaterialsManager.get(this).getTargetViewContent(key);
        // Returns false and logs when the marketing manager has no content for the key; otherwise
        // the content is built into a web view and shown with the key as its tag.
        if (targetViewContent != null) {
            View webViewUp = getWebView(targetViewContent);
            showWebView(webViewUp, key);
            return true;
        }
        CLog.e(TAG, "No target view content for key " + key, null);
        return false;
    }


    /**
     * The TAG parameter shadows the class constant, so these log lines carry the caller's tag; the
     * int and long overloads below work the same way.
     */
    public void putSharedPreference(String key, boolean value, String TAG) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
        CLog.v(TAG, "put k=" + key + " v=" + value);
    }

    public void putSharedPreference(String key, int value, String TAG) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
        CLog.v(TAG, "put k=" + key + " v=" + value);
    }

    public void putSharedPreference(String key, long value, String TAG) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
        CLog.v(TAG, "put k=" + key + " v=" + value);
    }

    public void updateUserActivityPermissionRequestBalance(int delta) {
        // The delta is added as given; a balance above 0 allows more requests, so 1 plus DECREMENT
        // gives 0 and stops them.
        mActivityPermissionRequestBalance += delta;
    }

    public void updateLocationPermissionRequestBalance(int delta) {
        mLocationPermissionRequestBalance += delta;
    }

    @Override
    public void showFragment(String tag, Bundle bundle) {
        // Dialog tags are shown through the support fragment manager under the tag, with the
        // bundle attached only when non-null; a tag in the set without a branch throws.
        if (mDialogFragmentTags.contains(tag)) {
            InvitationsDialogFragment dialogFragment = null;
            if (tag.equals("InvitationsDialogFragment")) {
                dialogFragment = new InvitationsDialogFragment();
            }
            if (dialogFragment != null) {
                if (bundle != null) {
                    dialogFragment.setArguments(bundle);
                }
                dialogFragment.show(getSupportFragmentManager(), tag);
            } else {
                throw new IllegalStateException("No dialog fragment defined for tag: " + tag);
            }
        } else if (mActivityTags.contains(tag)) {
            // Activity tags start their activity and ignore the bundle; every other tag goes to
            // the superclass fragment handling.
            switch (tag) {
                case "TrackMyVehiclesActivity":
                    startActivity(new Intent(this, TrackMyVehiclesActivity.class));
                    break;
                default:
                    throw new IllegalStateException("No activity defined for tag: " + tag);
            }
        } else {
            super.showFragment(tag, bundle);
        }
    }

    @Override
    public void showFragment(String tag) {
        // The cast picks the Bundle overload, so this call does not recurse into itself.
        showFragment(tag, (Bundle) null);
    }

    @Override
    public void onPageSelected(int pagePosition, int prevIndex) {
        // Acts only with branding on; selecting page 1 asks the trips tab, if it is a
        // TripListFragment, to reset its scroll.
        if (!ConfigUtils.isBrandingFeatureEnabled(this, BrandingFeatures.BRANDING)) {
            return;
        }

        if (pagePosition == 1) {
            TabFragment fragment = (TabFragment) getSupportFragmentManager().findFragmentByTag("TabFragment");
            if (fragment != null) {
                Fragment tripsTab = fragment.getFragmentAtPosition(pagePosition);
                if (tripsTab instanceof TripListFragment) {
                    ((TripListFragment) tripsTab).resetScrollIfNeeded();
                }
            }
        }
    }

    public boolean shouldShowRestrictionLockout() {
        // Either value may be null, which counts as false. The lockout needs the config on, the
        // device background-restricted, the preference set (default true, re-armed on pause) and
        // an authenticated user.
        Boolean configEnabled = ConfigUtils.isConfigEnabled(this, getString(R.string.mobile_config_key_background_restriction_enabled), R.bool.default_background_restriction_enabled);
        Boolean isRestricted = BatteryOptimizationUtils.isBackgroundRestricted(this);
        boolean enabled = configEnabled != null && configEnabled && isRestricted != null && isRestricted && Sp.get(this).getBoolean(PREF_SHOW_RESTRICTION_LOCKOUT, true);
        return isAuthenticated() && enabled;
    }

    public boolean getFirstAuthenticationToggle() {
        return mFirstAuthenticationToggle;
    }

    public synchronized void fetchDiscountData(final Profile profile) {
        // Calls made while a poll is in flight are dropped.
        if (fetchingDiscount) {
            return;
        }
        final DiscountManager discountManager = getDiscountManager();
        // getDiscountManager returns null in this class, so nothing is fetched unless a subclass
        // supplies a manager.
        if (discountManager == null) {
            return;
        }
        // The manager decides whether a poll is due. The poll runs on io, the flag is reset in
        // doFinally whatever the outcome, and errors are only logged.
        if (discountManager.shouldPollApi(this)) {
            fetchingDiscount = true;
            io.reactivex.disposables.Disposable mDiscountDisposable = io.reactivex.Completable.fromRunnable((Runnable) () -> discountManager.pollDiscountData(this, profile))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally((io.reactivex.functions.Action) () -> fetchingDiscount = false)
                    .subscribe(() -> {
                        // do nothing
                    }, (throwable) -> CLog.e(TAG, "Error while fetching discount " + throwable.getLocalizedMessage(), null));
            mAppCompositeDisposable.add(mDiscountDisposable);
        }
    }

    public DiscountManager getDiscountManager() {
        // Returns null here; a subclass provides the manager to turn on discount polling.
        return null;
    }

    public DataCache getDataCache() {
        DwApplication application = (DwApplication) getApplication();
        // Returns the static global cache shared through DwApplication.
        return DwApplication.mGlobalDataCache;
    }


    public void fetchServerTime() {
        // The header map from a GET to the time endpoint is scanned for the timestamp header,
        // matched exactly including case. Its first value is parsed as a long and stored as
        // SERVER_TIMESTAMP; on failure this is logged and the stored value is kept.
        io.reactivex.disposables.Disposable mTimeDisposable = Single.fromCallable(() ->
                NetworkingUtils.retrieveResponseHeadersOfGetCall("/mobile/v3/get_time", AppConfiguration.getConfiguration(getApplicationContext()))
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe((serverDate) -> {
                    for (Map.Entry<String, List<String>> entry : serverDate.entrySet()) {
                        if (entry.getKey() != null && entry.getKey().equals("X-Cmt-Timestamp") && entry.getValue().size() > 0 && entry.getValue().get(0) != null) {
                            AppPrefs.get().edit().putLong(SERVER_TIMESTAMP, Long.parseLong(entry.getValue().get(0))).apply();
                        }
                    }
                }, throwable -> CLog.e(TAG, "Unable to retrieve the server timestamp, so device timestamp will be considered as the current timestamp", null));
        if (mAppCompositeDisposable != null && !mAppCompositeDisposable.isDisposed()) {
            mAppCompositeDisposable.add(mTimeDisposable);
        }
    }

    /**
     * A valid index with a non-null badge takes the badge branch; for example, with 3 badges,
     * index 3 takes the placeholder branch.
     */
    public void fillBadge(int badgeIndex, List<Badge> badges, ImageView imageView) {
        // Index badgeIndex must be inside the list and point to a non-null badge. Otherwise the placeholder
        // image is shown.
        if (badges != null && badges.size() > badgeIndex && badges.get(badgeIndex) != null) {
            final Badge badge = badges.get(badgeIndex);
            // The marketing manager fills in the badge before its fields are read.
            MarketingMaterialsManager.get(this).fill(badge);
            // No image is loaded here for an unachieved badge, but it still gets the click dialog.
            if (badge.isAchieved()) {
                RequestCreator picassoBuilder = Picasso.with(this).load(badge.achievedUrl);
                // Requests are tagged with TAG so they can be paused or cancelled as a group.
                picassoBuilder.tag(TAG);
                picassoBuilder.fit();
                picassoBuilder.into(imageView, null);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                    DialogFragment dialog = BadgeDialog.newInstance(badge.title, badge.text, badge.achievedUrl, badge.summary, badge.isAchieved(), getApplicationContext(), getModel(), false);
                    dialog.show(fm, TAG);
                    // The dialog is also posted on the bus after it is shown.
                    BusProvider.getInstance().post(dialog);
                }
            });
        } else {
            RequestCreator picassoBuilder = Picasso.with(this).load(R.drawable.achievement_no_data);
            picassoBuilder.tag(TAG);
            picassoBuilder.into(imageView, null);
            // The placeholder path removes any listener left over from an earlier badge, which
            // matters when the same ImageView is reused.
            imageView.setOnClickListener(null);
        }
    }
}
