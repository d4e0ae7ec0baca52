/*
 * Implements CoreEnv by passing the stored context to each SDK accessor or singleton factory. It
 * holds no state other than the context, so each getter returns whatever that accessor gives at
 * the moment of the call.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.crypto.SecretsProvider;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.Sp;

import java.util.List;

public class DefaultCoreEnv implements CoreEnv {
    /**
     * Passed unchanged to every accessor. ConnectionManager.get switches to the application
     * context only when it first creates its instance.
     */
    public final Context context;

    public DefaultCoreEnv(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() { return context; }
    @Override public ConnectionManager getConnectionManager() { return ConnectionManager.get(context); }
    @Override public Configuration getConfiguration() { return AppConfiguration.getConfiguration(context); }
    @Override public InternalConfiguration getInternalConfiguration() { return InternalConfiguration.get(context); }
    @Override public SecretsProvider getSecretsProvider() { return UserManager.get(context).getSecretsProvider(); }
    @Override public FilterEngineIF getFilterEngine() { return FilterEngineManager.getFilterEngine(context); }
    @Override public FilterEngineManager getFilterEngineWrapper() { return FilterEngineManager.getInstance(context); }
    @Override public DeviceEventsManager getEventsManager() {
        return DeviceEventsManager.getInstance(context);
    }
    @Override public LocalBroadcastManager getLocalBroadcastManager() { return LocalBroadcastManager.getInstance(context); }

    @Override
    public boolean isTripRecordingEnabled() {
        return ServiceUtils.isTripRecordingEnabled(context);
    }

    @Override
    public SharedPreferences getPersistedSp() { return Sp.getPersisted(context); }

    @Override
    public SharedPreferences getSp() { return Sp.get(context); }

    @Override
    public UserManager getUserManager() { return UserManager.get(context); }

    @Override
    public List<NonStartReasons> getNonStartReasons() {
        return ServiceUtils.getNonStartReasons(context);
    }

    @Override
    public CircuitBreaker getCircuitBreaker() {
        // Built from the current internal configuration on each call, and CircuitBreaker.get
        // decides whether that reuses an instance.
        return CircuitBreaker.get(InternalConfiguration.get(context));
    }
}
