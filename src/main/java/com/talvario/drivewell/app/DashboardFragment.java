/*
 * Drives the dashboard screen. onCreate registers one card manager per card id, and
 * onActivityCreated binds the banner and score views, adds the enabled cards in the order of the
 * dashboard_card_order array and picks the rating mode; runtime configuration later hides any card
 * it does not list. Between onResume and onPause an inner Subscriber is registered on the shared
 * bus and reacts to user-summary, vehicle, device-state and friend-request events. onResume also
 * walks the permission and lockout gates, pulls a fresh user summary and updates the trial banner.
 * One-off dialogs wait in a weight-ordered queue: onResume runs its head only while no queued
 * action has run yet, and each permission result runs one more.
 */
package com.talvario.drivewell.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.DashScoreAdapter;
import com.talvario.drivewell.adapters.DashScoreAdapterIF;
import com.talvario.drivewell.adapters.GeocodeAdapter;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.drivewell.cards.AchievementsCardManager;
import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.cards.DistractionCardManager;
import com.talvario.drivewell.cards.FamilySharingCardManager;
import com.talvario.drivewell.cards.LatestTripCardManager;
import com.talvario.drivewell.cards.LeaderboardCardManager;
import com.talvario.drivewell.cards.PersonalInsightsCardManager;
import com.talvario.drivewell.cards.RewardsCardManager;
import com.talvario.drivewell.cards.StreaksCardManager;
import com.talvario.drivewell.cards.TrendsCardManager;
import com.talvario.drivewell.cards.mileagecards.credit.MileageCreditCard;
import com.talvario.drivewell.cards.mileagecards.history.MileageCreditHistoryCard;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.groups.Invitation;
import com.talvario.drivewell.managers.AppExperienceManager;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.configuration.DashboardConfig;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.drivewell.util.WeightedRunnable;
import com.talvario.drivewell.widgets.BatteryWarningTextView;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.DwWebView;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.drivewell.widgets.GpsWarningTextView;
import com.talvario.drivewell.widgets.PhysicalActivityWarningTextView;
import com.talvario.drivewell.widgets.RatingDialog;
import com.talvario.drivewell.widgets.TagConnectionStateTextView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CompetitionMode;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriverSchedule;
import com.talvario.sdk.types.FriendRequest;
import com.talvario.sdk.types.FriendRequestsResponse;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.UserSummary;
import com.talvario.sdk.types.UserSummaryResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.PermissionUtils;
import com.squareup.otto.Subscribe;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends DwFragment implements ActivityCompat.OnRequestPermissionsResultCallback
{
    public static final String TAG = "DashboardFragment";

    /**
     * Read by getDelay and cleared in onResume right after the delay is taken, so setting it
     * affects only the next resume's friend-request pull.
     */
    public static boolean FORCE_REFRESH = false;

    /**
     * Preference key whose presence, not its value, marks the intro popup as handled; onResume
     * writes it even when there is no popup text.
     */
    public static final String DASH_INTRO_POPUP_SHOWN = "DASH_INTRO_POPUP_SHOWN";

    public final int SPEEDO_INDEX = 1;

    public GeocodeAdapter mGeocodeAdapter;
    public DashScoreAdapterIF mDashScoreAdapter;
    public TagConnectionStateTextView mTagConnectionStateTextView;
    public BluetoothWarningTextView mBtWarningTextView;
    public GpsWarningTextView mGpsWarningTextView;
    public PhysicalActivityWarningTextView mPhysicalActivityWarningTextView;
    public TextView mDashTrialEndingTextView;
    public BatteryWarningTextView mBatteryWarningTextView;
    public LinearLayout mDashboardContainer;
    public LayoutInflater mInflater;
    public View mMessageLayout;
    public LinearLayout mTicketsLayout;
    public LinearLayout tripMeterCard;
    public View mScoreLayout;
    public TextView mFleetDashScoredDistanceTitle;
    public TextView mFleetDashSummaryTripsTitle;
    public ViewGroup mScoredDistanceContainer;
    public ViewGroup mScoredTripsContainer;
    /**
     * -1 means no score is known yet. onResume resets it before reapplying the cached summary, and
     * onUserSummaryChanged sets it only from cached or successful summaries.
     */
    public float mUserScore = -1f;
    /**
     * Limits the friend-request dialog to one per fragment instance; nothing in this class sets it
     * back to false.
     */
    public boolean mFriendRequestShown = false;
    public boolean mIsFleetMilesLayoutEnabled = false;
    /**
     * Copied from the activity's first-authentication toggle in onActivityCreated. When true, the
     * permission screens receive IS_REGISTRATION and the toggle is cleaned on the activity.
     */
    public boolean mIsAfterRegistrationP = false;
    /**
     * Set from a resource flag in onCreate, before initializeComponents runs. When false, the
     * score adapter and the you/fleet toggle are never bound, and every use of them in this class
     * is guarded by this flag.
     */
    public boolean mIsSpeedoCardEnabled = true;
    /**
     * When true, showStateBanners skips the bluetooth and physical-activity banners, and a
     * bluetooth change goes to the activity's permission lockout handling instead.
     */
    public boolean mIsAndroid11 = false;

    public static final String IS_REGISTRATION = "IS_REGISTRATION";
    /**
     * OLD shows RatingDialog after badge milestones, NEW passes the summary to
     * AppExperienceManager, and NONE shows nothing. onActivityCreated assigns NEW after OLD, so
     * NEW wins when both are configured.
     */
    protected enum RATING_TYPE {
        OLD,
        NEW,
        NONE
    }
    /**
     * Created in onCreate through getSubscriber, so the handler type can be replaced. It is
     * registered on the bus in onResume after the authentication check and unregistered in onPause
     * behind the same check.
     */
    public Subscriber mSubscriber;
    public AppExperienceManager appExperienceManager;
    public RATING_TYPE ratingType = RATING_TYPE.NONE;
    /**
     * Looked up only when the score card is enabled. Its checked state selects team figures over
     * personal ones.
     */
    public CompoundButton mYouFleetToggle;

    /**
     * Holds the invitation-sync subscription while the sync is in flight. Error and completion set
     * it to null, and onPause disposes it so completion cannot open the invitations dialog after
     * the fragment has paused.
     */
    public Disposable mInvitationsDisposable = null;

    /**
     * Build.VERSION_CODES.Q is API 29, so this is true on Android 10 and later; it selects
     * full-screen permission fragments over simple dialogs.
     */
    public final boolean mShouldShowFullPermissionWarnings = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    /**
     * Keeps the location-permission dialog from being queued more than once per fragment instance,
     * since onResume calls requestPermissions on every resume.
     */
    public boolean mHasShownLocationPermissionDialog = false;
    /**
     * Action ids for the weighted queue. Reusing an id lets queueWeightedActionOnce skip a dialog
     * that was already queued or has already run.
     */
    public static final String KEY_LOCATION_PERM_POPUP_DIALOG = "LOCATION-PERMISSION-POPUP-DIALOG";
    public static final String KEY_POST_REGISTRATION_WELCOME_DIALOG = "POST-REGISTRATION-WELCOME-DIALOG";

    // Actions waiting to run, ordered by weight
    public PriorityQueue<WeightedRunnable> mPrioritizedActionQueue =
            new PriorityQueue<>(10, WeightedRunnable.getComparator());
    // Counts times each event has run in the queue
    public ConcurrentHashMap<String, Integer> mWeightedActionRunCount = new ConcurrentHashMap<>();

    /**
     * Filled lazily by setTicketDisplay, with index 0 as the ones digit up to index 4 as the
     * ten-thousands digit; onPause sets it back to null.
     */
    public TextView[] digitsViews = null;
    /**
     * Holds the latest badge time once the badge-based rating dialog has been shown. The dialog is
     * offered only while this is 0, so a badge without a date stores 0 and leaves the dialog
     * eligible again.
     */
    public static final String PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE = "PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE";
    /**
     * Holds the time the promo-triggered rating dialog was shown; any non-zero value stops it from
     * showing again.
     */
    public static final String PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE = "PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE";

    // This map associates the card ids with their respective managers
    public HashMap<String, DashboardCardManager> mDashboardCardMap = new HashMap<>();

    protected class Subscriber {
        public Subscriber() {}

        /**
         * Only tag-based accounts that have not skipped tag setup react here. A null or empty
         * vehicle list becomes an empty list, so checkTagLinkingWarning takes its zero-vehicle
         * path instead of returning early on null.
         */
        @Subscribe
        public void onVehiclesResponse(Vehicles response) {
            CLog.v(TAG, "onVehiclesResponse " + response);
            if (response.isSuccess) {
                List<Vehicle> vehicles = (null == response.vehicles || 0 == response.vehicles.size())?(new ArrayList<Vehicle>()):response.vehicles;

                if ((mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG)
                        && !mActivity.getSharedPreferences().contains("ENABLE_TAG_SKIPPED")) {
                    // response for vehicle tag users
                    checkTagLinkingWarning(vehicles);
                }
            }
        }

        /**
         * Handles every summary, cached or fresh. It calls the notify hook first, updates the
         * score card, the you/fleet toggle and the rating flow only for cached or successful
         * summaries, then handles the dashboard note and, for competition accounts, the ticket
         * counter.
         */
        @Subscribe
        public void onUserSummaryChanged(UserSummary userSummary) {
            CLog.v(TAG, "onUserSummaryChanged " + userSummary);
            notifyChangeInUserSummary();
            if (userSummary.isCached() || userSummary.isSuccess) {
                if (mIsSpeedoCardEnabled) {
                    // A checked toggle shows the team figures; an unchecked one shows the user's
                    // own.
                    if (mYouFleetToggle.isChecked()) {
                        mDashScoreAdapter.setTeam(userSummary.team);
                    } else {
                        mDashScoreAdapter.set(userSummary);
                    }

                    // The toggle appears only when the summary carries a team and the resource
                    // flag allows it. The listener is replaced on each summary, so a switch always
                    // uses the latest userSummary.
                    if (userSummary.team != null && mActivity != null && mActivity.getResources().getBoolean(R.bool.enableFleetTeamSwitch)) {
                        mYouFleetToggle.setVisibility(View.VISIBLE);
                        mYouFleetToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton view, boolean checked) {
                                if (checked) {
                                    mDashScoreAdapter.setTeam(userSummary.team);
                                    mYouFleetToggle.setTextColor(ContextCompat.getColor(mActivity, R.color.fleet_red));
                                    // With this flag set, checked shows the miles and trips labels
                                    // and unchecked shows the driving-trip and non-car-trip
                                    // labels. The trips label is left untouched when the percent
                                    // view is enabled.
                                    if (mActivity != null && mActivity.getResources().getBoolean(R.bool.isFleetToggleScoredMiles)) {
                                        mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_miles);
                                        if (!isPercentViewEnabled()) {
                                            mFleetDashSummaryTripsTitle.setText(R.string.dash_summary_trips);
                                        }
                                    }
                                } else {
                                    mDashScoreAdapter.set(userSummary);
                                    mYouFleetToggle.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
                                    if (mActivity != null && mActivity.getResources().getBoolean(R.bool.isFleetToggleScoredMiles)) {
                                        mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_driving_trips);
                                        if (!isPercentViewEnabled()) {
                                            mFleetDashSummaryTripsTitle.setText(R.string.dash_summary_non_car_trips);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        mYouFleetToggle.setVisibility(View.GONE);
                    }
                }

                if (userSummary.tripMetrics != null) {
                    if(ratingType == RATING_TYPE.OLD) {
                        // The old rating flow requires that the dialog was never shown and that
                        // APP_OPEN_COUNT is a positive multiple of 4. Counts of 4 and 8 pass; 0
                        // and 6 do not.
                        if (mActivity.getSharedPreferences().getLong(PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE, 0) == 0 &&
                                mActivity.getSharedPreferences().getInt("APP_OPEN_COUNT", 0) % 4 == 0 &&
                                mActivity.getSharedPreferences().getInt("APP_OPEN_COUNT", 0) > 0) {
                            // It further needs more than 4 trips, enough scored distance and a
                            // latest badge. The badge date stored afterwards blocks this path from
                            // then on.
                            if (userSummary.tripMetrics.totalTrips > 4 &&
                                    userSummary.tripMetrics.userScoreKm > 40.24 && //Score >25 miles
                                    userSummary.latestBadge != null) {
                                RatingDialog.newInstance(mActivity)
                                        .show(mActivity.getFragmentManager(), "RatingDialog");

                                SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
                                Date latestBadgeDate = userSummary.latestBadge.date;
                                long latestBadgeDateAsLong = 0;
                                if (latestBadgeDate != null) {
                                    latestBadgeDateAsLong = latestBadgeDate.getTime();
                                }
                                editor.putLong(PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE, latestBadgeDateAsLong);
                                editor.apply();
                            }
                        }
                    } else if(ratingType == RATING_TYPE.NEW) {
                        // The new flow requires a loaded profile with a registration date, and
                        // then hands the summary to AppExperienceManager.
                        if(mActivity != null && mActivity.mProfile != null && mActivity.mProfile.registrationDate != null) {
                            appExperienceManager.showAppExperiencePopupBasedOnConstraints(userSummary);
                        }
                    }
                } else {
                    CLog.w(TAG, "userSummary.tripMetrics is null.  Bypassing app rating dialog");
                }
                mUserScore = userSummary.score;
            }

            // Runs for every summary, but handleDashboardNote acts only on fresh successful ones,
            // so a cached summary leaves the current note as it is.
            handleDashboardNote(userSummary);

            if (mModel.getAccountManager().isCompetition()) {
                displayTickets(userSummary.tickets, mTicketsLayout);
            }
        }

        public void handleDashboardNote(UserSummary userSummary) {
            if (!userSummary.isCached() && userSummary.isSuccess) {
                handleDashboardNoteOperations(userSummary);
            }
        }

        /**
         * A non-empty note is loaded as HTML into the web view inside the message layout, which is
         * created on demand. A missing, null or empty note hides the layout if one exists.
         */
        public void handleDashboardNoteOperations(UserSummary userSummary) {
            CLog.i(TAG, "Using cached version of userSummary: " + userSummary.isCached());
            if (userSummary.dashboardNote != null) {
                if (userSummary.dashboardNote.contents != null) {
                    if (!userSummary.dashboardNote.contents.isEmpty()) {
                        CLog.i(TAG, "onUserSummaryChanged with dashboard note: " + userSummary.dashboardNote.contents);

                        // Must come before the web view lookup: getMessageLayout inserts the
                        // layout into the container, and the lookup searches the whole fragment
                        // view.
                        mMessageLayout = getMessageLayout();
                        WebView webView = (DwWebView) mFragmentView.findViewById(R.id.dash_message_webview);
                        webView.setWebViewClient(new DwWebViewClient(mActivity));
                        configureWebView(webView);
                        // The note HTML is loaded with an empty base URL and no history URL, and
                        // decoded as UTF-8.
                        webView.loadDataWithBaseURL("", userSummary.dashboardNote.contents, "text/html; charset=UTF-8", "UTF-8", null);
                        mMessageLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
            if (mMessageLayout != null) {
                mMessageLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Starts from resource defaults and overrides them from the JSON held under the
         * dashboard-notes key of the client configuration. Does nothing when the fragment is not
         * attached, so the web view keeps its own settings.
         */
        private void configureWebView(WebView webView) {
            if (!isAdded()) {
                return;
            }

            WebSettings webSettings = webView.getSettings();

            boolean javaScriptEnabled = mActivity.getResources().getBoolean(R.bool.javaScriptEnabled);
            int minDashboardNotesHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.dash_note_min_height);

            ClientConfigurationManager clientConfigManager = DwApplication.mClientConfigManager;
            if (clientConfigManager != null && clientConfigManager.hasKey(getString(R.string.mobile_config_key_dashboard_notes_settings))) {
                try {
                    JSONObject jsonObject = new JSONObject(DwApplication.mClientConfigManager.getString(getString(R.string.mobile_config_key_dashboard_notes_settings)));

                    if (jsonObject.has(getString(R.string.mobile_sub_config_js_enabled))) {
                        // Only the integer 1 enables JavaScript; any other number disables it.
                        javaScriptEnabled = jsonObject.getInt(getString(R.string.mobile_sub_config_js_enabled)) == 1;
                    }

                    if (jsonObject.has(getString(R.string.mobile_sub_config_min_height))) {
                        minDashboardNotesHeight = jsonObject.getInt(getString(R.string.mobile_sub_config_min_height));
                        // The configured height is in dp and is converted to pixels. For example,
                        // 100 at density 2.0 gives 200 px.
                        minDashboardNotesHeight = Math.round(minDashboardNotesHeight * getResources().getDisplayMetrics().density);
                    }
                } catch (JSONException e) {
                    // Values read before the failure keep their values, so a bad min height still
                    // leaves an already parsed JavaScript setting in place.
                    CLog.e(TAG, " Unable to extract dashboard notes settings from mobile config. Using default values", e);
                }
            }

            webView.setMinimumHeight(minDashboardNotesHeight);
            webSettings.setJavaScriptEnabled(javaScriptEnabled);
        }

        @Subscribe
        public void onDriverSchedule(DriverSchedule schedule) {
            CLog.v(TAG, "onDriverSchedule " + schedule);
            TextView offDutyTextView = (TextView) mFragmentView.findViewById(R.id.dashOffDutyTextView);
            // The off-duty banner shows only for OFF_DUTY; any other schedule hides it.
            offDutyTextView.setVisibility(schedule == DriverSchedule.OFF_DUTY?View.VISIBLE:View.GONE);
        }

        @Subscribe
        public void onTagStateChanged(TagStateChange stateChange) {
            CLog.v(TAG, "onTagStateChanged " + stateChange);
            mTagConnectionStateTextView.refresh();
        }

        @Subscribe
        public void onBluetoothStateChanged(Device.BluetoothState state) {
            CLog.v(TAG, "onBluetoothStateChanged " + state);

            //populate bluetooth warning banner or remove it if bluetooth is turned on.
            if (mIsAndroid11) {
                // On the Android 11 path a bluetooth change goes to the activity's lockout
                // handling rather than to the banner. The tag banner is refreshed either way.
                mActivity.handlePermissionLockout();
            } else {
                mBtWarningTextView.refresh();
            }
            mTagConnectionStateTextView.refresh();

        }

        @Subscribe
        public void onWiFiStateChanged(Device.WiFiState state) {
            CLog.v(TAG, "onWiFiStateChanged " + state);
            // NOOP
            // could show a warning banner if wifi is off on the dashboard
        }

        @Subscribe
        public void onLocationProviderChanged(Device.NetlocProviderChange change) {
            CLog.v(TAG, "onLocationProviderChanged " + change);
            // Both provider-change events refresh the GPS banner and let the account manager
            // decide whether to push an initial location.
            mGpsWarningTextView.refresh();
            mModel.getAccountManager().pushInitialLocationIfNecessary();
        }

        @Subscribe
        public void onLocationProviderChanged(Device.GPSProviderChange change) {
            CLog.v(TAG, "onLocationProviderChanged " + change);

            // populate GPS warning banner or remove it if GPS is turned on.
            mGpsWarningTextView.refresh();

            mModel.getAccountManager().pushInitialLocationIfNecessary();
        }

        @Subscribe
        public void onFriendRequestsResponse(FriendRequestsResponse friendRequestsResponse) {
            // Only a successful response with at least one received request opens a dialog, and
            // only once per fragment instance.
            if (friendRequestsResponse.isSuccess) {
                if (friendRequestsResponse.requestsReceived != null && friendRequestsResponse.requestsReceived.size() != 0) {
                    if (!mFriendRequestShown) {
                        mFriendRequestShown = true;

                        // get a random friend request to show
                        Collections.shuffle(friendRequestsResponse.requestsReceived);
                        // The shuffle reorders the response's own list in place before the first
                        // entry is taken.
                        final FriendRequest request = friendRequestsResponse.requestsReceived.get(0);

                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(R.string.dashFriendRequestTitle);
                        builder.setMessage(String.format(Locale.getDefault(), getString(R.string.dashFriendRequestBody), request.fromName));
                        builder.setPositiveButton(R.string.dashFriendRequestAccept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int pos) {
                                // Accept and ignore both send the invite id with a null callback
                                // and close the dialog without waiting for a result.
                                mModel.getFriendManager().pushAcceptFriendInvite(request.inviteId, null);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.dashFriendRequestIgnore, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int pos) {
                                mModel.getFriendManager().pushIgnoreFriendInvite(request.inviteId, null);
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                }
            }
        }

        @Subscribe
        public void onSuspendEndDate(final StandbyEndDate sed) {
            final TextView view = (TextView) mFragmentView.findViewById(R.id.dashSuspendTextView);
            if (sed.endDate != null) {
                LocalDate today = new LocalDate();
                LocalDate then = new LocalDate(sed.endDate);
                // daysBetween(then, today) is 0 when the end falls on today, so only the time is
                // shown. Any other day, for example tomorrow giving -1, shows a short date.
                int daysBetween = Days.daysBetween(then, today).getDays();
                DateFormat df;
                if (daysBetween == 0) {
                    df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                } else {
                    df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                }
                view.setText(String.format(getString(R.string.dashSuspendBanner), df.format(sed.endDate)));
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.showFragment("SettingsFragment");
                    }
                });
            } else {
                view.setVisibility(View.GONE);
            }
        }

        @Subscribe
        public void onBatteryStateChanged(BatteryState bs) {
            CLog.v(TAG, "onBatteryStateChanged " + bs);
            mBatteryWarningTextView.refresh();
        }

        @Subscribe
        public void onCompetitionModeChange(CompetitionMode competitionMode) {
        }
    }

    /**
     * Empty hook called at the start of every onUserSummaryChanged, before the cached-or-success
     * check.
     */
    public void notifyChangeInUserSummary() {
    }

    /**
     * Returns false here; onResume calls it with null when no summary is cached.
     */
    public boolean setAchievements(Badge latestBadge) {
        return false;
    }

    /**
     * FORCED while FORCE_REFRESH is set, otherwise OK. onResume reads this before clearing the
     * flag.
     */
    public Delay getDelay() {
        return FORCE_REFRESH?Delay.FORCED:Delay.OK;
    }

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        CLog.v(TAG, "DashboardFragment newInstance");
        return fragment;
    }

    /**
     * Make sure that if the main view changes, its children are updated here
     * @return layout container of the dashboard
     */
    public LinearLayout getContainer() {
        // Null until onActivityCreated binds the container.
        return mDashboardContainer;
    }

    /**
     * Get a message_layout view
     *
     * Some implementations may add the message_layout to the dashboard via some intermediate layout.
     * Overriding this method allows the child class to vary where the message_layout is displayed.
     */
    public View getMessageLayout() {
        // Rebuilds the layout when none exists or when its web view is no longer in the fragment
        // view, for example after the view was recreated. The fresh layout is inflated without a
        // parent so addDashboardNote can add it.
        if(mMessageLayout == null || mFragmentView.findViewById(R.id.dash_message_webview) == null) {
            mMessageLayout = mInflater.inflate(R.layout.message_layout, null);
            addDashboardNote();
            CLog.v(TAG, "Created message layout");
        }
        return mMessageLayout;
    }

    public void addDashboardNote() {
        // Inserts at position 2. The container needs at least two children already, otherwise
        // addView throws IndexOutOfBoundsException.
        mDashboardContainer.addView(mMessageLayout, 2);
    }

    /**
     * Meant to be overriden so the subclass can add custom cards to the top of the format.
     */
    public void addCustomTopCard() {}

    /**
     * Factory used by registerDashboardCardManagers. Overriding it swaps the card implementation
     * under the same key; the streaks factory below works the same way.
     */
    public DashboardCardManager getRewardCardManager() {
        return new RewardsCardManager();
    }

    public DashboardCardManager getStreaksCardManager() {
        return new StreaksCardManager();
    }

    /**
     * Gets the list of variable cards that should appear on the dashboard. The
     * dashboard_card_order string array defines the order of the cards. This
     * method iterates through the cards in order and adds them; the custom
     * card is added where its id appears in the order.
     *
     *
     * @param container - the various cards will be added to this layout
     */
    public void addVariableDashboardCards(ViewGroup container) {
        // Guards the getResources and getString calls below, which throw when the fragment has no
        // host.
        if (getActivity() == null) {
            throw new IllegalStateException("Can't call 'addVariableDashboardCards' until activity is created");
        }

        String[] topCardOrder = getResources().getStringArray(R.array.dashboard_card_order);

        for (String key : topCardOrder) {
            // Keys missing from the map, such as cards whose config flag was off at registration,
            // fall through to the custom-card check or a warning.
            DashboardCardManager manager = mDashboardCardMap.get(key);
            if (manager != null) {
                if (manager.isEnabled()) {
                    // Top cards go to index 0 and the others to the end, so later top cards end up
                    // above earlier ones. With an existing child X and the order A (top), B, C
                    // (top), the container becomes C, A, X, B.
                    container.addView(
                            manager.onActivityCreated(this, container),
                            manager.isTopCard() ? 0 : container.getChildCount());
                } else {
                    // Disabled managers are skipped, for example the family card when
                    // configureDashboardCardManagers has turned it off.
                    CLog.v(TAG, "Skipped loading dashboard card: " + key);
                }
            } else if (key.equals(getString(R.string.card_id_custom))) {
                // Custom card
                addCustomTopCard();
            } else {
                CLog.w(TAG, "Unregistered dashboard card key: " + key);
            }
        }
    }

    /**
     * Hides all five banners. onResume calls it before refreshing them, and onPause hides them
     * again.
     */
    private void hideWarningBanners() {
        mTagConnectionStateTextView.setVisibility(View.GONE);
        mBtWarningTextView.setVisibility(View.GONE);
        mGpsWarningTextView.setVisibility(View.GONE);
        mBatteryWarningTextView.setVisibility(View.GONE);
        mPhysicalActivityWarningTextView.setVisibility(View.GONE);
    }

    /**
     * Only refresh can bring a banner back after hideWarningBanners. On the Android 11 path the
     * bluetooth and physical-activity banners therefore stay hidden.
     */
    public void showStateBanners() {
        mTagConnectionStateTextView.refresh();
        mGpsWarningTextView.refresh();
        if (!mIsAndroid11) {
            mBtWarningTextView.refresh();
            mPhysicalActivityWarningTextView.refresh();
        }
    }

    /**
     * Runs before the view exists. It sets the layout id, reads the score-card flag that
     * initializeComponents needs, and fills the card map that onActivityCreated reads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_dashboard;
        mIsSpeedoCardEnabled = getResources().getBoolean(R.bool.isDashScorecardEnabled);
        mSubscriber = getSubscriber();
        registerDashboardCardManagers();
    }

    public Subscriber getSubscriber() {
        return new Subscriber();
    }

    /**
     * Order matters here. initializeComponents needs the flag set in onCreate,
     * configureDashboardCardManagers must disable cards before addVariableDashboardCards inflates
     * them, and the container and inflater must be bound before any cards or note layout are
     * added.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appExperienceManager = new AppExperienceManager(mActivity);
        mIsFleetMilesLayoutEnabled = getResources().getBoolean(R.bool.enableFleetDashboardDistanceLayout);
        mTitle = mActivity.getAppTitle();
        initializeComponents();
        configureDashboardCardManagers();
        mIsAfterRegistrationP = mActivity.getFirstAuthenticationToggle();
        mIsAndroid11 = Utils.useAndroid11(mActivity);
        // The gyro warning is skipped for tag-based accounts.
        if (!mModel.getAccountManager().isTagUser()) {
            showGyroWarning();
        }

        mDashboardContainer = (LinearLayout)mFragmentView.findViewById(R.id.dashboard_container);
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        addVariableDashboardCards(mDashboardContainer);

        // cache the view of the overall score layout
        if (mIsSpeedoCardEnabled) {
            mScoreLayout = mFragmentView.findViewById(R.id.dashScoreLayout);
            if(getResources().getBoolean(R.bool.isSpeedoCardLinkedToTrends)){
                mScoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Trends opens when the trends card is present and not blank, or when the
                        // card is absent but the More screen lists TrendsFragment and the activity
                        // has trends data. A card that is present but blank always gives the
                        // no-trends alert.
                        if (isCardPresent(R.string.card_id_trends) && !((TrendsCardManager) getCardManager(R.string.card_id_trends)).isBlank()) {
                            mActivity.showFragment("TrendsFragment");
                        } else if (!isCardPresent(R.string.card_id_trends) && isTrendsOptionPresentInMoreScreen()&&(mActivity.isTrendsDatapresent)) {
                            mActivity.showFragment("TrendsFragment");
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setMessage(getString(R.string.dash_no_trends));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            alertDialog.show();
                        }
                    }
                });
            }
            mFleetDashScoredDistanceTitle = (TextView) mFragmentView.findViewById(R.id.scored_distance_label);
            mFleetDashSummaryTripsTitle = (TextView) mFragmentView.findViewById(R.id.scored_trips_label);
            mScoredTripsContainer = (ViewGroup) mFragmentView.findViewById(R.id.scored_trips_container);
            mScoredDistanceContainer = (ViewGroup) mFragmentView.findViewById(R.id.scored_distance_container);
            mYouFleetToggle = (CompoundButton) mFragmentView.findViewById(R.id.you_fleet_toggle);

            boolean milesPreferred = mActivity.isMilesPreferred();
            // Both containers start visible. The fleet layout labels them by distance unit and
            // trips, the non-car layout by driving trips and non-car trips, and with neither
            // layout both containers are hidden.
            mScoredDistanceContainer.setVisibility(View.VISIBLE);
            mScoredTripsContainer.setVisibility(View.VISIBLE);
            if (mIsFleetMilesLayoutEnabled) {
                if (!isPercentViewEnabled()) {
                    if (milesPreferred) {
                        mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_miles);
                    } else {
                        mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_km);
                    }
                    mFleetDashSummaryTripsTitle.setText(R.string.dash_summary_trips);
                }
            } else {
                if (mActivity.getResources().getBoolean(R.bool.showNonCarTripsOnDashboard)) {
                    mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_driving_trips);
                    if (!isPercentViewEnabled()) {
                        mFleetDashSummaryTripsTitle.setText(R.string.dash_summary_non_car_trips);
                    }
                } else {
                    mScoredDistanceContainer.setVisibility(View.GONE);
                    mScoredTripsContainer.setVisibility(View.GONE);
                }
            }
        } else {
            // Without the score card the trip meter card is hidden, and mScoreLayout is not set on
            // this path.
            tripMeterCard = (LinearLayout)mFragmentView.findViewById(R.id.dashTripCard);
            tripMeterCard.setVisibility(View.GONE);
        }
        if(isRateAppOnDashBoardEnabled()){
            // The promo rating is shown once after a promo click. The click flag is cleared and
            // the current time is stored, and the stored time keeps the dialog from showing again.
            if(mActivity.getSharedPreferences().getLong(PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE, 0) == 0 && mActivity.getSharedPreferences().getBoolean("PREF_PROMO_CLICKED", false)) {
                RatingDialog.newInstance(mActivity)
                        .show(mActivity.getFragmentManager(), "RatingDialog");
                putSharedPreference("PREF_PROMO_CLICKED", false, TAG);
                SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
                editor.putLong(PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE,
                        Calendar.getInstance().getTimeInMillis());
                editor.apply();
            }
        }

        if (isRateAppOnDashBoardEnabled()) {
            ratingType = RATING_TYPE.OLD;
        }
        if(isAppExperienceDialogEnabledOnDashBoard()){
            ratingType = RATING_TYPE.NEW;
        }

        // Called last, after the cards have been added, so cards left out by runtime configuration
        // can be hidden in place.
        loadRuntimeConfiguration();
    }

    @Override
    public void loadRuntimeConfiguration() {
        subscribeToConfig(DashboardConfig.class, (dashboardConfig) -> {
            // enable or disable dashboard cards
            HashSet<String> enabledKeys = dashboardConfig.getItemSet();
            for (String cardId : mDashboardCardMap.keySet()) {
                if (!enabledKeys.contains(cardId)) {
                    DashboardCardManager managerToHide = mDashboardCardMap.get(cardId);
                    if (managerToHide.isInDashboard()) {
                        managerToHide.hide(true);
                    } else {
                        managerToHide.setEnable(false);
                    }
                }
            }
        });
    }

    /**
     * The server value wins over the resource default when the key is present. A detached fragment
     * or a missing activity gives false.
     */
    private boolean isRateAppOnDashBoardEnabled() {
        if (!isAdded()) {
            return false;
        }
        DwApp activity = mActivity;
        if (null == activity) {
            return false;
        }
        // lookup if boolean config value is available in mobile client configuration server side
        String rateAppDashBoardKey = activity.getStringForKey(R.string.mobile_config_key_enable_rate_dialog_dashboard);
        // An empty key string returns false before the resource default is even read.
        if (rateAppDashBoardKey.isEmpty()) {
            return false;
        }
        boolean isRateAppOnDashBoardEnabled = isConfigEnabled(R.bool.enableRateAppOnDashboard);
        ClientConfigurationManager clientConfigManager = DwApplication.mClientConfigManager;

        if (null != clientConfigManager && clientConfigManager.hasKey(rateAppDashBoardKey)) {
            isRateAppOnDashBoardEnabled = DwApplication.mClientConfigManager.getBoolean(rateAppDashBoardKey);
        }

        return isRateAppOnDashBoardEnabled;
    }

    /**
     * Determines whether we show the App Experience Loyalty popup or not.
     *
     * @return True if we should show the App Experience Loyalty Popup, false otherwise.
     */
    private boolean isAppExperienceDialogEnabledOnDashBoard() {
        if (!isAdded() || mActivity == null) {
            return false;
        }

        // The sub-config inside the ratings-feedback config decides, with the resource flag as its
        // default.
        return ConfigUtils.isSubConfigEnabled(mActivity.getString(R.string.mobile_config_key_app_ratings_feedback),
                mActivity.getString(R.string.mobile_sub_config_app_ratings_feedback_enabled),
                mActivity.getResources().getBoolean(R.bool.app_ratings_feedback_enabled_in_dashboard));
    }

    public boolean isTrendsOptionPresentInMoreScreen() {
        // Each name in more_item_style_order is resolved to a style of this package, and the
        // styles are scanned in that order until one names TrendsFragment.
        String[] CURRENT_ITEM_STYLE_ORDER = getResources().getStringArray(R.array.more_item_style_order);
        int[][] item_index_order = {new int[CURRENT_ITEM_STYLE_ORDER.length]};
        for (int index = 0; index < CURRENT_ITEM_STYLE_ORDER.length; ++index) {
            item_index_order[0][index] =
                    getResources().getIdentifier(
                            CURRENT_ITEM_STYLE_ORDER[index],
                            "style",
                            getContext().getPackageName()
                    );
        }

        for(int style: item_index_order[0]) {
            TypedArray itemAttributes = getContext().getTheme().obtainStyledAttributes(style, R.styleable.MoreItemAttribute);
            // index 2 holds the fragment name of the item
            String fragment = itemAttributes.getString(2);
            // The typed array is recycled before the comparison; its value has already been read.
            itemAttributes.recycle();
            if("TrendsFragment".equals(fragment)) return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs only with family sharing on. Invitations are synced on each start, and completion
        // opens InvitationsDialogFragment when any are pending.
        if (GroupManager.get().isFamilySharingEnabled()) {
            GroupManager.get().synch(GroupManager.SynchType.INVITATIONS, new Observer<GroupManager>() {
                @Override
                public void onSubscribe(Disposable d) {
                    mInvitationsDisposable = d;
                }

                @Override
                public void onNext(GroupManager groupManager) {}

                @Override
                public void onError(Throwable e) {
                    mInvitationsDisposable = null;
                    // CLog.e takes an Exception, so a Throwable that is not one is logged without
                    // it.
                    if (e instanceof Exception) {
                        CLog.e(TAG, "Error syncing invitations", (Exception) e);
                    } else {
                        CLog.e(TAG, "Error syncing invitations", null);
                    }
                }

                @Override
                public void onComplete() {
                    mInvitationsDisposable = null;
                    ArrayList<Invitation> invitations = GroupManager.get().getInvitations();
                    if (invitations != null && invitations.size() > 0) {
                        Bundle b = InvitationsDialogFragment.createInvitationArgument(invitations);
                        mActivity.showFragment("InvitationsDialogFragment", b);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Clears everything added so far, including items added by super, so the share item is the
        // only one this fragment contributes.
        menu.clear();


        if (isAdded() && getResources().getBoolean(R.bool.enableShareMenuDashboard))
            inflater.inflate(R.menu.menu_share, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The share item stays visible only when sharing is enabled and SHARE_TITLE_SCORE resolves
        // to text.
        MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
        if (null != shareMenuItem) {
            shareMenuItem.setVisible(mActivity.isShareEnabled());
            //set share title if share is enabled
            if(mActivity.isShareEnabled()){
                MarketingMaterial shareTitle = mMarketing.resolve("SHARE_TITLE_SCORE");
                if(shareTitle != null && shareTitle.text != null) {
                    shareMenuItem.setTitle(shareTitle.text);
                } else {
                    shareMenuItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            // Shares the resolved marketing texts together with the score layout view.
            mActivity.share(
                    mMarketing.resolve("SHARE_TITLE_SCORE").text,
                    mMarketing.resolve("SHARE_URL").text,
                    mMarketing.resolve("SHARE_TEXT_SCORE").text,
                    mScoreLayout);
        }
        item.getItemId();
        // Returns false in every case, so the selection is not reported as handled.
        return false;
    }

    @Override
    public void onResume() {
    	// Runs before super and outside the try, so the email prompt can appear even when the
    	// authentication check below returns early.
    	if (isConfigEnabled(R.bool.needsToShowProvidedEmail)) {
            provideUserDetails();
        }
        // The finally block runs the head of the weighted queue on every exit, including each
        // early return below.
        try {
            super.onResume();
            if (!mModel.isAuthenticated()) {
                CLog.v(TAG, "not authenticated");
                return;
            }

            // Taken before FORCE_REFRESH is cleared. It affects only the friend-request pull; the
            // summary is always pulled with FORCED.
            Delay delay = getDelay();
            onDashboardCardsResumed();
            FORCE_REFRESH = false;
            checkStandbyMode();
            // Banners are hidden first and refreshed later by showStateBanners, so every early
            // return below leaves them hidden.
            hideWarningBanners();

            // Registered before the gates, so bus events still reach the subscriber while a
            // lockout or permission screen is up.
            BusProvider.bus.register(mSubscriber);

            // The gates run in this order: activity onboarding, permission lockout, permission
            // requests, restriction lockout. Any of them ends the resume before the summary pull
            // and the banners.
            if (mActivity.activityOnboardingNotComplete()) {
                mActivity.showActivityPermissionFragment();
                return;
            } else if (mActivity.shouldShowLockout()) {
                mActivity.handlePermissionLockout();
                return;
            }

            if (requestPermissions()) {
                return;
            }

            if (mActivity.shouldShowRestrictionLockout()) {
                mActivity.handleDismissibleLockout(0);
                return;
            }

            if (!mModel.getAccountManager().isTagUser() && mActivity.shouldShowWelcomeDialog()) {
                // Queued once under its id with weight 12. Which queued dialog runs first depends
                // on WeightedRunnable's comparator.
                queueWeightedActionOnce(KEY_POST_REGISTRATION_WELCOME_DIALOG, 12, new Runnable() {
                    @Override
                    public void run() {
                        showWelcomeDialog();
                    }
                });
            }

            // get or refresh our personal summary
            final UserSummary s = mModel.getAccountManager().getUserSummary();
            mModel.getAccountManager().pullUserSummary(Delay.FORCED, new NetworkCallback<UserSummaryResponse>() {
                @Override
                public void skipped() {
                    // refresh of user summary was rejected, eg. as we're in-flight already
                    if (null != s && s.isSuccess && null != s.tripMetrics && s.tripMetrics.totalTrips > 0 ) {
                        checkAndShowFirstDriveDialogs();
                    }
                }

                @Override
                public void post(UserSummaryResponse response) {
                    if (response.isSuccess) {
                        CLog.i(NetworkCallback.TAG, "userSummaryResponse success");
                        if (null != response.tripMetrics && response.tripMetrics.totalTrips > 0 ) {
                            checkAndShowFirstDriveDialogs();
                        }
                        mSubscriber.onUserSummaryChanged(response);
                    }
                }
            });

            if (getResources().getBoolean(R.bool.enableAddFriends))
                mModel.getFriendManager().pullFriendRequests(delay, null);

            // Reset before the cached summary is reapplied. Without the score card the cached
            // summary is not applied here, so its note and tickets wait for the fresh response.
            mUserScore = -1f;

            if (null != s) {
                if(mIsSpeedoCardEnabled)
                    mSubscriber.onUserSummaryChanged(s);
            } else {
                CLog.d(TAG, "onResume userSummary is null");
                setAchievements(null);
                if(mIsSpeedoCardEnabled)
                    mDashScoreAdapter.set(null);
            }

            showStateBanners();

            // A daysLeft below 0 leaves for the expired screen. 0 shows the last-day text, 1 the
            // singular text, 2 or 3 the plural text with the number, and 4 or more hides the
            // banner.
            int daysLeft = mModel.getAccountManager().getDaysRemainingInTrial();
            if (daysLeft < 4) {
                if (daysLeft < 0) {
                    // trial has expired
                    mActivity.popBackStack(true);
                    mActivity.showFragment("TrialExpiredFragment");

                } else {
                    // fewer than 4 days left. -
                    if (daysLeft == 1) {
                        //1 day left
                        mDashTrialEndingTextView.setText(getString(R.string.dashDaysRemainingInTrialSingular));
                    } else if (daysLeft == 0) {
                        mDashTrialEndingTextView.setText(getString(R.string.dashDaysRemainingInTrialLastDay));
                    } else {
                        //X days remaining
                        mDashTrialEndingTextView.setText(String.format(getString(R.string.dashDaysRemainingInTrialPlural), daysLeft));
                    }
                    mDashTrialEndingTextView.setVisibility(View.VISIBLE);
                }
            } else {
                mDashTrialEndingTextView.setVisibility(View.GONE);
            }

            // For tag-based accounts that have not skipped setup, the cached vehicle list is
            // checked now. If none is cached, a forced vehicle pull is started instead, and
            // onVehiclesResponse applies the same conditions to vehicle responses.
            if ((mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG)
                    && !mActivity.getSharedPreferences().contains("ENABLE_TAG_SKIPPED")) {
                // show warning if we have vehicles that are not yet linked.
                List<Vehicle> vehicles = mActivity.getVehicles();
                if (vehicles != null) {
                    checkTagLinkingWarning(vehicles);
                } else {
                    // try pulling vehicles again
                    mModel.getVehicleTagsManager().pullVehicles(Delay.FORCED, null);
                }
            }

            mModel.getServiceManager().loadStandbyEndTime();

            // The flag is written even when the popup has no text, so the popup is never retried.
            if (!mActivity.getSharedPreferences().contains(DASH_INTRO_POPUP_SHOWN)) {
                MarketingMaterial dashIntroPopup = mMarketing.resolve("DASH_INTRO_POPUP");
                if (null != dashIntroPopup && null != dashIntroPopup.text && !dashIntroPopup.text.isEmpty()) {
                    mActivity.showDialog(null, dashIntroPopup.text, false, false);
                }
                putSharedPreference(DASH_INTRO_POPUP_SHOWN, true, TAG);
            }

            mModel.getServiceManager().loadBatteryState();
        }
        finally {
            processFirstWeightedAction();
        }
    }

    /**
     * Compares with the count last stored in preferences. An unchanged count is drawn at once; a
     * changed one is stored and animated up from 0, not from the old value, so going from 3 to 5
     * counts 0 to 5.
     */
    public void displayTickets(int currentvalue, ViewGroup ll) {
        int tickets_last = mActivity.getSharedPreferences().getInt("USER_TICKETS_SHOWN_LAST", 0);
        if (currentvalue == tickets_last) {
            setTicketDisplay(currentvalue);
        } else {
            SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
            editor.putInt("USER_TICKETS_SHOWN_LAST", currentvalue);
            editor.apply();
            new AnimateTicketChangeTask(0, currentvalue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Counts from mStart to mEnd on a pool thread and publishes each value, so setTicketDisplay
     * runs on the UI thread.
     */
    class AnimateTicketChangeTask extends AsyncTask<Void, Integer, Void> {
        public int mStart;
        public int mEnd;
        public long mSleepInterval;

        public AnimateTicketChangeTask(int start, int end) {
            super();
            mStart = start;
            mEnd = end;
            // Spreads the count over about 5000 ms, so 0 to 5 gives 1000 ms steps. The division is
            // integral, so a gap above 5000 gives 0 ms; equal ends give 0 and the loop never runs.
            mSleepInterval = (mStart == mEnd) ? 0 : 5000 / Math.abs(mStart - mEnd);
            CLog.v(TAG, "start=" + mStart + " end=" + mEnd + " sleep interval " + mSleepInterval);
        }

        @Override
        public Void doInBackground(Void... params) {
            boolean forward = (mEnd < mStart) ? false : true;
            int i = mStart;
            while (i != mEnd) {
                this.publishProgress(i);
                // Checked right after each publish. onProgressUpdate cancels the task once the
                // fragment is detached.
                if (this.isCancelled()) {
                    return null;
                }
                long sleep = mSleepInterval;
                // The first value is held for 1000 ms whatever the step. So 0 to 5 takes about 5
                // seconds: 1000 ms for 0 and 1000 ms each for 1 to 4, then 5 is published after
                // the loop.
                if (i == mStart) {
                    // first time, wait longer
                    sleep = 1000;
                }
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {}
                if (forward) {
                    i++;
                } else {
                    i--;
                }
            }
            this.publishProgress(i);
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Runs on the UI thread. A detached fragment cancels the task instead of touching
            // views.
            if (!isAdded()) {
                this.cancel(false);
                return;
            }
            setTicketDisplay(values[0]);
        }
    }

    public void setTicketDisplay(int value) {
        if (digitsViews == null) {
            digitsViews = new TextView[5];
            digitsViews[0] = (TextView) mFragmentView.findViewById(R.id.tickets1);
            digitsViews[1] = (TextView) mFragmentView.findViewById(R.id.tickets10);
            digitsViews[2] = (TextView) mFragmentView.findViewById(R.id.tickets100);
            digitsViews[3] = (TextView) mFragmentView.findViewById(R.id.tickets1000);
            digitsViews[4] = (TextView) mFragmentView.findViewById(R.id.tickets10000);
        }
        // Positions above the value's highest digit are set to 0 first, then the loop writes
        // digits from the ones place up. For 305, positions 4 and 3 become 0 and the loop writes
        // 5, 0 and 3 into positions 0 to 2.
        if (value < 10000) {
            digitsViews[4].setText("0");
        }
        if (value < 1000) {
            digitsViews[3].setText("0");
        }
        if (value < 100) {
            digitsViews[2].setText("0");
        }
        if (value < 10) {
            digitsViews[1].setText("0");
        }
        // The do-while below always runs once, so it would also write 0 for a value of 0.
        if (value == 0) {
            digitsViews[0].setText("0");
        }
        int posn = 0;
        do {
            int digit = value % 10;
            // Digits beyond the fifth are dropped, so 123456 shows as 23456.
            if (posn >= 0 && posn < digitsViews.length) {
                digitsViews[posn].setText("" + digit);

            }
            posn++;
            value /= 10;
        } while (value > 0);
    }

    /**
     * Decides whether the unlinked-tag banner and dialog appear. A vehicle counts as linked when
     * it has a tag MAC address.
     */
    private void checkTagLinkingWarning(List<Vehicle> vehicles) {
        // A detached fragment or a null list returns without changing the banner.
        if(!isAdded()) return;
        if (null == vehicles) {
            CLog.v(TAG, "checkTagLinkingWarning: no information");
            return;
        }

        boolean enableAddVehicles = getResources().getBoolean(R.bool.enableAddVehicles);

        boolean isFleetUser = mModel.getConfiguration().isFleetUser();
        int vehicleCount = vehicles.size();
        int tagCount = 0;
        for (Vehicle v : vehicles) {
            if (v.tagMacAddress != null) {
                ++ tagCount;
            }
        }

        CLog.v(TAG, "checkTagLinkingWarning vehicleCount=" + vehicleCount + " tagCount=" + tagCount);
        boolean showBanner = false;
        boolean showDialog = false;
        if (isFleetUser) {
            // Fleet users get only the dialog, on first authentication when some vehicle lacks a
            // tag, for example 2 vehicles with 1 tag. ENABLE_TAG_SKIPPED is then set, and both
            // callers skip this method once that preference exists.
            showDialog = mActivity.isFirstAuthentication() && (vehicleCount > 0) && (vehicleCount != tagCount);
            putSharedPreference("ENABLE_TAG_SKIPPED", true, TAG);
        }
        else if (!enableAddVehicles) {
            // Without add-vehicle support, the counts alone decide.
            Pair<Boolean, Boolean> b = handleShowBannerDialog(vehicleCount, tagCount);

            if (null != b) {
                Boolean shouldShowBanner = b.first;
                showBanner = (null != shouldShowBanner) ? shouldShowBanner.booleanValue() : false;

                Boolean shouldShowDialog = b.second;
                showDialog = (null != shouldShowDialog) ? shouldShowDialog.booleanValue() : false;
            }
        }
        // show the linking popup only when the most recent trip has no score
        else if (vehicleCount > 0 && vehicleCount == tagCount) {
            // if everyone is linked, we don't need to show the banner
            // no-op
        } else {
            // When the most recent trip has a positive score, ENABLE_TAG_SKIPPED is set and the
            // warning is hidden. The return keeps the display call below from overwriting the
            // callback's result with false, false.
            mModel.getTripManager().loadMostRecentTrip(new Callback<ProcessedTripSummary>() {
                @Override
                public void post(ProcessedTripSummary pts) {
                    boolean innerShowBanner=false,innerShowDialog=false;
                    if(pts.score <=0f) {
                        innerShowBanner=true;
                        innerShowDialog=true;
                    }
                    else {
                        putSharedPreference("ENABLE_TAG_SKIPPED", true, TAG);//this pref is used earlier in fn.
                    }
                    displayTagLinkingWarning(innerShowBanner,innerShowDialog);
                }
            });
            return;
        }
        displayTagLinkingWarning(showBanner, showDialog);
    }

    /**
     * Either flag shows the banner with a click target, and showDialog also clicks it at once
     * unless SKIP_ENABLE_TAG_PROMPT is set. So the fleet case, which sets only the dialog flag,
     * still leaves the banner visible. Both flags false hide the banner and drop its listener.
     */
    public void displayTagLinkingWarning(boolean showBanner, boolean showDialog) {
        CLog.v(TAG, "displayTagLinkingWarning showBanner=" + showBanner + " showDialog=" + showDialog);
        TextView linkingTextView = ((TextView) mFragmentView.findViewById(R.id.dashLinkingRequiredTextView));

        boolean enableTagLinkingV1 = getResources().getBoolean(R.bool.useTagLinkingV1);

        if (showBanner || showDialog) {
            // V1 linking opens EnableTagV1StartFragment. Otherwise VehiclesFragment opens with
            // is_launched_from_dashboard, behind a confirmation popup when that resource flag is
            // on.
            linkingTextView.setOnClickListener(enableTagLinkingV1 ? new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       mActivity.showFragment(EnableTagV1StartFragment.TAG, EnableTagV1StartFragment.newInstance(true));
                                                   }
                                               } : new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       Bundle args = new Bundle();
                                                       args.putBoolean("is_launched_from_dashboard", true);
                                                       if (mActivity.getResources().getBoolean(R.bool.shouldShowUnlinkedTagPopup)) {
                                                           new AlertDialog.Builder(mActivity)
                                                                   .setTitle(getString(R.string.dashLinkingRequiredPopupHeader))
                                                                   .setMessage(getString(R.string.dashLinkingRequiredPopupContent))
                                                                   .setPositiveButton(getString(R.string.dashLinkingRequiredPopupOkay), (dialog, w) -> mActivity.showFragment("VehiclesFragment", args))
                                                                   .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel())
                                                                   .show();
                                                       } else {
                                                           mActivity.showFragment("VehiclesFragment", args);
                                                       }
                                                   }
                                               }
            );
            linkingTextView.setVisibility(View.VISIBLE);
            if (mActivity != null && mActivity.getResources().getBoolean(R.bool.dashBannerMessageLeftAlign)) {
                linkingTextView.setGravity(Gravity.START);
            }
            if(showDialog && !(DwApp.SKIP_ENABLE_TAG_PROMPT))
                linkingTextView.callOnClick();
        } else {
            CLog.v(TAG, "onLinkedVehicles: not showing warning");
            linkingTextView.setVisibility(View.GONE);
            linkingTextView.setOnClickListener(null);
        }
    }

    /**
     * Zero vehicles with zero tags does not count as all linked, because the first test needs a
     * positive count. 3 vehicles with 1 tag gives (true, null), and the caller reads the null as
     * false.
     */
    public Pair<Boolean, Boolean> handleShowBannerDialog(int vehicleCount, int tagCount) {
        Boolean showBanner = null;
        Boolean showDialog = null;
        if (vehicleCount > 0 && vehicleCount == tagCount) {
            // if everyone is linked, we don't need to show the banner
            return null;
        } else if (vehicleCount == 0) {
            // show banner + dialog for unlinked but no vehicles
            showBanner = true;
            showDialog = true;
        } else {
            // show banner only (i.e. not unlinked)
            showBanner = true;
        }

        return new Pair<>(showBanner, showDialog);
    }

    /**
     * range counts days back from now. 0 and 1 give the localized today and yesterday; anything
     * else gives the date that many days earlier as abbreviated month and day in the default
     * locale, and a negative range gives a future date.
     */
    public CharSequence formatDate(int range) {
        CLog.v(TAG, "formatDate daysAgo=" + range);
        if (range == 0) {
            return getString(R.string.today);
        } else if (range == 1) {
            return getString(R.string.yesterday);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -range);
        Date past = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
        String format = sdf.format(past);
        return format;
    }

    public CharSequence formatTime(Date startTime) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(startTime);
    }

    public void showGyroWarning() {
        final TextView gyroWarning = (TextView) mFragmentView.findViewById(R.id.dashGyroWarningTextView);
        // The banner stays hidden when the device settings manager reports a gyro, or when the
        // user once confirmed the explanation with OK.
        if (getModel().getDeviceSettingsManager().hasGyro() || AppPrefs.get(mActivity).getBoolean("GYRO_WARNING_CLICKED", false)) {
            gyroWarning.setVisibility(View.GONE);
        } else {
            gyroWarning.setVisibility(View.VISIBLE);
            gyroWarning.setText(Html.fromHtml(getString(R.string.dashGyroWarning)));
            gyroWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gyroWarning.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(String.format(getString(R.string.dashGyroExplanation), getString(R.string.app_name)))
                            .setTitle(R.string.dashGyroExplanationTitle)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only OK stores the dismissal. Leaving through the feedback
                                    // button hides the banner for now but lets it return the next
                                    // time the view is set up.
                                    AppPrefs.get(mActivity).edit().putBoolean("GYRO_WARNING_CLICKED", true).apply();
                                    dialog.dismiss();
                                }
                            })
                            .setNeutralButton(R.string.menu_feedback, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.HELP));
                                }
                            });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mInvitationsDisposable != null) {
            mInvitationsDisposable.dispose();
            mInvitationsDisposable = null;
        }

        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        onDashboardCardsPaused();
        digitsViews = null; // force a refresh if we ever come returns

        // stop receiving model updates
        BusProvider.bus.unregister(mSubscriber);

        hideWarningBanners();

    }

    public void checkStandbyMode() {
        // When configuration hides standby mode, the standby duration is set to 0 minutes on every
        // resume.
        if (ConfigUtils.shouldHideStandbyMode(getContext())) {
            if (mModel != null && mModel.getServiceManager() != null) {
                mModel.getServiceManager().setStandbyDurationMinutes(0);
            }
        }
    }

    /**
     * Binds the banner widgets once the view exists. The score adapter is created only with the
     * score card enabled, and banner alignment follows the dashBannerMessageLeftAlign flag.
     */
    public void initializeComponents() {
        mGeocodeAdapter = new GeocodeAdapter(mActivity);
        if(mIsSpeedoCardEnabled)
            mDashScoreAdapter = getDashScoreAdapter();
        mTagConnectionStateTextView = (TagConnectionStateTextView) mFragmentView.findViewById(R.id.dashTagConnectionStateTextView);
        mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.dashBluetoothWarningTextView);
        mGpsWarningTextView = (GpsWarningTextView) mFragmentView.findViewById(R.id.dashGpsWarningTextView);
        mPhysicalActivityWarningTextView = (PhysicalActivityWarningTextView) mFragmentView.findViewById(R.id.physActivityWarningTextView);
        mDashTrialEndingTextView = (TextView) mFragmentView.findViewById(R.id.dashTrialEndingTextView);
        mBatteryWarningTextView = (BatteryWarningTextView) mFragmentView.findViewById(R.id.dashBatteryWarningTextView);
        if(isConfigEnabled(R.bool.dashBannerMessageLeftAlign)){
            mBtWarningTextView.setGravity(Gravity.START);
            mBatteryWarningTextView.setGravity(Gravity.START);
            mTagConnectionStateTextView.setGravity(Gravity.START);
            mPhysicalActivityWarningTextView.setGravity(Gravity.START);
            mGpsWarningTextView.setGravity(Gravity.START);
        }
    }

    /**
     * False here. When true, the trips label keeps its layout text.
     */
    public boolean isPercentViewEnabled() {
        return false;
    }


    /**
     * Hook that builds the score adapter over the fragment view. initializeComponents calls it
     * only with the score card enabled.
     */
    public DashScoreAdapterIF getDashScoreAdapter() {
        DashScoreAdapter ret = new DashScoreAdapter(mActivity, mFragmentView);
        return ret;
    }

    public void provideUserDetails() {
        // Asks for an email only once the profile is loaded and its email is null or empty.
        if (mActivity != null && mActivity.mProfile != null && TextUtils.isEmpty(mActivity.mProfile.email)) {
            mActivity.showFragment("ProvideEmailFragment");
        }
    }

    /**
     * Forwards resume to the cards present on the dashboard, in dashboard_card_order order; the
     * pause method below does the same for pause.
     */
    public void onDashboardCardsResumed() {
        ArrayList<DashboardCardManager> cardsPresent = getCardManagersPresent();
        for (DashboardCardManager manager : cardsPresent) {
            manager.onDashboardResumed();
        }
    }

    public void onDashboardCardsPaused() {
        ArrayList<DashboardCardManager> cardsPresent = getCardManagersPresent();
        for (DashboardCardManager manager : cardsPresent) {
            manager.onDashboardPaused();
        }
    }

    /**
     * Give a card id, look up the manager and return if it's active on the dashboard
     */
    public boolean isCardPresent(int identifier) {
        return isCardPresent(getString(identifier));
    }

    public boolean isCardPresent(String key) {
        // An unregistered key gives false rather than an error.
        DashboardCardManager manager = mDashboardCardMap.get(key);
        return manager != null && manager.isPresent();
    }

    public DashboardCardManager getCardManager(int identifier) {
        return getCardManager(getString(identifier));
    }

    public DashboardCardManager getCardManager(String key) {
        return mDashboardCardMap.get(key);
    }

    /**
     * Only keys in dashboard_card_order are considered, so a registered card missing from that
     * array never receives resume or pause.
     */
    public ArrayList<DashboardCardManager> getCardManagersPresent() {
        ArrayList<DashboardCardManager> cardsPresent = new ArrayList<>();
        String[] topCardOrder = getResources().getStringArray(R.array.dashboard_card_order);
        for (String key : topCardOrder) {
            if (isCardPresent(key)) {
                cardsPresent.add(getCardManager(key));
            }
        }
        return cardsPresent;
    }

    public void removeDashboardCardManager(String key) {
        // Changes only the map; a card view already added to the container stays there.
        if (mDashboardCardMap != null) {
            mDashboardCardMap.remove(key);
        }
    }

    public void putDashboardCardManager(String key, DashboardCardManager manager) {
        if (mDashboardCardMap != null) {
            mDashboardCardMap.put(key, manager);
        }
    }

    /**
     * Removes non-existent cards (if needed)
     */
    public void configureDashboardCardManagers() {
        // Remove unused family sharing card
        if (GroupManager.get().isFamilySharingEnabled() &&
                !GroupManager.get().shouldShowFamilyCard()) {
            // Runs before the cards are added, so a disabled family card is never inflated. It
            // needs the family card to be registered, which depends on the group-sharing client
            // config.
            getCardManager(R.string.card_id_family_sharing).setEnable(false);
        }
    }

    /**
     * This method registers the different cards in the map of possible cards.
     */
    public void registerDashboardCardManagers() {
        // Trends, latest trip, achievements and streaks are always registered; the rest depend on
        // resource flags, client-config booleans or sub-configs with resource defaults. The keys
        // come from string resources and must match the dashboard_card_order entries for a card to
        // show.
        mDashboardCardMap.put(getString(R.string.card_id_trends), new TrendsCardManager());
        mDashboardCardMap.put(getString(R.string.card_id_latest_trip), new LatestTripCardManager());
        if (getResources().getBoolean(R.bool.enableLeaderboards)) {
            mDashboardCardMap.put(getString(R.string.card_id_leaderboards), new LeaderboardCardManager());
        }
        mDashboardCardMap.put(getString(R.string.card_id_achievements), new AchievementsCardManager());
        mDashboardCardMap.put(getString(R.string.card_id_streaks), getStreaksCardManager());
        if (DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_group_sharing))) {
            mDashboardCardMap.put(getString(R.string.card_id_family_sharing), new FamilySharingCardManager());
        }

        if (DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_enable_rewards))) {
            mDashboardCardMap.put(getString(R.string.card_id_rewards), getRewardCardManager());
        }

        if (DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_personal_insights))) {
            mDashboardCardMap.put(getString(R.string.card_id_personal_insights), new PersonalInsightsCardManager());
        }

        if (getContext() != null && ConfigUtils.isDistractionContentEnabled(getContext())) {
            mDashboardCardMap.put(getString(R.string.card_id_distraction), new DistractionCardManager());
        }

        if (ConfigUtils.isSubConfigEnabled(getString(R.string.mobile_config_key_enable_mileage_content),
                getString(R.string.mobile_sub_config_enable_credit),
                getResources().getBoolean(R.bool.isMileageCreditCardEnabled))) {
            mDashboardCardMap.put(getString(R.string.card_id_monthly_credit), new MileageCreditCard());
        }

        if (ConfigUtils.isSubConfigEnabled(getString(R.string.mobile_config_key_enable_mileage_content),
                getString(R.string.mobile_sub_config_enable_history),
                getResources().getBoolean(R.bool.isHistoryCardEnabled))) {
            mDashboardCardMap.put(getString(R.string.card_id_mileage_history), new MileageCreditHistoryCard());
        }
    }

    public void queueWeightedAction(float weight, Runnable action) {
        // A random UUID makes each call a distinct id, so these actions are never deduplicated.
        String actionId = UUID.randomUUID().toString();
        queueWeightedAction(actionId, weight, action);
    }

    public void queueWeightedAction(String actionId, float weight, Runnable action) {
        queueWeightedAction(actionId, weight, action, false);
    }

    /**
     * Skips the action when its id was ever queued, even if it has already run, because run counts
     * are never removed.
     */
    public void queueWeightedActionOnce(String actionId, float weight, Runnable action) {
        queueWeightedAction(actionId, weight, action, true);
    }

    /**
     * Run counts use -1 for queued but not yet run, and each run moves -1 to 1 and then counts up:
     * two runs under one non-once id give -1, 1, 2. A repeated non-once id adds another entry
     * without resetting its count.
     */
    public void queueWeightedAction(String actionId, float weight, final Runnable action, boolean once) {
        synchronized (mWeightedActionRunCount) {
            if (!once || !hasQueuedAction(actionId)) {
                if (!hasQueuedAction(actionId)) {
                    mWeightedActionRunCount.put(actionId, -1);
                }

                // The wrapper records the run under the lock before calling the action, so the
                // action itself runs outside that inner block.
                mPrioritizedActionQueue.add(new WeightedRunnable(weight) {
                    @Override
                    public void run() {
                        synchronized (mWeightedActionRunCount) {
                            Integer i = mWeightedActionRunCount.get(actionId);
                            if (i == -1) { i = 0; }
                            mWeightedActionRunCount.put(actionId, ++i);
                        }
                        action.run();
                    }
                });
            }
        }
    }

    /**
     * Polls the head per the comparator and runs it on the calling thread while holding the lock.
     * The lock is reentrant, so the wrapper's own synchronized block does not block; an empty
     * queue returns false.
     */
    public boolean processNextWeightedAction() {
        synchronized (mWeightedActionRunCount) {
            WeightedRunnable run;
            run = mPrioritizedActionQueue.poll();
            if (null != run) {
                run.run();
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the next queued action, unless an action has already been executed.
     *
     * @return true if an action has been processed
     */
    public boolean processFirstWeightedAction() {
        // Once any action has a positive count this never runs another, and counts are never
        // cleared. So after the first run, within this class only onRequestPermissionsResult
        // advances the queue.
        synchronized (mWeightedActionRunCount) {
            if (!hasExecutedAnyAction()) {
                return processNextWeightedAction();
            }
        }

        return false;
    }

    public boolean hasQueuedAction(String actionId) {
        synchronized (mWeightedActionRunCount) {
            return mWeightedActionRunCount.containsKey(actionId);
        }
    }

    /**
     * A count above 0 means the action has run at least once; -1 means queued only.
     */
    public boolean hasExecutedAction(String actionId) {
        synchronized (mWeightedActionRunCount) {
            return hasQueuedAction(actionId) &&
                    mWeightedActionRunCount.get(actionId) > 0;
        }
    }

    public boolean hasExecutedAnyAction() {
        synchronized (mWeightedActionRunCount) {
            for (Map.Entry<String, Integer> entry : mWeightedActionRunCount.entrySet()) {
                if (entry.getValue() > 0) { return true; }
            }
        }

        return false;
    }

    /**
     * Returns true only when a full-screen permission fragment is opened, which makes onResume
     * stop. Queued or shown dialogs return false, so the resume continues.
     */
    public boolean requestPermissions() {
        boolean permissions_requested = false;

        // If user has not granted full location permission but should, show the dialog
        if (!PermissionUtils.hasFullLocationPermissions(mActivity)) {
            // Without full location access, the dedicated screen opens when it is enabled and the
            // activity asks for it. Otherwise, before Android 10 or without that screen, a dialog
            // is queued once with weight 20, and the activity-permission check is skipped for this
            // resume.
            if (getResources().getBoolean(R.bool.enableLocationPermissionsScreen) && mActivity.shouldRequestLocationPermissions()) {
                showRequestPermissionsUponRegistrationFragment();
                return true;
            } else if ((!mShouldShowFullPermissionWarnings || !getResources().getBoolean(R.bool.enableLocationPermissionsScreen))
                    && !mHasShownLocationPermissionDialog) {
                // Queue the dialog to request permissions if necessary
                mHasShownLocationPermissionDialog = true;
                queueWeightedAction(KEY_LOCATION_PERM_POPUP_DIALOG, 20f, () -> {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(getString(R.string.gps_permission_dialog_title))
                            .setMessage(String.format(getString(R.string.gps_permission_dialog_description), getString(R.string.app_name)))
                            .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                                dialog.cancel();
                                Utils.requestFullLocationPermissions(mActivity);
                            }).show();
                });
            } else {
                // Reached when the dialog was already queued, or on Android 10 and later with the
                // screen enabled but the activity not asking; the activity-permission check then
                // runs.
                permissions_requested = true;
            }
        } else {
            permissions_requested = true;
        }

        // Android 10 and later open the activity-recognition fragment, passing IS_REGISTRATION
        // right after registration. Earlier versions adjust the activity's request balance and
        // show a dialog whose OK requests ACTIVITY_RECOGNITION with code 204.
        if (permissions_requested && !PermissionUtils.hasUserActivityPermissions(mActivity) && mActivity.shouldRequestUserActivityPermissions()) {
            if (mShouldShowFullPermissionWarnings) {
                Bundle bundle = new Bundle();
                if (mIsAfterRegistrationP) {
                    mActivity.cleanFirstAuthenticationToggle();
                    bundle.putBoolean(IS_REGISTRATION, true);
                }

                mActivity.showFragment("RequestActivityRecognitionPermissionFragment", bundle);
                return true;
            } else {
                mActivity.updateLocationPermissionRequestBalance(-2);
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.activity_permission_dialog_title))
                        .setMessage(String.format(getString(R.string.activity_permission_dialog_more_info_text), getString(R.string.app_name)))
                        .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 204);
                        }).show();
            }
        }

        return false;
    }

    /**
     * Android 10 and later get the all-location fragment, flagged as registration right after
     * sign-up; earlier versions get the single location fragment.
     */
    private void showRequestPermissionsUponRegistrationFragment() {
        if (mShouldShowFullPermissionWarnings) {
            Bundle bundle = new Bundle();
            if (mIsAfterRegistrationP) {
                mActivity.cleanFirstAuthenticationToggle();
                bundle.putBoolean(IS_REGISTRATION, true);
            }
            mActivity.showFragment("RequestAllLocationPermissionsFragment", bundle);
        } else {
            mActivity.showFragment("RequestLocationPermissionFragment");
        }
    }

    /**
     * OK only dismisses the dialog; the single-argument callback tells the activity the welcome
     * dialog was shown.
     */
    public void showWelcomeDialog() {
        showPopupAcknowledgementDialog(
                getString(R.string.welcome_dialog_header),
                getString(R.string.welcome_dialog_message),
                getString(R.string.welcome_dialog_ack_button),
                (dialog, id) -> {
                    dialog.dismiss();
                },
                dialog -> { mActivity.setWelcomeDialogShown();}
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 200) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // refresh
                mGpsWarningTextView.refresh();
                mActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        processNextWeightedAction();
    }
}
