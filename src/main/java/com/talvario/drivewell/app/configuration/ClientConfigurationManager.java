/*
 * Holds the app's client configuration: one active ClientConfiguration, one provider for each
 * ConfigType, and an RxJava BehaviorSubject for each configurable UI container class. The typed
 * getters resolve a key by walking from the active configuration to the cached remote company
 * configuration and then to the cached embedded company configuration; they return the value from
 * the first one that has the key, or null. postConfig pushes container objects to subscribers, and
 * each new subscriber receives the latest value. scheduleFetch records the config type for
 * FetchClientConfigService and enqueues a one-off WorkManager job plus a periodic one. Providers
 * must be registered with setConfigProvider before any lookup or schedule reaches them.
 */
package com.talvario.drivewell.app.configuration;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.configuration.AppConfig;
import com.talvario.drivewell.types.configuration.ConfigurableContainer;
import com.talvario.drivewell.types.configuration.DashboardConfig;
import com.talvario.drivewell.types.configuration.EditProfileConfig;
import com.talvario.drivewell.types.configuration.MoreMenuConfig;
import com.talvario.drivewell.types.configuration.ProfileScreenConfig;
import com.talvario.drivewell.types.configuration.TabsConfig;
import com.talvario.drivewell.types.configuration.WelcomeScreenConfig;
import com.talvario.sdk.CLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ClientConfigurationManager extends WorkManagerBaseConfig {
    public static final String TAG = "ClientConfigurationManager";

    /**
     * Every key lookup starts from this configuration. While it is null, the typed getters return
     * null, but getActiveConfigType, getSynchTime and scheduleFetch(int) throw
     * NullPointerException.
     */
    public ClientConfiguration mActiveConfiguration = null;
    /**
     * useLatestConfig copies this into the active slot when it is not null.
     */
    public ClientConfiguration mLastSynchedConfiguration = null;
    /**
     * Keys are container class names from getKey. loadDynamicConfigs fixes the set of keys, so
     * posting or subscribing with any other class finds no subject.
     */
    public HashMap<String, BehaviorSubject<? extends ConfigurableContainer>> mConfigurableComponentsMap;
    final public Context mContext;
    /**
     * Holds at most one provider per type. getProvider returns null for a type that was never
     * registered, and both the lookup fallback and scheduleFetch call methods on the result
     * directly.
     */
    public HashMap<ConfigType, ConfigProvider> mConfigProviders = new HashMap<>();

    public ClientConfigurationManager(Context context) {
        mContext = context;
        mConfigurableComponentsMap = new HashMap<>();
        // The subjects are created here so that subscribe and postConfig can be called right after
        // construction.
        loadDynamicConfigs();
    }

    public ConfigType getActiveConfigType() {
        return getActiveConfiguration().getConfigType();
    }


    public synchronized ClientConfiguration getActiveConfiguration() {
        return mActiveConfiguration;
    }

    public Boolean getBoolean(String key) {
        ClientConfiguration clientConfiguration = getApplicableConfig(key);
        return (clientConfiguration == null) ? null : clientConfiguration.getBoolean(key);
    }

    /**
     * Uses the interval stored under the key named by the string resource when any configuration
     * in the fallback chain has that key; otherwise it uses the integer resource.
     */
    public int getDefaultFetchIntervalSeconds() {
        String key = mContext.getResources().getString(R.string.mobile_config_fetch_interval_seconds);
        int defaultValue = mContext.getResources().getInteger(R.integer.mobile_ui_max_stale_secs);
        if (hasKey(key)) {
            return getInteger(key);
        }
        return defaultValue;
    }

    @Override
    public Data getInputData(boolean isRepeatJob) {
        Map<String, Object> map = new HashMap<>();
        map.put(FetchClientConfigService.CONFIG_FETCH_IS_REPEAT_KEY, isRepeatJob);
        Data data = new Data.Builder().putAll(map).build();
        data.toByteArray();
        return data;
    }

    public Integer getInteger(String key) {
        ClientConfiguration clientConfiguration = getApplicableConfig(key);
        return (clientConfiguration == null) ? null : clientConfiguration.getInteger(key);
    }

    public JSONObject getJSON(String key) {
        ClientConfiguration clientConfiguration = getApplicableConfig(key);
        return (clientConfiguration == null) ? null : clientConfiguration.getJSON(key);
    }


    public String getKey(Class clazz) {
        return clazz.getName();
    }


    /**
     * Any exception from the lookup is rethrown unchecked.
     */
    public Class getKeyPreferredType(String key) {
        try {
            ClientConfiguration clientConfiguration = getApplicableConfig(key);
            return (clientConfiguration == null) ? null : clientConfiguration.getKeyPreferredType(key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public synchronized ClientConfiguration getLastSynchedConfiguration() {
        return mLastSynchedConfiguration;
    }

    public ConfigProvider getProvider(ConfigType configType) {
        ConfigProvider configProvider = mConfigProviders.get(configType);
        return configProvider;
    }

    public String getString(String key) {
        ClientConfiguration clientConfiguration = getApplicableConfig(key);
        return (clientConfiguration == null) ? null : clientConfiguration.getString(key);
    }


    public long getSynchTime() {
        return getActiveConfiguration().getSynchTime();
    }


    /**
     * True when any configuration in the fallback chain holds the key, not only the active one.
     */
    public boolean hasKey(String key) {
        return getApplicableConfig(key) != null;
    }

    private ClientConfiguration getApplicableConfig(String key) {
        return getApplicableConfig(getActiveConfiguration(), key);

    }

    /**
     * Returns the first configuration in the chain that has the key. For example, if the active
     * configuration is USER_CONFIG and lacks key k, the cached remote company configuration is
     * tried next. That recursive call is itself a REMOTE_COMPANY_CONFIG lookup, so it already
     * falls back to the embedded cache. The fall-through to embedded below matters when the remote
     * cache is null. EMBEDDED_COMPANY_CONFIG and DEFAULT have no fallback, and a null start
     * returns null.
     */
    private ClientConfiguration getApplicableConfig(ClientConfiguration first, String key) {
        if (first == null) {
            return null;
        }

        if (first.hasKey(key)) {
            return first;
        }

        ClientConfiguration next = null;

        ConfigType currentConfigType = first.getConfigType();
        switch (currentConfigType) {
            case USER_CONFIG:
                next = getProvider(ConfigType.REMOTE_COMPANY_CONFIG)
                        .getCachedConfiguration();
                next = getApplicableConfig(next, key);
                if (next != null) {
                    return next;
                }
                // falls through to the embedded company configuration
            case REMOTE_COMPANY_CONFIG:
                next = getProvider(ConfigType.EMBEDDED_COMPANY_CONFIG)
                        .getCachedConfiguration();
                next = getApplicableConfig(next, key);
                return next;
            default:
                return null;
        }
    }

    /**
     * Creates new empty subjects for the seven container types. put replaces any subject under the
     * same key without completing it, which is why resetDynamicConfig completes the old subjects
     * first.
     */
    public void loadDynamicConfigs() {
        this.mConfigurableComponentsMap.put(getKey(WelcomeScreenConfig.class), BehaviorSubject.<WelcomeScreenConfig>create());
        this.mConfigurableComponentsMap.put(getKey(AppConfig.class), BehaviorSubject.<AppConfig>create());
        this.mConfigurableComponentsMap.put(getKey(DashboardConfig.class), BehaviorSubject.<DashboardConfig>create());
        this.mConfigurableComponentsMap.put(getKey(MoreMenuConfig.class), BehaviorSubject.<MoreMenuConfig>create());
        this.mConfigurableComponentsMap.put(getKey(ProfileScreenConfig.class), BehaviorSubject.<ProfileScreenConfig>create());
        this.mConfigurableComponentsMap.put(getKey(EditProfileConfig.class), BehaviorSubject.<EditProfileConfig>create());
        this.mConfigurableComponentsMap.put(getKey(TabsConfig.class), BehaviorSubject.<TabsConfig>create());
    }

    /**
     * The subject is chosen by the object's runtime class, so a subclass of a registered container
     * finds none and the onNext call throws. The subject keeps the data as its latest value, so
     * later subscribers receive it straight away.
     */
    public <T extends ConfigurableContainer> ClientConfigurationManager postConfig(T data) {
        Class containerClass = data.getClass();
        BehaviorSubject subject = (BehaviorSubject) this.mConfigurableComponentsMap.get(getKey(containerClass));
        subject.onNext(data);
        return this;
    }

    /**
     * Completing every current subject sends onComplete to existing subscribers, and they get no
     * later posts. New empty subjects then replace the old ones, so callers must subscribe again
     * to receive new values.
     */
    public void resetDynamicConfig() {
        Iterator iterator = this.mConfigurableComponentsMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            this.mConfigurableComponentsMap.get(key).onComplete();
        }
        this.mConfigurableComponentsMap.clear();
        loadDynamicConfigs();
    }

    public void scheduleFetch(ConfigType configType) {
        scheduleFetch(configType, getDefaultFetchIntervalSeconds());
    }

    /**
     * Reads the field directly, not through the synchronized getter, so an active configuration
     * must already be set.
     */
    public void scheduleFetch(int intervalSeconds) {
        ConfigType currentConfig = mActiveConfiguration.getConfigType();
        scheduleFetch(currentConfig, intervalSeconds);
    }

    public void scheduleFetch() {
        scheduleFetch(getDefaultFetchIntervalSeconds());
    }

    /**
     * The one-off fetch is due one interval after the cached configuration's sync time, in
     * milliseconds as with currentTimeMillis. For example, with a 3600 s interval and a sync 1000
     * s ago, the result is 3,600,000 − 1,000,000 ms, so the first fetch runs in 2600 s. A sync
     * older than the interval gives a negative delay, which is clamped to 0, and with nothing
     * cached the fetch runs at once. The periodic job uses the interval itself.
     */
    public void scheduleFetch(ConfigType configType, int intervalSeconds) {
        ClientConfiguration config = getProvider(configType).getCachedConfiguration();

        // This must be set before enqueuing so the worker fetches this type. It is a single static
        // value, so the most recent call decides the type for every later run.
        FetchClientConfigService.setFetchConfigType(configType);

        int secondsToFirstFetch = 0;
        if (config != null) {
            long now = System.currentTimeMillis();
            long interval = intervalSeconds * 1000;
            long lastScheduledFetch = config.getSynchTime() + interval;
            secondsToFirstFetch = (int) ((lastScheduledFetch - now)/1000);
        }
        scheduleFetch(Math.max(0, secondsToFirstFetch), false);
        scheduleFetch(intervalSeconds, true);
    }


    /**
     * Each kind of job has one unique name. With KEEP, an unfinished job already enqueued under
     * that name is kept and the new request is dropped, so a changed delay or interval does not
     * replace it.
     */
    public void scheduleFetch(long secondsFromNow, boolean repeating) {
        String tag = repeating ? FetchClientConfigService.REPEATING_JOB_NAME : FetchClientConfigService.ONE_SHORT_JOB_NAME;
        WorkManager workManager = WorkManager.getInstance(mContext);
        if (repeating) {
             workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, getPeriodicWork(FetchClientConfigService.class, secondsFromNow));
        } else {
            OneTimeWorkRequest worker = getOneTimeWorkRequest(secondsFromNow);
             workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, worker);
        }
        CLog.i(TAG, "Scheduled to fetch client config with tag " + tag + " secondsFromNow: " + secondsFromNow);
    }


    private OneTimeWorkRequest getOneTimeWorkRequest(long secondsFromNow) {
        OneTimeWorkRequest.Builder work = getOneTimeWorkBuilder(FetchClientConfigService.class);
        work.setInitialDelay(TimeUnit.SECONDS.toMillis(secondsFromNow), TimeUnit.MILLISECONDS);
        return work.build();
    }

    public synchronized ClientConfigurationManager setActiveConfiguration(ClientConfiguration config) {
        mActiveConfiguration = config;
        return this;
    }

    public ClientConfigurationManager setConfigProvider(ConfigType configType, ConfigProvider configProvider) {
        mConfigProviders.put(configType, configProvider);
        return this;
    }

    public <T extends ConfigurableContainer> Disposable subscribe(Class<T> containerClass, Consumer<T> onSuccess, Consumer<Throwable> onError, Action onComplete) {
        String key = getKey(containerClass);
        BehaviorSubject<T> subject = (BehaviorSubject<T>) this.mConfigurableComponentsMap.get(key);
        return subject.subscribe(onSuccess, onError, onComplete);
    }

    /**
     * Unlike lookups through getProvider, a missing provider here throws IllegalArgumentException.
     * When nothing is cached, the method returns false and leaves the active configuration
     * unchanged.
     */
    public boolean tryRestoreCachedConfigToActive(ConfigType configType) {
        ConfigProvider provider = mConfigProviders.get(configType);
        if (provider == null) {
            throw new IllegalArgumentException("There is no provider defined for: " + configType.name());
        } else {
            ClientConfiguration config = provider.getCachedConfiguration();
            if (config == null) {
                return false;
            } else {
                setActiveConfiguration(config);
                return true;
            }
        }
    }

    /**
     * If there is no last-synced configuration, the active one stays as it is.
     */
    public synchronized ClientConfigurationManager useLatestConfig() {
        if (mLastSynchedConfiguration != null) {
            mActiveConfiguration = mLastSynchedConfiguration;
        }
        return this;
    }
    /**
     * Performs the same lookup as the four-argument form, but through a raw cast; the onComplete
     * sent by resetDynamicConfig is ignored.
     */
    public <T extends ConfigurableContainer> Disposable subscribe(Class<T> clazz, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        String key = getKey(clazz);
        return ((BehaviorSubject) this.mConfigurableComponentsMap.get(key)).subscribe(onSuccess, onError);
    }
    /**
     * The Observer receives its Disposable in onSubscribe, since nothing is returned here.
     */
    public <T extends ConfigurableContainer> void subscribe(Class<T> containerClass, Observer<T> subscriber) {
        String key = getKey(containerClass);
        ((BehaviorSubject) this.mConfigurableComponentsMap.get(key)).subscribe(subscriber);
    }
}
