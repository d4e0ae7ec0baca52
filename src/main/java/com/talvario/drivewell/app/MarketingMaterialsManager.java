/*
 * Keeps two server-supplied data sets in memory: a keyed collection of marketing materials (each
 * with text and a URL) and a string-to-string map of target view contents. Both are also cached as
 * raw JSON in a private SharedPreferences file. setupOnBackgroundThread loads the cached JSON into
 * the two fields. When the data isReady needs is missing, or the recorded app version differs from
 * the installed one, it calls fetchOnBackgroundThread to replace both from the server; when
 * offline it hands the refresh to the refresh service. resolve and getTargetViewContent load
 * lazily from the cache before reading the in-memory copies, and fill uses resolve to populate a
 * Badge. Both fields are read and assigned under the instance lock, while disk and network work
 * runs outside it.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ConfigType;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.MarketingMaterials;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.ConnectionManager;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.talvario.sdk.util.Sp;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.helpers.Helpers;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One instance per process is handed out by get(); the public constructor can still create others
 * that share the same preferences file.
 */
public class MarketingMaterialsManager {

    /**
     * Holds both JSON caches and the app version recorded at the last successful materials fetch.
     */
    public static final String PREFS_FILE = "marketing_manager_prefs";
    /**
     * Written only by fetchOnBackgroundThread after the materials request succeeds, and compared
     * against the installed version in isAppUpgrade.
     */
    public static final String APP_VERSION_KEY = "APP_VERSION_KEY";
    /**
     * The same key is also looked for in the default preferences, from which the load methods move
     * the value into PREFS_FILE.
     */
    public static final String MARKETING_MATERIALS_JSON = "com.talvario.drivewell.MARKETING_MATERIALS_JSON";
    public static final String TARGET_VIEW_CONTENTS_JSON = "com.talvario.drivewell.TARGET_VIEW_CONTENTS_JSON";

    public static final String TAG = "MarketingMaterialsManager";

    /**
     * Stays null until it is loaded from the cache or fetched; always assigned while holding this.
     */
    public MarketingMaterials mMaterials;
    /**
     * Null when nothing is cached; it is only fetched for authenticated users.
     */
    public Map<String, String> mTargetViewContents;

    public final Context mContext;
    public final Configuration mConfig;
    public final UserManager mUserManager;

    public static MarketingMaterialsManager sManager;

    public MarketingMaterialsManager(Context context) {
        // The singleton keeps the application context rather than the caller's, so a long-lived
        // instance does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mConfig = AppConfiguration.getConfiguration(context);
        mUserManager = UserManager.get(context);
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the context argument is
     * ignored once sManager exists.
     */
    public static synchronized MarketingMaterialsManager get(Context context) {
        if (sManager == null) {
            sManager = new MarketingMaterialsManager(context);
        }
        return sManager;
    }

    /**
     * Builds a fresh Gson on each call. The underscore naming policy maps a Java field such as
     * achievedUrl to the JSON name achieved_url.
     */
    private Gson gson() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        return gsonBuilder.create();
    }

    /**
     * Check to see if the app version has changed
     * @return true if the app version has changed; false if not
     */
    private boolean isAppUpgrade() {
        // On first run nothing is stored, so mostRecentAppVersion is null and equals() returns
        // false, which counts as an upgrade.
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        final String mostRecentAppVersion = prefs.getString(APP_VERSION_KEY, null);
        final String latestInstalledVersion = mConfig.getAppVersion();
        if (latestInstalledVersion.equals(mostRecentAppVersion)) {
            CLog.v(TAG, "isAppUpgrade: false");
            return false;
        }
        CLog.v(TAG, "isAppUpgrade: " + mostRecentAppVersion + "->" + latestInstalledVersion);

        //if the mobile config fetch flag is true
        boolean fetchConfigAfterUpdate = ConfigUtils.isConfigEnabled(mContext,
                mContext.getResources().getString(R.string.mobile_config_fetch_mobile_config_after_update),
                R.bool.fetch_mobile_config_after_update);

        // An upgrade may also trigger a user-config refetch, so calling this method has side
        // effects beyond the comparison.
        if(DwApplication.mClientConfigManager != null && fetchConfigAfterUpdate) {
            try {
                ClientConfiguration clientConfiguration = DwApplication.mClientConfigManager.getProvider(ConfigType.USER_CONFIG).fetchConfiguration();
                DwApplication.mClientConfigManager.setActiveConfiguration(clientConfiguration);
            } catch (Exception e) {
                CLog.e(TAG, "Failed to obtain user ui configuration", e);
            }
        }

        // Returns true even if the config fetch failed, so the caller still refetches the
        // materials.
        return true;
    }

    /**
     * Returns null when the key is absent or its JSON does not parse. The result is cast unchecked
     * to the caller's T.
     */
    private <T> T loadFromJson(String key, Type typeToken) {
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        final String json = prefs.getString(key, null);
        if (json == null) {
            CLog.v(TAG, "loadFromJson: no value");
            return null;
        }
        try {
            final T t = gson().fromJson(json, typeToken);
            CLog.v(TAG, "loadFromJson " + key);
            return t;
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "Could not parse " + key, null);
            // Drops the unparseable entry, so the next load finds the key absent and falls through
            // to the default-preferences lookup instead of failing on the same JSON again.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(key);
            prefsEditor.apply();
            CLog.v(TAG, "loadFromJson: json error");
            return null;
        }
    }

    /**
     * Does nothing if the materials are already in memory. The null check and the later assignment
     * use separate locks, so two threads can both load and the last assignment wins.
     */
    private void loadMarketingMaterials() {
        synchronized (this) {
            if (mMaterials != null) {
                return;
            }
        }
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs.contains(MARKETING_MATERIALS_JSON)) {
            // May be null on bad JSON, in which case mMaterials stays null.
            final MarketingMaterials materials = loadFromJson(MARKETING_MATERIALS_JSON, new TypeToken<MarketingMaterials>(){}.getType());
            synchronized (this) {
                mMaterials = materials;
            }
            CLog.v(TAG, "loadMarketingMaterials: OK");
        } else {
            // look for it in the default prefs
            final SharedPreferences defaultPrefs = Sp.get(mContext);
            if (defaultPrefs.contains(MARKETING_MATERIALS_JSON)) {
                final String json = defaultPrefs.getString(MARKETING_MATERIALS_JSON, null);
                if (json != null) {
                    CLog.i(TAG, "migrating marketing materials");
                    // apply() updates the in-memory preferences at once, so the recursive call
                    // sees the key in PREFS_FILE, takes the first branch and ends after one extra
                    // pass.
                    prefs.edit().putString(MARKETING_MATERIALS_JSON, json).apply();
                    defaultPrefs.edit().remove(MARKETING_MATERIALS_JSON).apply();
                    loadMarketingMaterials(); // try again
                }
            } else {
                CLog.w(TAG, "marketing materials not found");
            }
        }
    }

    /**
     * Same cache-then-migrate pattern as loadMarketingMaterials, for the target view map.
     */
    private void loadTargetViewContents() {
        synchronized (this) {
            if (mTargetViewContents != null) {
                return;
            }
        }
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs.contains(TARGET_VIEW_CONTENTS_JSON)) {
            final Map<String, String> targetViewContents = loadFromJson(TARGET_VIEW_CONTENTS_JSON, new TypeToken<Map<String, String>>(){}.getType());
            synchronized (this) {
                mTargetViewContents = targetViewContents;
            }
            CLog.v(TAG, "loadTargetViewContents: OK");
        } else {
            // look for it in the default prefs
            final SharedPreferences defaultPrefs = Sp.get(mContext);
            if (defaultPrefs.contains(TARGET_VIEW_CONTENTS_JSON)) {
                final String json = defaultPrefs.getString(TARGET_VIEW_CONTENTS_JSON, null);
                if (json != null) {
                    CLog.i(TAG, "migrating target view contents");
                    prefs.edit().putString(TARGET_VIEW_CONTENTS_JSON, json).apply();
                    defaultPrefs.edit().remove(TARGET_VIEW_CONTENTS_JSON).apply();
                    loadTargetViewContents(); // try again
                }
            } else {
                CLog.w(TAG, "target view contents not found");
            }
        }
    }

    /**
     * Writes asynchronously through apply(). The type argument tells Gson which generic type to
     * serialize.
     */
    private void saveToJson(String key, Object object, Type typeToken) {
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        prefs.edit().putString(key, gson().toJson(object, typeToken)).apply();
        CLog.v(TAG, "put k=" + key);
    }

    /**
     * Makes two GET requests in sequence. The second is made only for authenticated users, and a
     * failure in either one is logged without stopping the other. Results are staged on one editor
     * and written by the single apply() at the end.
     */
    public void fetchOnBackgroundThread() {
        CLog.v(TAG, "fetchOnBackgroundThread");

        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        final PassThruRequester requester = new PassThruRequester(mContext);

        try {
            final String resource = "/mobile/v3/get_marketing_materials";
            final PassThruRequester.SynchronousResponse sync = requester.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, resource, null, null, null);
            if (sync.httpCode == 200) { // OK
                // The response is parsed before anything is stored. A JsonSyntaxException reaches
                // the outer catch and leaves both the field and the preferences unchanged.
                final MarketingMaterials marketingMaterials = gson().fromJson(sync.response, new TypeToken<MarketingMaterials>(){}.getType());
                synchronized (this) {
                    mMaterials = marketingMaterials;
                }
                prefsEditor.putString(MARKETING_MATERIALS_JSON, sync.response);
                // Recorded only on success, so after a failed fetch the versions still differ and
                // the next setup retries.
                prefsEditor.putString(APP_VERSION_KEY, mConfig.getAppVersion());
                CLog.v(TAG, "replaced marketing materials");
            } else {
                CLog.w(TAG, "fetchOnBackgroundThread get_marketing_materials httpCode=" + sync.httpCode);
            }
        } catch (Exception e) {
            Helpers.logWarning("fetchOnBackgroundThread get_marketing_materials ", e, TAG);
        }

        // Matches isReady, which only requires target view contents for authenticated users.
        if (mUserManager.isAuthenticated()) {
            try {
                final String resource = "/mobile/v3/get_target_view_contents";
                final PassThruRequester.SynchronousResponse sync = requester.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, resource, null, null, null);
                if (sync.httpCode == 200) { // OK
                    final Map<String, String> targetViewContents = gson().fromJson(sync.response, new TypeToken<Map<String, String>>(){}.getType());
                    synchronized (this) {
                        mTargetViewContents = targetViewContents;
                    }
                    prefsEditor.putString(TARGET_VIEW_CONTENTS_JSON, sync.response);
                    CLog.v(TAG, "replaced target view contents");
                } else {
                    CLog.w(TAG, "fetchOnBackgroundThread get_target_view_contents httpCode=" + sync.httpCode);
                }
            } catch (Exception e) {
                Helpers.logWarning("fetchOnBackgroundThread get_target_view_contents ", e, TAG);
            }
        }

        // Commits whichever entries succeeded; if both requests failed, the editor is empty.
        prefsEditor.apply();
    }

    /**
     * Requires a badge summary, achieved icon, and badge title
     * for the selected badge.
     *
     * @param badge the badge
     * @return filled badge
     */
    public Badge fill(Badge badge) {
        if (badge == null) {
            return null;
        }

        // Each lookup can return null, and the dereference then throws. Earlier assignments stay
        // on the badge: if the summary resolves but the icon does not, badge.summary is already
        // updated when null is returned.
        try {
            // Keys are built from the handle, so handle X yields BADGE_SUMMARY_X.
            final String summary = resolve("BADGE_SUMMARY_" + badge.handle).text;
            badge.summary = summary;

            final String achievedUrl = resolve("BADGE_ACHIEVED_ICON_" + badge.handle).url;
            badge.achievedUrl = achievedUrl;

            final String title = resolve("BADGE_TITLE_" + badge.handle).text;
            badge.title = title;
        } catch (NullPointerException e) {
            // resolve() returns null when the material is missing
            CLog.e(TAG, "badge fill " + e, null);
            return null;
        }

        return badge;
    }

    /**
     * Returns null when the map is unavailable or lacks the key; a key mapped to a null value also
     * yields null.
     */
    public String getTargetViewContent(String key) {
        loadTargetViewContents();
        final Map<String, String> targetViewContents;
        // Only the reference is copied under the lock. Fetches replace the map as a whole, and the
        // lookup runs on the copied reference outside the lock.
        synchronized (this) {
            targetViewContents = mTargetViewContents;
            if (targetViewContents == null) {
                CLog.e(TAG, "getTargetViewContent key=" + key + ": targetViewContents does not exist", null);
                return null;
            }
        }
        if (targetViewContents.containsKey(key)) {
            return targetViewContents.get(key);
        }
        CLog.e(TAG, "TargetViewContents missing key " + key , null);
        return null;
    }

    /**
     * A signed-out user with materials loaded is ready; a signed-in user also needs target view
     * contents.
     */
    public synchronized boolean isReady() {
        return mMaterials != null && (!mUserManager.isAuthenticated() || mTargetViewContents != null);
    }

    /**
     * Writes back only the in-memory marketing materials; target view contents are not saved here.
     */
    public void localSaveAfterDeregister() {
        final MarketingMaterials mm;
        synchronized (this) {
            mm = mMaterials;
        }
        CLog.v(TAG, "localSaveAfterDeregister");
        if(mm != null) {
            saveToJson(MARKETING_MATERIALS_JSON, mm, new TypeToken<MarketingMaterials>() {
            }.getType());
        } else {
            CLog.w(TAG, "localSaveAfterDeregister null marketing materials");
        }
    }

    /**
     * requires locale-specific marketing images to be named handle.localestring
     * e.g. BADGE_TITLE_C2.en_US
     */
    public MarketingMaterial resolve(String key) {
        loadMarketingMaterials();
        MarketingMaterials marketingMaterials;
        synchronized (this) {
            marketingMaterials = mMaterials;
            if (marketingMaterials == null) {
                CLog.e(TAG, "resolve key=" + key + " marketingMaterials does not exist", null);
                return null;
            }
        }

        final Locale locale = Locale.getDefault();

        if (locale != null) { // e.g. BADGE_TITLE_C2.en_US, or BADGE_TITLE_C2.en
            // look for a locale-specific title; fall back to the normal title
            final String fullId = Helpers.newConcat(key, ".").append(locale.toString()).toString();
            if (marketingMaterials.materials.containsKey(fullId)) {
                key = fullId;
            } else {
                final String languageId = Helpers.newConcat(key, ".").append(locale.getLanguage()).toString();
                if (marketingMaterials.materials.containsKey(languageId)) {
                    key = languageId;
                }
            }
        }

        // The key may be the locale-specific one or the original; Map.get gives null when it is
        // absent.
        return marketingMaterials.materials.get(key);
    }

    /** this occurs in a background thread. It pulls cached values into memory and
     * then refreshes from the server when needed.
     */
    public void setupOnBackgroundThread() {

        ServerContentRefreshService.getInstance().refreshPeriodic(mContext);

        loadMarketingMaterials();
        loadTargetViewContents();
        if (isReady() && !isAppUpgrade()) {
            return;
        }

        ConnectionManager connectionManager = ConnectionManager.get(mContext);

        if (connectionManager.isAnyNetworkAvailable()) {
            fetchOnBackgroundThread();
        } else {
            CLog.v(TAG, "setupOnBackgroundThread: no network");
            // With no network, the refresh is handed to ServerContentRefreshService.refreshNow
            // instead of being fetched here.
            ServerContentRefreshService.getInstance().refreshNow(mContext);
        }
    }

}
