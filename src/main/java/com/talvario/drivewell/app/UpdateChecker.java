package com.talvario.drivewell.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.ComparableVersion;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Checks, at most once per interval, whether the store lists a newer version of the app than the
 * installed one. A newer version is posted on the bus as a ComparableVersion (DwApp shows the
 * update notification for it). The check runs on its own thread as soon as the checker is created;
 * the result is posted through the given handler. The store's page of the app is
 * R.string.store_details_url followed by the package name.
 */
public class UpdateChecker {
    public static final String TAG = "UpdateChecker";
    public static final String PREF_LAST_UPDATE_CHECK = "PREF_LAST_UPDATE_CHECK";
    public static final String STORE_VERSION_SELECTOR = "[itemprop=softwareVersion]";
    public static final int STORE_TIMEOUT_MS = 15000;

    public UpdateChecker(Context context, final Handler handler, long minCheckIntervalMs) {
        SharedPreferences prefs = AppPrefs.get(context);
        long now = System.currentTimeMillis();
        long lastCheck = prefs.getLong(PREF_LAST_UPDATE_CHECK, 0L);
        // A last check in the future (clock set back) does not block checking.
        if (lastCheck <= now && now - lastCheck < minCheckIntervalMs) {
            return;
        }
        prefs.edit().putLong(PREF_LAST_UPDATE_CHECK, now).apply();

        final String packageName = context.getPackageName();
        final String storeUrl = context.getString(R.string.store_details_url) + packageName;
        final String installedVersion;
        try {
            installedVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e(TAG, "cannot read installed version", e);
            return;
        }
        new Thread(() -> {
            ComparableVersion latest = fetchStoreVersion(storeUrl);
            if (latest != null && installedVersion != null
                    && latest.compareTo(new ComparableVersion(installedVersion)) > 0) {
                CLog.i(TAG, "newer version available: " + latest + " installed: " + installedVersion);
                handler.post(() -> BusProvider.bus.post(latest));
            }
        }, TAG).start();
    }

    /**
     * The version the store's page at this URL lists, or null when it cannot be read.
     */
    public static ComparableVersion fetchStoreVersion(String storeUrl) {
        try {
            Element version = Jsoup.connect(storeUrl)
                    .timeout(STORE_TIMEOUT_MS)
                    .get()
                    .selectFirst(STORE_VERSION_SELECTOR);
            if (version == null || version.text().trim().isEmpty()) {
                CLog.w(TAG, "no version on the store page");
                return null;
            }
            return new ComparableVersion(version.text().trim());
        } catch (Exception e) {
            CLog.w(TAG, "store version check failed: " + e);
            return null;
        }
    }
}
