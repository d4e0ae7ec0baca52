/*
 * Serves a configuration built from Android resource values in memory, under a fixed embedded type
 * and a synch time of zero. Subclasses fill it by overriding addDefaultKeys, which the constructor
 * runs, and calling the chained add methods. Every fetch returns the same instance, and saving is
 * not supported.
 */
package com.talvario.drivewell.app.configuration;

import android.content.Context;

import com.talvario.sdk.CLog;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * A {@link ConfigProvider} that provides configuration keys via Android app resources (i.e. res/... parameters). This is
 * basically a JSONClientConfiguration that has packaged resource values instead of hard-coded values.
 */

public class ResourcesConfigProvider implements ConfigProvider {

    public static final String TAG = "ResourcesConfigProvider";
    public Context mContext;
    public JSONClientConfiguration mConfiguration;

    public ResourcesConfigProvider(Context context)
    {
        mContext = context;
        // Synch time 0 marks the values as packaged rather than fetched; the config starts empty
        // until keys are added.
        mConfiguration = new JSONClientConfiguration(ConfigType.EMBEDDED_COMPANY_CONFIG, 0L);
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        addDefaultKeys();
    }

    /**
     * This is an extension point. By default, it does nothing. Call ResourcesConfigProvider.addBoolean, addInteger etc.
     * to add other keys to the config.
     */
    public void addDefaultKeys() {

    }

    public ResourcesConfigProvider addString(int resourceIdentifier, String key)
    {
        mConfiguration.putString(key, mContext.getString(resourceIdentifier));
        return this;
    }

    public ResourcesConfigProvider addString(int resourceIdentifier)
    {
        // The key defaults to the full resource name, which Android gives in the form
        // package:type/entry.
        return addString(resourceIdentifier, mContext.getResources().getResourceName(resourceIdentifier));
    }

    public ResourcesConfigProvider addInteger(int resourceIdentifier, String key)
    {
        mConfiguration.putInt(key, mContext.getResources().getInteger(resourceIdentifier));
        return this;
    }

    public ResourcesConfigProvider addInteger(int resourceIdentifier)
    {
        return addInteger(resourceIdentifier, mContext.getResources().getResourceName(resourceIdentifier));
    }

    public ResourcesConfigProvider addBoolean(int resourceIdentifier, String key)
    {
        mConfiguration.putBoolean(key, mContext.getResources().getBoolean(resourceIdentifier));
        return this;
    }

    public ResourcesConfigProvider addBoolean(int resourceIdentifier)
    {
        return addBoolean(resourceIdentifier, mContext.getResources().getResourceName(resourceIdentifier));
    }

    @Override
    public ClientConfiguration fetchConfiguration() {
        // Returns the same mutable instance every time, so keys added later are visible to earlier
        // callers.
        return mConfiguration;
    }

    @Override
    public ClientConfiguration getCachedConfiguration() {
        return mConfiguration;
    }

    @Override
    public boolean fetchIsSafeForMainthread()
    {
        return true;
    }

    @Override
    public Disposable fetchConfiguration(final Consumer<ClientConfiguration> successCallback, final Consumer<Throwable> exceptionCallback) {
        try {
            // Runs the callback synchronously; an exception it throws goes to exceptionCallback,
            // and a failure there is only logged.
            successCallback.accept(mConfiguration);
        } catch (Exception e)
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
        // Nothing asynchronous is started, so no Disposable is returned.
        return null;
    }

    @Override
    public boolean saveConfiguration(ClientConfiguration newConfiguration) {
        // Nothing is stored; the embedded values can only change through the add methods.
        return false;
    }
}
