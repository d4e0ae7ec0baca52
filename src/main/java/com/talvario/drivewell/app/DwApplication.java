/*
 * Sets up process-wide state when the app starts: analytics, a lifecycle tracker that drives the
 * telematics Model, Crashlytics, SDK init, a default HTTPS socket factory, a daily reset alarm,
 * and a ClientConfigurationManager layered from embedded resources, a remote company config and a
 * user config. The static fields (mGlobalContext, mClientConfigManager, mBehaviorManager,
 * mGlobalDataCache) are assigned only inside onCreate, so the static resolvers and getters return
 * or use null before then. Most boolean feature flags resolve the same way: the config manager's
 * value if it has the key, otherwise a bundled resource default. The summary, distraction and
 * mileage managers are created lazily by their getters and stay null while their feature is off.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.SummaryNetworkHandler;
import com.talvario.drivewell.app.configuration.ClientConfigException;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.drivewell.app.configuration.ConfigType;
import com.talvario.drivewell.app.configuration.JSONClientConfiguration;
import com.talvario.drivewell.app.configuration.ResourcesConfigProvider;
import com.talvario.drivewell.app.configuration.SharedPreferencesConfigProvider;
import com.talvario.drivewell.app.impact.ImpactReceiver;
import com.talvario.drivewell.managers.DistractionManager;
import com.talvario.drivewell.managers.MileagePlansManager;
import com.talvario.drivewell.managers.SummaryManager;
import com.talvario.drivewell.types.RewardBalance;
import com.talvario.drivewell.util.BehaviorManager;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.DataCache;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.AppModel;
import com.talvario.sdk.CLog;
import com.talvario.sdk.CmtActivityLifecycleCallbacks;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.Sdk;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.TelematicsServiceListener;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.CMTUncaughtExceptionHandler;
import com.talvario.sdk.util.Sp;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DwApplication extends MultiDexApplication {
    /**
     * Used as the action of the BootReceiver intent; together with request code
     * AUTO_RESET_NOTIFICATION_REQUEST it identifies the pending broadcast that
     * scheduleAutoResetNotificationAlarm looks for before scheduling.
     */
    public static final String ACTION_AUTO_RESET = "AUTO_RESET";
    /**
     * Name of the private preferences file loaded into mPrefs, which also backs the cache of the
     * remote company config provider.
     */
    public static final String APP_PREFS_KEY = "UI_prefs";
    public static final int AUTO_RESET_NOTIFICATION_REQUEST = 1;
    public static final String TAG = "DwApplication";
    /**
     * Static singletons assigned in onCreate; every static accessor below returns null until
     * onCreate has reached the matching assignment.
     */
    public static BehaviorManager mBehaviorManager;

    public static DataCache mGlobalDataCache;
    /**
     * Null until onCreate builds the providers; the flag methods check for null and fall back to
     * resources, but resolveLocalConfig and resolveMobileConfig dereference it directly.
     */
    public static ClientConfigurationManager mClientConfigManager;
    /**
     * Set first in onCreate so the static resolvers can read resources without an instance.
     */
    public static Context mGlobalContext;

    /**
     * Supplies SDK service settings from string resources and from this application's service and
     * receiver classes; the API key comes back as null.
     */
    class DwServiceConfiguration extends ServiceConfiguration {
        @Override
        public boolean isReleaseMode() {
            // True only when the resource is exactly "release"; any other value, including
            // different case, counts as non-release.
            return getString(R.string.cmt_release_mode).equals("release");
        }

        @Override
        public String getCmtApiKey() {
            return null;
        }

        @Override
        public String getEndpoint() {
            return DwApplication.this.getString(R.string.cmt_endpoint);
        }

        @Override
        public ComponentName getTripRecordingService() {
            // Builds on mContext, which onCreate assigns just before it builds the model with this
            // configuration; calling this earlier would pass a null context.
            return new ComponentName(mContext, getServiceClass().getName());
        }

        @Override
        public ComponentName getAnomalyReceiver() {
            return new ComponentName(mContext, getServiceNotificationReceiver());
        }
    }

    /**
     * Only logs each SDK callback at verbose level; getModelConfiguration attaches it only outside
     * release mode.
     */
    class SimpleTelematicsServiceListener implements TelematicsServiceListener {

        @Override
        public void onTripListChanged(List<TripSummary> trips) {
            CLog.v(TAG, "onTripListChanged " + trips);
        }

        @Override
        public void onBatteryStateChange(BatteryState batteryState) {
            CLog.v(TAG, "onBatteryStateChange " + batteryState);
        }

        @Override
        public void onRecordingLevelChanged(RecordingLevel recordingLevel) {
            CLog.v(TAG, "onRecordingLevelChanged " + recordingLevel);
        }

        @Override
        public void onTagStateChange(TagStateChange tagStateChange) {
            CLog.v(TAG, "onTagStateChange " + tagStateChange);
        }
    }

    /**
     * Created in onCreate; the lifecycle callbacks registered there start, resume, pause and stop
     * it according to activity counts.
     */
    public Model mModel;
    public AppAnalyticsManager mAnalyticsManager;
    public Context mContext;
    public SharedPreferences mPrefs;
    public SummaryManager mSummaryManager;
    public MileagePlansManager mMileagePlansManager;
    public DistractionManager mDistractionManager;
    public SummaryNetworkHandler mSummaryNetworkHandler;
    /**
     * Read once in onCreate from the model; nothing in this class refreshes it afterwards.
     */
    public boolean mIsAuthenticated = false;
    public FirebaseAnalytics mFirebaseAnalytics;

    public static BehaviorManager getBehaviorManager() {
        return mBehaviorManager;
    }

    public static DataCache getDataCache() {
        return mGlobalDataCache;
    }

    /**
     * Creates each manager at most once, and only while its feature flag is on; a disabled feature
     * leaves the field null, so callers of getSummaryManager and getDistractionManager must handle
     * null. A flag that turns on later takes effect on the next getter call.
     */
    private void initEventsManagerIfRequired() {
        if (mSummaryManager == null && enabledSummaries()) {
            mSummaryManager = new SummaryManager(this);
        }
        if (mDistractionManager == null && ConfigUtils.isDistractionContentEnabled(this)) {
            mDistractionManager = new DistractionManager(this);
        }
    }

    /**
     * Tags Crashlytics reports with the SDK device id and SDK version when enabled; the SDK's
     * uncaught exception handler is installed whether or not Crashlytics is enabled.
     */
    private void initializeCrashlytics() {
        if (isCrashlyticsEnabled()) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("cmt_device_id", AppConfiguration.getConfiguration(getApplicationContext()).getDeviceID());
            crashlytics.setCustomKey("cmt_library_version", AppConfiguration.getConfiguration(getApplicationContext()).getSdkVersion());
        }

        CMTUncaughtExceptionHandler.install();
    }

    /**
     * Returns true if any one Build field matches a typical emulator value; for example a
     * FINGERPRINT starting with "generic", or BRAND and DEVICE both starting with "generic", is
     * enough.
     */
    public static boolean isEmulator() {
        return android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Reads from the resource id when configName is null, otherwise from the config manager by
     * name. Only String, Integer, Boolean and JSONObject are handled; any other class returns
     * null. Both branches need onCreate to have set the static context and manager.
     */
    @SuppressWarnings("unchecked")
    public static <T> T resolveLocalConfig(String configName, int localOverrideId, Class<T> typeGuard) {
        // Without a config name the value is read from the local resource id
        boolean locallyOverrided = configName == null;

        String keyString;
        int keyRid;
        // The checks compare Class objects by identity, so primitive classes such as int.class or
        // boolean.class fall through to the null branch; pass the boxed classes.
        if (typeGuard == String.class) {
            if (locallyOverrided) {
                keyRid = localOverrideId;
                keyString = mGlobalContext.getResources().getString(keyRid);
                return (T) keyString;
            }
            String resultString = mClientConfigManager.getString(configName);
            return (T) resultString;
        } else if (typeGuard == Integer.class) {
            if (locallyOverrided) {
                keyRid = localOverrideId;
                Integer localInt = mGlobalContext.getResources().getInteger(keyRid);
                return (T) localInt;
            }
            Integer resultInt = mClientConfigManager.getInteger(configName);
            return (T) resultInt;
        } else if (typeGuard == Boolean.class) {
            if (locallyOverrided) {
                keyRid = localOverrideId;
                Boolean localBool = mGlobalContext.getResources().getBoolean(keyRid);
                return (T) localBool;
            }
            Boolean resultBool = mClientConfigManager.getBoolean(configName);
            return (T) resultBool;
        } else if (typeGuard == org.json.JSONObject.class) {
            if (locallyOverrided) {
                keyRid = localOverrideId;
                // A malformed JSON resource is logged and yields null instead of throwing.
                try {
                    JSONObject localJson = new JSONObject(mGlobalContext.getResources().getString(keyRid));
                    return (T) localJson;
                } catch (org.json.JSONException e) {
                    CLog.e(TAG, e.getMessage(), e);
                    return null;
                }
            }
            JSONObject resultJson = mClientConfigManager.getJSON(configName);
            return (T) resultJson;
        } else {
            return null;
        }
    }

    /*The key's preferred type in the mobile config is used when the key is present; otherwise typeGuard.*/
    @SuppressWarnings("unchecked")
    public static <T> T resolveMobileConfig(int mobileConfigNameRid, int localoverrideRid, Class<T> typeGuard) {
        // The resource holds the key name. When the manager has that key, the type comes from the
        // manager's preferred type and mobileConfigNameRid is passed but never read, since
        // configName is non-null. Otherwise localoverrideRid is read as typeGuard; for example an
        // absent key with Boolean.class returns getResources().getBoolean(localoverrideRid).
        String configKey = mGlobalContext.getResources().getString(mobileConfigNameRid);
        if (mClientConfigManager.hasKey(configKey)) {
            Class<?> type = mClientConfigManager.getKeyPreferredType(configKey);
            return (T) DwApplication.resolveLocalConfig(configKey, mobileConfigNameRid, type);
        }

        return DwApplication.resolveLocalConfig(null, localoverrideRid, typeGuard);
    }

    /**
     * Decides whether the summary manager is created; during onCreate's final
     * initEventsManagerIfRequired call the manager already exists, so a cached remote value takes
     * precedence over the resource default.
     */
    public boolean enabledSummaries() {
        String configName = getString(R.string.mobile_config_key_metrics_summaries);
        boolean localOverride = getResources().getBoolean(R.bool.default_value_enabled_summaries_ui);
        // The conditional binds last, so a null manager or a missing key both select the resource
        // default and only a present key reads the manager.
        return mClientConfigManager == null || !mClientConfigManager.hasKey(configName) ? localOverride : mClientConfigManager.getBoolean(configName);
    }

    public AppAnalyticsManager getAnalyticsManager() {
        return mAnalyticsManager;
    }

    /**
     * May return null when distraction content is disabled.
     */
    public DistractionManager getDistractionManager() {
        initEventsManagerIfRequired();
        return mDistractionManager;
    }

    /**
     * Builds the manager from mModel the first time mileage content is enabled; once built it is
     * returned even if the flag later turns off, and it is null while the flag has never been on.
     */
    public MileagePlansManager getMileagePlansManager() {
        if (ConfigUtils.isMileageContentEnabled(this) && mMileagePlansManager == null) {
            mMileagePlansManager = new MileagePlansManager(mModel);
        }
        return mMileagePlansManager;
    }

    public Model getModel() {
        return mModel;
    }

    /**
     * Reads the service class and two resource flags into a fresh configuration; onCreate calls it
     * once when it builds the model.
     */
    public ModelConfiguration getModelConfiguration() {
        ModelConfiguration configuration = new ModelConfiguration();

        Resources res = getResources();
        configuration
                .setServiceClass(getServiceClass())
                .setSendUsersInitialLocation(res.getBoolean(R.bool.sendUsersInitialLocation))
                .setEnableAddFriends(res.getBoolean(R.bool.enableAddFriends));

        if (!isReleaseMode()) {
            configuration.setListener(new SimpleTelematicsServiceListener());
        }

        return configuration;
    }

    /**
     * Named both in the model configuration and in the trip recording component of
     * DwServiceConfiguration.
     */
    public Class getServiceClass() {
        return DwService.class;
    }

    public ServiceConfiguration getServiceConfiguration() {
        return new DwServiceConfiguration();
    }

    public Class getServiceNotificationReceiver() {
        return ServiceNotificationReceiver.class;
    }

    /**
     * Returns the "UI_prefs" file loaded in onCreate, not the default preferences; null before
     * onCreate.
     */
    public SharedPreferences getSharedPreferences() {
        return mPrefs;
    }

    public SummaryManager getSummaryManager() {
        initEventsManagerIfRequired();
        return mSummaryManager;
    }

    /**
     * Unlike the manager getters, this does not create the managers first; it links only those
     * that already exist.
     */
    public SummaryNetworkHandler getSummaryNetworkHandler() {
        initSummaryNetworkHandler();
        return mSummaryNetworkHandler;
    }

    /**
     * Creates the handler once and subscribes it to whichever of the two managers exist and are
     * enabled at that moment. Because of the null guard, a manager created after the handler is
     * not subscribed later; onCreate creates the managers first, so normally they are linked.
     */
    public void initSummaryNetworkHandler() {
        if (mSummaryNetworkHandler == null) {
            mSummaryNetworkHandler = new SummaryNetworkHandler(this);

            if (mSummaryManager != null && enabledSummaries()) {
                mSummaryNetworkHandler.subscribeToSummaryChanges(mSummaryManager);
            }

            if (mDistractionManager != null && ConfigUtils.isDistractionContentEnabled(this)) {
                mSummaryNetworkHandler.subscribeToSummaryChanges(mDistractionManager);
            }
        }
    }

    /**
     * onCreate calls this through scheduleAutoResetNotificationAlarm before mClientConfigManager
     * is built, so on a fresh process the resource default decides.
     */
    public boolean isAutoResetNotificationsEnabled() {
        String configKey = getString(R.string.mobile_config_enable_android_auto_reset_notification);
        boolean localOverride = getResources().getBoolean(R.bool.default_enable_auto_rest_notification);
        boolean resolved = mClientConfigManager == null || !mClientConfigManager.hasKey(configKey) ? localOverride : mClientConfigManager.getBoolean(configKey);
        return resolved;
    }

    /**
     * onCreate calls this before the config manager exists, so on a fresh process the Firebase
     * instance depends only on the resource default.
     */
    public boolean isFirebaseAnalyticsEnabled() {
        String configKey = getResources().getString(R.string.mobile_config_key_enable_firebase);
        boolean resultFirebaseEnabledMobileConfig =
                (mClientConfigManager == null || !mClientConfigManager.hasKey(configKey)) ?
                        getResources().getBoolean(R.bool.enable_firebase_analytics) :
                        mClientConfigManager.getBoolean(configKey);

        return resultFirebaseEnabledMobileConfig;
    }

    public boolean isReleaseMode() {
        return getString(R.string.cmt_release_mode).equals("release");
    }

    /**
     * Reads the summary tab call metrics flag from the mobile config.
     *
     * @return the configured value, or true when the key is not configured
     */
    public boolean isSummaryCallEnabled() {
        String configKey = getString(R.string.mobile_config_summary_tab_metrics_call);
        // A null manager also yields true, the same as an unconfigured key.
        if (mClientConfigManager != null && mClientConfigManager.hasKey(configKey)) {
            boolean propertyConfigEnabled = mClientConfigManager.getBoolean(configKey);
            return propertyConfigEnabled;
        }

        return true;
    }

    /**
     * Same precedence as enabledSummaries: a present config key wins over the resource default.
     */
    public boolean isV1ApiUsed() {
        String configKey = getString(R.string.mobile_config_key_v1_events);
        boolean localOverride = getResources().getBoolean(R.bool.default_value_v1_api_enabled);
        return mClientConfigManager == null || !mClientConfigManager.hasKey(configKey) ? localOverride : mClientConfigManager.getBoolean(configKey);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the static resolvers and anything reading mGlobalContext during later
        // setup depend on it.
        mGlobalContext = this;
        mAnalyticsManager = new AppAnalyticsManager(this);
        registerActivityLifecycleCallbacks(new CmtActivityLifecycleCallbacks(mAnalyticsManager));
        // liveActivityCount counts activities created but not destroyed, and fgActivityCount
        // counts those resumed but not paused. The model is driven only on 0-to-1 and 1-to-0
        // transitions; with two live activities, destroying one takes the count from 2 to 1 with
        // no call, and destroying the second calls onStop then onDestroy. mModel is assigned later
        // in onCreate, so these callbacks rely on no activity being created before it is set.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public int fgActivityCount = 0;
            public int liveActivityCount = 0;

            private void log(String s) {
                CLog.v(TAG, s + " live=" + liveActivityCount + " fg=" + fgActivityCount);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The count is checked before incrementing here and decremented before checking in
                // onActivityDestroyed, so the model starts on the first creation and stops on the
                // last destruction.
                if (liveActivityCount == 0) {
                    mModel.onCreate(null);
                    mModel.onStart();
                }
                liveActivityCount++;
                log("onActivityCreated");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                liveActivityCount--;
                if (liveActivityCount == 0) {
                    mModel.onStop();
                    mModel.onDestroy();
                }
                log("onActivityDestroyed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                fgActivityCount--;
                if (fgActivityCount == 0) {
                    mModel.onPause();
                }
                log("onActivityPaused");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each time the foreground count returns to zero onPause fires, and the next
                // resume calls onResume again.
                if (fgActivityCount == 0) {
                    mModel.onResume();
                }
                fgActivityCount++;
                log("onActivityResumed");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
        // Registered with LocalBroadcastManager, so it receives only in-process local broadcasts
        // with this action, not system broadcasts.
        ImpactReceiver mImpactReceiver = new ImpactReceiver();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mImpactReceiver, new IntentFilter("com.talvario.action.ACTION_IMPACT_DETECTED"));

        initializeCrashlytics();

        // The config manager is still null on a fresh process at this point, so this reads the
        // bundled enable_firebase_analytics value.
        if (isFirebaseAnalyticsEnabled()) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        // Marks the SDK device as a fake environment and shows a long toast when any emulator
        // heuristic matches.
        if (isEmulator()) {
            Device.setIsFakeEnvironment(true);
            Toast.makeText(this, "Running on emulator", Toast.LENGTH_LONG).show();
        }

        Sdk.init(this, TAG);

        // Both must be set before the model is built below: the service configuration's component
        // names use mContext, and the remote config provider caches into mPrefs.
        mContext = this;
        mPrefs = getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);

        mModel = new AppModel(getApplicationContext(), getModelConfiguration(), getServiceConfiguration());
        // The config fetches and the rewards provider set up below reach the server through
        // PassThroughManager.mManager.
        PassThroughManager.create(mModel, this);

        // Errors RxJava cannot deliver to a subscriber are logged here instead of reaching the
        // thread's uncaught exception handler.
        RxJavaPlugins.setErrorHandler(error -> CLog.e(TAG, "Rx error handler", error));

        mIsAuthenticated = getModel().isAuthenticated();

        // Default HTTPS socket factory with a 60 second handshake timeout and a shared session cache
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLCertificateSocketFactory
                .getDefault(60000, new SSLSessionCache(getApplicationContext())));

        // Turns off the SDK's verbose logcat output for every build type.
        AppConfiguration.getConfiguration(this).enableVerboseLogcat(false);

        // Runs before the config manager exists, so its enable flag comes from resources on a
        // fresh process.
        scheduleAutoResetNotificationAlarm();

        // Config providers

        mClientConfigManager = new ClientConfigurationManager(this);

        mClientConfigManager.setConfigProvider(ConfigType.EMBEDDED_COMPANY_CONFIG, new ResourcesConfigProvider(this) {
            @Override
            public void addDefaultKeys() {
                addBoolean(R.bool.enableFamilySharing, getString(R.string.mobile_config_key_group_sharing));
                addBoolean(R.bool.enablePersonalInsights, getString(R.string.mobile_config_key_personal_insights));
                addBoolean(R.bool.enableRewards, getString(R.string.mobile_config_key_enable_rewards));

                addBoolean(R.bool.enableToastForAnalytics, getString(R.string.mobile_config_key_toast_for_app_analytics));

                addString(R.string.rewards_json_configuration, getString(R.string.mobile_config_key_rewards_settings));
                addBoolean(R.bool.allowDismissFamilyCard, getString(R.string.mobile_config_allow_dismiss_family_card));
                addBoolean(R.bool.canUseRegTokenFieldForEnrollmentCode, getString(R.string.mobile_config_treat_regtoken_as_enrollmentcode));
                addBoolean(R.bool.showEventLetterIcons, getString(R.string.mobile_config_key_show_event_letter_icons));
                addBoolean(R.bool.show_vehicle_search_by_default, getString(R.string.mobile_config_key_show_vehicle_search));
            }
        });

        // Reports itself unsafe for the main thread because fetchConfiguration blocks on a network
        // request.
        mClientConfigManager.setConfigProvider(ConfigType.REMOTE_COMPANY_CONFIG, new SharedPreferencesConfigProvider(mPrefs) {
            @Override
            public boolean fetchIsSafeForMainthread() {
                return false;
            }

            @Override
            public ClientConfiguration fetchConfiguration() {
                // Sends a blocking GET with hardware model and OS version headers; a 200 response
                // body is parsed, stamped with the current time, saved to the preferences cache
                // and returned.
                PassThroughManager passThroughManager = PassThroughManager.mManager;
                PassThruRequester ptrInstance = passThroughManager.getPassThruRequester();

                try {
                    PassThruRequester.REQUEST_METHOD requestMethod = PassThruRequester.REQUEST_METHOD.GET;


                    String route = "/mobile/v3/get_mobile_ui_config";
                    HashMap<String, String> optionalHeaderParams = new HashMap<String, String>() {
                        {
                            // String concatenation turns a null MODEL into the text "null" rather
                            // than a null header value.
                            put("hardware_model", "" + android.os.Build.MODEL);
                            put("os_version", android.os.Build.VERSION.RELEASE + "");
                        }
                    };
                    PassThruRequester.SynchronousResponse cmtResult = ptrInstance.synchronousRequest(requestMethod, route, optionalHeaderParams, null, null);
                    String configJson = cmtResult.response;
                    int androidStandardNetworkingCodes = cmtResult.httpCode;

                    // Any status other than 200, including other 2xx codes, counts as a failure.
                    if (androidStandardNetworkingCodes != HttpsURLConnection.HTTP_OK) {
                        throw new RuntimeException("Failed to receive data");
                    } else {

                        JSONClientConfiguration retrievedConfig = new JSONClientConfiguration(configJson, ConfigType.REMOTE_COMPANY_CONFIG, System.currentTimeMillis());
                        saveConfiguration(retrievedConfig);
                        return retrievedConfig;
                    }
                } catch (Exception e) {
                    // Also catches the RuntimeException above and any parse error, so callers only
                    // ever see ClientConfigException.
                    throw new ClientConfigException(e);
                }
            }

            @Override
            public io.reactivex.disposables.Disposable fetchConfiguration(final Consumer<ClientConfiguration> onComplete, Consumer<Throwable> onError) {
                Consumer<ClientConfiguration> stackFrameFriendlyOnComplete;
                if (onComplete == null) {
                    stackFrameFriendlyOnComplete = sc -> {
                        CLog.i(SharedPreferencesConfigProvider.class.getSimpleName(), "Default onSuccess callback for fetchConfiguration for company config");
                    };
                } else {
                    stackFrameFriendlyOnComplete = onComplete;
                }

                Consumer<Throwable> stackFrameFriendlyOnError;
                if (onError == null) {
                    stackFrameFriendlyOnError = throwable -> {
                        CLog.e(SharedPreferencesConfigProvider.class.getSimpleName(), "Default onError callback for fetchConfiguration for company config: " + throwable.toString(), throwable);
                    };
                } else {
                    stackFrameFriendlyOnError = onError;
                }

                return Observable.create(new ObservableOnSubscribe<ClientConfiguration>() {
                    @Override
                    public void subscribe(ObservableEmitter<ClientConfiguration> subscriber) {
                        try {
                            subscriber.onNext(fetchConfiguration());
                            subscriber.onComplete();
                        } catch (Exception e) {
                            // If the subscriber is already disposed the error is dropped instead
                            // of being sent on.
                            if (!subscriber.isDisposed()) {
                                subscriber.onError(e);
                            }
                        }
                    }
                })
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(stackFrameFriendlyOnComplete, stackFrameFriendlyOnError);
            }
        });
        // Uses the same route and headers as the company provider, but caches into the Sp
        // preferences and tags the result as USER_CONFIG.
        mClientConfigManager.setConfigProvider(ConfigType.USER_CONFIG, new SharedPreferencesConfigProvider(Sp.get()) {
            @Override
            public boolean fetchIsSafeForMainthread() {
                return false;
            }

            @Override
            public ClientConfiguration fetchConfiguration() {
                PassThroughManager passThroughManager = PassThroughManager.mManager;
                PassThruRequester ptrInstance = passThroughManager.getPassThruRequester();

                try {
                    PassThruRequester.REQUEST_METHOD requestMethod = PassThruRequester.REQUEST_METHOD.GET;


                    String route = "/mobile/v3/get_mobile_ui_config";
                    HashMap<String, String> optionalHeaderParams = new HashMap<String, String>() {
                        {
                            put("hardware_model", "" + android.os.Build.MODEL);
                            put("os_version", android.os.Build.VERSION.RELEASE + "");
                        }
                    };
                    PassThruRequester.SynchronousResponse cmtResult = ptrInstance.synchronousRequest(requestMethod, route, optionalHeaderParams, null, null);
                    String configJson = cmtResult.response;
                    int androidStandardNetworkingCodes = cmtResult.httpCode;

                    if (androidStandardNetworkingCodes != HttpsURLConnection.HTTP_OK) {
                        throw new RuntimeException("Failed to receive data");
                    } else {

                        // The same response shape as the company config, stored under the user
                        // layer with its own timestamp.
                        JSONClientConfiguration retrievedConfig = new JSONClientConfiguration(configJson, ConfigType.USER_CONFIG, System.currentTimeMillis());
                        saveConfiguration(retrievedConfig);
                        return retrievedConfig;
                    }
                } catch (Exception e) {
                    throw new ClientConfigException(e);
                }
            }

            @Override
            public io.reactivex.disposables.Disposable fetchConfiguration(final Consumer<ClientConfiguration> onComplete, Consumer<Throwable> onError) {
                Consumer<ClientConfiguration> stackFrameFriendlyOnComplete;
                if (onComplete == null) {
                    stackFrameFriendlyOnComplete = sc -> {
                        CLog.i(SharedPreferencesConfigProvider.class.getSimpleName(), "Default onSuccess callback for fetchConfiguration for User config");
                    };
                } else {
                    stackFrameFriendlyOnComplete = onComplete;
                }

                Consumer<Throwable> stackFrameFriendlyOnError;
                if (onError == null) {
                    stackFrameFriendlyOnError = throwable -> {
                        CLog.e(SharedPreferencesConfigProvider.class.getSimpleName(), "Default onError callback for fetchConfiguration for User config: " + throwable.toString(), throwable);
                    };
                } else {
                    stackFrameFriendlyOnError = onError;
                }

                return Observable.create(new ObservableOnSubscribe<ClientConfiguration>() {
                    @Override
                    public void subscribe(ObservableEmitter<ClientConfiguration> subscriber) {
                        try {
                            subscriber.onNext(fetchConfiguration());
                            subscriber.onComplete();
                        } catch (Exception e) {
                            if (!subscriber.isDisposed()) {
                                subscriber.onError(e);
                            }
                        }
                    }
                })
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(stackFrameFriendlyOnComplete, stackFrameFriendlyOnError);
            }
        });


        {
            // Restores each layer's cached copy in turn. If no cached remote company config was
            // restored, only that layer is scheduled for fetching; otherwise the no-argument
            // scheduleFetch runs.
            mClientConfigManager.tryRestoreCachedConfigToActive(ConfigType.EMBEDDED_COMPANY_CONFIG);
            boolean loadedCloud = mClientConfigManager.tryRestoreCachedConfigToActive(ConfigType.REMOTE_COMPANY_CONFIG);
            mClientConfigManager.tryRestoreCachedConfigToActive(ConfigType.USER_CONFIG);

            if (!loadedCloud) {
                mClientConfigManager.scheduleFetch(ConfigType.REMOTE_COMPANY_CONFIG);
            } else {
                mClientConfigManager.scheduleFetch();
            }
        }


        // Built after the providers and cache restore, so it gets a manager that already holds any
        // cached values.
        mBehaviorManager = new BehaviorManager(this, mModel, mClientConfigManager);

        MarketingMaterialsManager.get(mContext);

        // NotificationChannel exists only from API 26, so the channel is created only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            setupNotificationChannels();
        }

        // Registers the default provider for the rewards balance key. It bridges the Rx request
        // into a CompletableFuture: onNext completes it with the balance, onError completes it
        // exceptionally, and onComplete completes it with NoSuchElementException. A later
        // completion has no effect on an already completed future, so a balance followed by
        // onComplete still returns the balance.
        mGlobalDataCache = new DataCache();
        mGlobalDataCache.registerDefaultDataProvider("DATA_KEY_REWARDS_BALANCE",
                () -> {
                    CompletableFuture<RewardBalance> futureDepot = new CompletableFuture<>();
                    PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.REWARDS_BALANCE,
                            new Observer<RewardBalance>() {
                                @Override
                                public void onSubscribe(io.reactivex.disposables.Disposable d) {

                                }

                                @Override
                                public void onNext(RewardBalance rewardBalance) {
                                    futureDepot.complete(rewardBalance);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    CLog.e(TAG, e.getMessage(), e);
                                    futureDepot.completeExceptionally(e);
                                }

                                @Override
                                public void onComplete() {
                                    futureDepot.completeExceptionally(new java.util.NoSuchElementException("No rewards balance received"));
                                }
                            });
                    // Blocks until the balance request has delivered a result
                    return futureDepot.get();
                });

        // Runs after the config layers are restored, so the summary and distraction flags see
        // cached remote values.
        initEventsManagerIfRequired();

        {
            // Sets the lockout flag to true on every process start; apply writes it
            // asynchronously.
            SharedPreferences prefs = Sp.get(this);
            prefs.edit().putBoolean("PREF_SHOW_RESTRICTION_LOCKOUT", true).apply();
        }
    }

    /**
     * Returns early when the feature flag is off, the device is below API 30 or the
     * shouldUseAndroid11 resource is false, there is no AlarmManager, or a matching broadcast is
     * already pending. Otherwise it schedules a daily inexact wakeup alarm whose first trigger is
     * about 5 minutes from now.
     */
    public void scheduleAutoResetNotificationAlarm() {
        if (!isAutoResetNotificationsEnabled()) {
            return;
        }

        boolean correctBuild = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && getResources().getBoolean(R.bool.shouldUseAndroid11);
        if (!correctBuild) return;

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(this, BootReceiver.class);
        intent.setAction(ACTION_AUTO_RESET);

        // FLAG_NO_CREATE returns null when no PendingIntent with this request code and intent
        // exists, so a non-null result means the alarm was already scheduled and it is not
        // registered twice.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, AUTO_RESET_NOTIFICATION_REQUEST, intent, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            // pending intent already exists
            return;
        }

        pendingIntent = PendingIntent.getBroadcast(this, AUTO_RESET_NOTIFICATION_REQUEST, intent, 0);
        // Example: now is T ms, so the first trigger is near T + 300000 and later ones about every
        // 86400000 ms; the inexact variant lets the system shift these times.
        long time = System.currentTimeMillis();
        long offset = TimeUnit.MINUTES.toMillis(5);
        time += offset;
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Registers the warning channel under the fixed id "CMT_WARNING_CHANNEL" at default
     * importance; creating an existing channel id again only updates its name and description.
     */
    public void setupNotificationChannels() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String name = getString(R.string.warning_channel_name);
        String description = getString(R.string.warning_channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel("CMT_WARNING_CHANNEL", name, importance);
        mChannel.setDescription(description);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    public boolean isCrashlyticsEnabled() {
        // Always true, so initializeCrashlytics always sets the device id and SDK version keys.
        return true;
    }

}
