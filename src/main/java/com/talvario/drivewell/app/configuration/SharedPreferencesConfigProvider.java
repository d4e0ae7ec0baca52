/*
 * Persists a configuration as a single JSON string under one SharedPreferences key and rebuilds it
 * from that string on each read. Saving first converts any configuration into
 * JSONClientConfiguration form. Fetching and the cached read are the same operation.
 */
package com.talvario.drivewell.app.configuration;

import android.content.SharedPreferences;

import com.talvario.sdk.CLog;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * A {@link ConfigProvider} that persists data to SharedPreferences in lieu of encrypted storage.
 *
 * This is NOT SAFE for any sort of private information unless the storage is encrypted by some other method.
 */

public class SharedPreferencesConfigProvider implements ConfigProvider {

    public static final String TAG = "SharedPreferencesConfigProvider";
    public static final String PREF_KEY_CONFIG = "ClientConfig";

    public SharedPreferences mPrefs;

    public SharedPreferencesConfigProvider(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    @Override
    public ClientConfiguration fetchConfiguration() {
        return getCachedConfiguration();
    }

    @Override
    public ClientConfiguration getCachedConfiguration() {
        // Returns null when nothing has been saved yet.
        String value = mPrefs.getString(PREF_KEY_CONFIG, null);
        if (value != null)
        {
            // Parses anew on each call, so every caller gets a separate object; a malformed stored
            // string throws RuntimeException.
            ClientConfiguration config = new JSONClientConfiguration(value);
            return config;
        }
        return null;
    }

    @Override
    public boolean saveConfiguration(ClientConfiguration newConfiguration) {
        // A key with an unsupported type throws IllegalArgumentException here, before anything is
        // written.
        JSONClientConfiguration configToSave = JSONClientConfiguration.fromConfig(newConfiguration);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // true does not report the disk write.
        mPrefs.edit().putString(PREF_KEY_CONFIG, configToSave.toJSONString()).apply();
        return true;
    }

    @Override
    public boolean fetchIsSafeForMainthread() {
        return true;
    }

    @Override
    public Disposable fetchConfiguration(Consumer<ClientConfiguration> callbackObject, Consumer<Throwable> exceptionCallback) {
        try {
            // May pass null when nothing is saved; a parse failure is routed to exceptionCallback.
            callbackObject.accept(getCachedConfiguration());
        }
        catch (Exception e)
        {
            if (exceptionCallback != null)
            {
                try {
                    exceptionCallback.accept(e);
                } catch (Throwable exc)
                {
                    CLog.e(TAG, exc.getMessage(), exc);
                }
            }
        }
        return null;
    }
}
