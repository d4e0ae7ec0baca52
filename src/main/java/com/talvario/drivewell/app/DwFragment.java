/*
 * Base class for the app's screens: subclasses set mLayoutResId and title fields, and this class
 * inflates the layout, fills shared references in onActivityCreated, sets up title and up
 * navigation and registers with the event bus in onResume, then unregisters in onPause. Rx
 * subscriptions opened through addScreenDisposable or subscribeToConfig are collected in one set
 * that onDestroyView disposes. The first-drive flow runs from checkAndShowFirstDriveDialogs: it
 * stores a timestamp, requestRewardBalance fetches the balance, handleRewardBalanceResponse picks
 * a dialog, and showFirstDriveRewardDialog only shows it inside the configured expiry window. Most
 * helpers dereference mActivity, so they must run after onActivityCreated.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.configuration.FirstDriveRewardConfig;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.RewardBalance;
import com.talvario.drivewell.types.configuration.ConfigurableContainer;
import com.talvario.drivewell.util.AppAnalyticsLogger;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.widgets.ProfileCard;
import com.talvario.sdk.CLog;
import com.talvario.sdk.ConnectionManager;
import com.talvario.sdk.Model;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.Sp;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class DwFragment extends Fragment {

    /**
     * Name of the preferences file returned by getRetainedSharedPreference; it is opened through
     * the application context, so it is not tied to one activity instance.
     */
    public static final String SHARED_PREF_RETAINED = "RETAINED_SHARED_PREF";
    /**
     * Reward request types; requestRewardBalance and handleRewardBalanceResponse compare these
     * case-insensitively.
     */
    public static final String FIRST_DRIVE_REWARD = "FIRST_DRIVE_REWARD";
    public static final String FIRST_REWARD_TO_REDEEM = "FIRST_REWARD_TO_REDEEM";
    public static final String PREF_FAST_ANALYTIC_REPORTING = "PREF_FAST_ANALYTIC_REPORTING";
    public View mFragmentView;
    public DwApp mActivity;
    public Model mModel;
    public Configuration mConfig;
    public UserManager mUserManager;
    public AppAnalyticsLogger analyticsLogger;
    public int mLayoutResId;
    public MarketingMaterialsManager mMarketing;
    public boolean mShowMenuManualRecord = false;
    public boolean mShowMenuEditTrips = false;
    public int mTitleResId = 0;
    public CharSequence mTitle = "";
    /**
     * Used as the log tag and also passed as the reason when PREF_FIRST_DRIVE_MILLIS is written.
     */
    public String TAG = "DwFragment";
    /**
     * Keeps bus registration paired: onResume registers only while this is false, and onPause
     * unregisters only while it is true.
     */
    public boolean mIsBusRegistered = false;
    public String mCoachMarkTag = null;
    /**
     * Holds every subscription owned by this screen; onDestroyView disposes each one still live
     * and then empties the set.
     */
    public HashSet<Disposable> mDisposableMap = new HashSet<>();
    /**
     * Per-instance cache for getCenteredIcon, keyed by drawable resource id, so each icon is
     * decoded and padded only once.
     */
    public Map<Integer, Bitmap> mIconCache = new HashMap<>();

    // set of titles (of string view items) that should show the drawer icon; others show back icon
    public HashSet<String> sRootFragmentTitles = null;

    /**
     * Filled once per instance because of the null check. Entries are the localized app name,
     * welcome and dashboard strings plus every tab title, so root detection compares displayed
     * text rather than resource ids.
     */
    private void initializeRootFragmentTitles(Context context) {
        // set of titles (of string view items) that should show the drawer icon; others show back icon
        if (sRootFragmentTitles == null) {
            sRootFragmentTitles = new HashSet<>();
            sRootFragmentTitles.add(context.getString(R.string.app_name));
            sRootFragmentTitles.add(context.getString(R.string.menu_welcome));
            sRootFragmentTitles.add(context.getString(R.string.menu_dashboard));

            String[] ss = context.getResources().getStringArray(R.array.tab_titles);
            for (String s : ss)
                sRootFragmentTitles.add(s);
        }
    }

    /**
     * A zero title id counts as root. Otherwise the resolved title must match one of the collected
     * titles, which needs initializeRootFragmentTitles to have run in onActivityCreated first.
     */
    public boolean isRootFragment() {
        if (mTitleResId == 0)
            return true;
        return sRootFragmentTitles.contains(getString(mTitleResId));
    }

    /**
     * Returns false before the fragment has its activity; after that it reads the boolean
     * resource.
     */
    public boolean isConfigEnabled(int configResource)
    {
        if (mActivity == null)
        {
            return false;
        }
        return mActivity.getResources().getBoolean(configResource);
    }

    /**
     * Logs "first_drive_reward_popup" through the app analytics manager, and also to Firebase when
     * the application enables it; when detached it only writes an error log.
     */
    public void logFirstDriveRewardAnalytics() {
        Activity activity;
        if ((activity = getActivity()) != null) {
            DwApplication dwApplication = (DwApplication) activity.getApplication();
            dwApplication.getAnalyticsManager().logCustomEvent(AppAnalyticsScreenDw.DASHBOARD, "first_drive_reward_popup", null, null);
            if (dwApplication.isFirebaseAnalyticsEnabled()) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(dwApplication);
                firebaseAnalytics.logEvent("first_drive_reward_popup", null);
            }
        } else {
            CLog.e(TAG, "activity == null in logFirstDriveRewardAnalytics; analytics not logged", null);
        }
    }

    /**
     * @param preferenceKey key
     * @param value         new value
     * @param reason        reason
     */
    public void putSharedPreference(String preferenceKey, boolean value, String reason) {
        mActivity.putSharedPreference(preferenceKey, value, reason);
    }

    /**
     * Uses the application context so the returned preferences outlive the hosting activity.
     */
    public SharedPreferences getRetainedSharedPreference(Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREF_RETAINED, Context.MODE_PRIVATE);
    }

    /**
     * With reward config present, stores now as PREF_FIRST_DRIVE_MILLIS before asking for the
     * balance, so the expiry window checked in showFirstDriveRewardDialog starts at this call.
     * Without config it falls back to the plain first-drive dialog, if the activity allows it.
     */
    public void checkAndShowFirstDriveDialogs() {
        if (isFirstDriveRewardDialogEnabled()) {
            // update post drive notification time first, then decide to show first drive dialog
            DateTime currentDate = new DateTime();
            long currentTimeMillis = currentDate.getMillis();
            mActivity.putSharedPreference("PREF_FIRST_DRIVE_MILLIS", currentTimeMillis, TAG);
                requestRewardBalance(FIRST_DRIVE_REWARD);
        } else if (mActivity.shouldShowFirstDriveDialog())
            showFirstDriveDialog();
    }

    /**
     * Enabled only by the config being present under the first-drive-reward key; its field values
     * are not checked here.
     */
    public boolean isFirstDriveRewardDialogEnabled() {
        FirstDriveRewardConfig config = ConfigUtils.modelFromConfig(mActivity,
                FirstDriveRewardConfig.class, R.string.mobile_config_key_first_drive_reward);
        boolean showFirstDriveRewardNotification = config != null;
        return showFirstDriveRewardNotification;
    }

    /**
     * The stored start time defaults to now, so a missing preference makes the window start at
     * this moment. Example: stored time 10:00 and retryExpirationMinutes 30 give an expiry of
     * 10:30, so a check at 10:31 returns true. The minutes are cast to int before being added.
     */
    public boolean isFirstDriveRewardMessageExpired(FirstDriveRewardConfig config) {
        // Detached fragments report expired, so no reward dialog is shown.
        if (mActivity == null) {
            return true;
        }
        DateTime currentDate = new DateTime();
        long currentTimeMillis = currentDate.getMillis();
        currentTimeMillis = mActivity.getSharedPreference("PREF_FIRST_DRIVE_MILLIS", currentTimeMillis);
        DateTime lastPostDriveNotificationDate = new DateTime(currentTimeMillis);
        long numMinutesExpire = config.retryExpirationMinutes;
        DateTime expirationDate = lastPostDriveNotificationDate.plusMinutes((int) numMinutesExpire);
        boolean isExpired = expirationDate.isBeforeNow();
        return isExpired;
    }

    /**
     * Reads a per-type "should show" flag, defaulting to true, from the SDK preferences and
     * fetches the balance only when it is set. The subscription is added to the screen
     * disposables, so the request is dropped when the view is destroyed.
     */
    public void requestRewardBalance(final String rewardRequestType) {
        String key = "";
        if (rewardRequestType.equalsIgnoreCase(FIRST_DRIVE_REWARD)) {
            key = "PREF_SHOULD_SHOW_FIRST_DRIVE_REWARD_DIALOG";
        } else if (rewardRequestType.equalsIgnoreCase(FIRST_REWARD_TO_REDEEM)) {
            key = "PREF_SHOULD_SHOW_FIRST_REWARD_TO_REDEEM_DIALOG";
        }

        SharedPreferences sp = Sp.get();
        boolean shouldShowDialog = sp.getBoolean(key, true);
        if (shouldShowDialog) {
            mActivity.getDataCache().getData("DATA_KEY_REWARDS_BALANCE", 10000L, new Observer<RewardBalance>() {
                @Override
                public void onSubscribe(Disposable d) {
                    addScreenDisposable(d);
                }

                @Override
                public void onNext(RewardBalance data) {
                    // Each emitted balance is evaluated, so every emission can trigger a dialog
                    // check.
                    handleRewardBalanceResponse(data, rewardRequestType);
                }

                @Override
                public void onError(Throwable e) {
                    // Errors are only logged; no dialog and no retry follow.
                    CLog.e(TAG, e.toString(), e);
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * First drive needs a positive balance and zero rewards claimed, for example balance 5 and
     * claimed 0 shows the dialog, while claimed 1 does not. First reward to redeem needs
     * everEligible and zero claimed. Other request types do nothing.
     */
    public void handleRewardBalanceResponse(RewardBalance mRewardBalance, String rewardRequestType) {
        if (rewardRequestType.equalsIgnoreCase(FIRST_DRIVE_REWARD)) {
            if (mRewardBalance.balance > 0 && mRewardBalance.numRewardsClaimed.intValue() == 0) {
                showFirstDriveRewardDialog();
            }
        } else if (rewardRequestType.equalsIgnoreCase(FIRST_REWARD_TO_REDEEM)) {
            if (mRewardBalance.everEligible && mRewardBalance.numRewardsClaimed.intValue() == 0) {
                showFirstRewardDialog();
            }
        }
    }

    /**
     * The button opens RewardsFragment. The dismiss listener records the dialog as shown, and it
     * also fires after the button because AlertDialog dismisses itself on a button click.
     */
    private void showFirstRewardDialog() {
        String headerText = getString(R.string.first_reward_dialog_header);
        String messageText = getString(R.string.first_reward_dialog_message);
        String ackButtonText = getString(R.string.first_reward_dialog_ack_button);
        showPopupAcknowledgementDialog(headerText, messageText, ackButtonText,
                (dialog, which) -> mActivity.showFragment("RewardsFragment"),
                (dialog) -> mActivity.setFirstRewardToRedeemDialogShown());
    }

    /**
     * Same pattern as the first reward dialog: the button opens TripListFragment, and any
     * dismissal, including the button, marks the first-drive dialog as shown.
     */
    public void showFirstDriveDialog() {
        String headerText = getString(R.string.first_trip_dialog_header);
        String messageText = getString(R.string.first_trip_dialog_message);
        String ackButtonText = getString(R.string.first_trip_dialog_ack_button);
        showPopupAcknowledgementDialog(headerText, messageText, ackButtonText,
                (dialog, which) -> mActivity.showFragment("TripListFragment"),
                (dialog) -> mActivity.setFirstDriveDialogShown());
    }

    /**
     * Reads the config again so the dialog action and expiry come from the current value; without
     * config it logs and returns.
     */
    public void showFirstDriveRewardDialog() {
        FirstDriveRewardConfig config = ConfigUtils.modelFromConfig(mActivity,
                FirstDriveRewardConfig.class, R.string.mobile_config_key_first_drive_reward);
        if (config == null) {
            CLog.e(TAG, "Attempted showFirstDriveRewardDialog; config not present", null);
            return;
        }
        // Shown and logged to analytics only while the window that began in
        // checkAndShowFirstDriveDialogs is still open.
        if (!isFirstDriveRewardMessageExpired(config)) {
            final String headerStingId = getString(R.string.first_drive_reward_dialog_header);
            final String messageStringId = getString(R.string.first_drive_reward_dialog_message);
            final String ackButtonStringId = getString(R.string.first_drive_reward_dialog_ack_button);

            showPopupAcknowledgementDialog(R.layout.dialog_first_drive_reward, headerStingId, messageStringId, ackButtonStringId,
                    (dialog, which) -> {
                        // "trip" opens the trip list and "rewards" opens rewards; any other value
                        // only closes the dialog.
                        switch (config.dialogAction) {
                            case "trip":
                                mActivity.showFragment("TripListFragment");
                                break;
                            case "rewards":
                                mActivity.showFragment("RewardsFragment");
                                break;
                        }
                    },
                    (dialog) -> mActivity.setFirstDriveRewardDialogShown());
            logFirstDriveRewardAnalytics();
        }
    }

    /**
     * Uses the dialog_welcome_in_app layout by default.
     */
    public void showPopupAcknowledgementDialog(
            final String headerText,
            final String messageText,
            final String ackButtonText,
            final DialogInterface.OnClickListener okActionListener,
            final DialogInterface.OnDismissListener dismissActionListener) {
        showPopupAcknowledgementDialog(R.layout.dialog_welcome_in_app, headerText, messageText, ackButtonText, okActionListener, dismissActionListener);
    }

    /**
     * The layout must contain TextViews with ids txt_header and txt_message. The positive button
     * is added only when okActionListener is non-null, so passing null gives a dialog with no
     * button. The builder uses mActivity, so this needs onActivityCreated to have run.
     */
    public void showPopupAcknowledgementDialog(
            int layoutResource,
            final String headerText,
            final String messageText,
            final String ackButtonText,
            final DialogInterface.OnClickListener okActionListener,
            final DialogInterface.OnDismissListener dismissActionListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflated without a parent because the dialog becomes the view's container.
        final View view = inflater.inflate(layoutResource, null);
        builder.setView(view);
        ((TextView) view.findViewById(R.id.txt_header)).setText(headerText);
        ((TextView) view.findViewById(R.id.txt_message)).setText(messageText);

        if (okActionListener != null) {
            builder.setPositiveButton(ackButtonText, okActionListener);
        }

        if (dismissActionListener != null) {
            builder.setOnDismissListener(dismissActionListener);
        }

        builder.create().show();
    }


    /**
     * Anything added here is disposed in onDestroyView.
     */
    public void addScreenDisposable(Disposable disposable) {
        mDisposableMap.add(disposable);
    }

    public <T extends ConfigurableContainer> void subscribeToConfig(Class<T> type, Consumer<T> onNext, Consumer<Throwable> onError) {
        // Subscribes through the application-wide client config manager and keeps the Disposable
        // so the subscription ends with this screen's view.
        Disposable disposable = DwApplication.mClientConfigManager.subscribe(type, onNext, onError);
        mDisposableMap.add(disposable);
    }

    public <T extends ConfigurableContainer> void subscribeToConfig(Class<T> type, Consumer<T> onNext, Consumer<Throwable> onError, Action onComplete) {
        Disposable disposable = DwApplication.mClientConfigManager.subscribe(type, onNext, onError, onComplete);
        mDisposableMap.add(disposable);
    }

    /**
     * Falls back to an error handler that only logs.
     */
    public <T extends ConfigurableContainer> void subscribeToConfig(Class<T> type, Consumer<T> onNext) {
        subscribeToConfig(type, onNext,
                (e) -> CLog.e(TAG, e.toString(), e));
    }

    /**
     * Wraps the caller's observer so the Disposable from onSubscribe goes into this screen's set;
     * the caller's own onSubscribe is never called, and the other three events are forwarded
     * unchanged.
     */
    public <T extends ConfigurableContainer> void subscribeToConfig(Class<T> type, final Observer<T> observer) {
        DwApplication.mClientConfigManager.subscribe(type, new Observer<T>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposableMap.add(d);
            }

            @Override
            public void onNext(T data) {
                observer.onNext(data);
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {
                observer.onComplete();
            }
        });
    }

    /**
     * If the values expected for the switch are different, override as needed
     */
    public boolean getSwitchValue(int switchResId) {

        // Needs mFragmentView from onCreateView; a switch id not found in the layout reads as
        // unchecked (false).
        Switch feedbackCheckbox = (Switch) mFragmentView.findViewById(switchResId);

        if (feedbackCheckbox == null) {
            return false;
        }
        return feedbackCheckbox.isChecked();
    }

    public void hideSoftKeyboard() {
        mActivity.hideSoftKeyboard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // allow fragments to present and react to action bar
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.v(TAG, "onCreateView");
        // Subclasses must set mLayoutResId before this runs. attachToRoot is false because the
        // fragment manager adds the returned view itself.
        mFragmentView = inflater.inflate(mLayoutResId, container, false);
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // release all subscriptions held by this screen
        for (Disposable disposable : mDisposableMap) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        mDisposableMap.clear();
    }

    public void loadRuntimeConfiguration() {
        // empty here, implement in subclasses
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shared references are filled only on JELLY_BEAN or later; below that they stay null and
        // the methods that dereference them cannot work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mActivity = (DwApp) getActivity();
            mModel = mActivity.getModel();
            mConfig = mModel.getConfiguration();
            analyticsLogger = mActivity.getAnalyticsLogger();

            initializeRootFragmentTitles(mActivity);
            mMarketing = MarketingMaterialsManager.get(mActivity);
            mUserManager = UserManager.get(mActivity);
        }
    }

    public boolean isNetworkAvailable() {
        return ConnectionManager.get(mActivity).isAnyNetworkAvailable();
    }

    public boolean isAndroid11OrAbove() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R; }

    public void setTextView(int textViewResId, int stringResId) {
        setTextView(textViewResId, getString(stringResId));
    }

    /**
     * Logs and returns without change when the value is null, the view is not yet created, or the
     * id is not in the layout.
     */
    public void setTextView(int textViewResId, String value) {
        if (value == null) {
            CLog.d(TAG, "value is null");
            return;
        }

        if (mFragmentView == null) {
            CLog.w(TAG, "fragmentView is null");
            return;
        }

        TextView textView = (TextView) mFragmentView.findViewById(textViewResId);
        if (textView == null) {
            CLog.d(TAG, "View is null");
            return;
        }

        textView.setText(value);
    }

    public void setFragmentTitle(String title) {
        mActivity.setActionBarTitle(title);
    }

    /**
     * Zero means the screen has no title, so the current action bar title is kept.
     */
    public void setFragmentTitle(int stringResId) {
        if (stringResId != 0) {
            mActivity.setActionBarTitle(getString(stringResId));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        // Clears items left by earlier screens; subclasses add their own after calling this.
        menu.clear();
    }

    @Override
    public void onDestroyOptionsMenu() {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With branding on, every menu icon is tinted white on a dark profile card background and
        // app_black on a light one; without a profile card nothing is tinted.
        if (ConfigUtils.isBrandingFeatureEnabled(mActivity, BrandingFeatures.BRANDING)) {
            ProfileCard profileCard = mActivity.getProfileCard();
            if (profileCard == null) {
                return;
            }
            boolean isDarkBackground = profileCard.isDarkBackground();
            int tintColor = R.color.white;
            if (!isDarkBackground) {
                tintColor = R.color.app_black;
            }
            for (int i = 0; i < menu.size(); i++) {
                MenuItem toolbarIcon = menu.getItem(i);
                if (toolbarIcon != null) {
                    if (toolbarIcon.getIcon() != null) {
                        toolbarIcon.getIcon().setTint(ContextCompat.getColor(getContext(), tintColor));
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles no items and returns false so the selection passes on to other
        // handlers.
        switch (item.getItemId()) {
            default:
                break;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // notify listeners that the location permission was granted
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_GPS_PERMISSION_GRANTED");
            // LocalBroadcastManager delivers only to receivers registered in this app process;
            // other request codes, empty results or a denied first permission send nothing.
            Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }
    }

    public void onSyncClick() {
        userRequestedSync();
    }

    /**
     * Subclasses override this to sync; the base only logs.
     */
    public void userRequestedSync() {
        CLog.v(TAG, "userRequestedSync not implemented");
    }

    /**
     * Only logs whether a coach mark tag is set; nothing is shown.
     */
    public void onHelpClick() {
        if (mCoachMarkTag != null) {
            CLog.w(TAG, "Shoud show coach mark tag");
        } else {
            CLog.w(TAG, "Help shown with null coach mark tag");
        }
    }

    public void toast(String tag, String text, int duration) {
        // The message is logged under the caller's tag even when no toast can be shown.
        CLog.i(tag, "toast: " + text);
        // isAdded guards against getActivity being null after the fragment detaches.
        if (!isAdded()) {
            CLog.w(TAG, "toast: no activity");
        } else {
            Toast.makeText(getActivity(), text, duration).show();
        }
    }

    public void toast(String tag, int stringResId, int duration) {
        toast(tag, getString(stringResId), duration);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Unregisters only if onResume registered, so repeated pauses do not unregister twice.
            if (mIsBusRegistered) {
                BusProvider.bus.unregister(this);
                mIsBusRegistered = false;
            }
        }
    }

    public void resetTitle() {
        setFragmentTitle(mTitleResId);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Root screens hide the up arrow and make the "TabFragment" fragment current, when it
            // exists, instead of this one. Other screens set their title, become current and show
            // the up arrow.
            if (isRootFragment()) {
                mActivity.setDisplayHomeAsUpEnabled(false);
                DwFragment fragment = (DwFragment) getFragmentManager().findFragmentByTag("TabFragment");
                if (fragment != null){
                    mActivity.setCurrentFragment((DwFragment) getFragmentManager().findFragmentByTag("TabFragment"));
                }
            } else {
                setFragmentTitle(mTitleResId);
                mActivity.setCurrentFragment(this);
                mActivity.setDisplayHomeAsUpEnabled(true);
            }
            // Registers once per resume cycle; onPause clears the flag.
            if (!mIsBusRegistered) {
                BusProvider.bus.register(this);
                mIsBusRegistered = true;
                CLog.d(TAG, "DwFragment bus registered");
            }

            // With branding on, the profile card is shown for this fragment's tag.
            if (ConfigUtils.isBrandingFeatureEnabled(mActivity, BrandingFeatures.BRANDING)) {
                mActivity.showProfileCard(getTag());
            }
        }
    }

    public Model getModel() {
        return mModel;
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Decodes the drawable once per id and draws it at the top-left of a transparent bitmap of
     * equal width and twice the height, so a 48x48 icon becomes 48x96 with the icon in the top
     * half. Later calls return the cached bitmap.
     */
    public Bitmap getCenteredIcon(int resId) {
        if (!mIconCache.containsKey(resId)) {
            Bitmap origIcon = BitmapFactory.decodeResource(getResources(), resId);
            Bitmap canvas = Bitmap.createBitmap(origIcon.getWidth(), origIcon.getHeight() * 2, Bitmap.Config.ARGB_8888);
            new Canvas(canvas).drawBitmap(origIcon, 0, 0, null);
            mIconCache.put(resId, canvas);
        }
        return mIconCache.get(resId);
    }

    /**
     * Packs the profile under "profile" and the page name under "nextPageName" for the next
     * screen.
     */
    public Bundle getProfileBundle(Profile profile, String nextPageName) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("profile", profile);
        bundle.putString("nextPageName", nextPageName);
        return bundle;
    }

    /**
     * Uses the marketing text when the key resolves and the given string resource otherwise.
     */
    public String getMarketingString(String key, @StringRes int defaultText) {
        MarketingMaterial m = mMarketing.resolve(key);
        return m != null ? m.text : getString(defaultText);
    }
}
