/*
 * Gathers the services and settings that SDK code needs into one interface: context,
 * configuration, connectivity, secrets, filter engine, device events, local broadcasts, two
 * preference stores, user manager, non-start reasons and circuit breaker. Callers depend on this
 * single object, which any implementation can supply.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.crypto.SecretsProvider;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

public interface CoreEnv {
    boolean isTripRecordingEnabled();
    Context getContext();
    ConnectionManager getConnectionManager();
    Configuration getConfiguration();
    InternalConfiguration getInternalConfiguration();
    SecretsProvider getSecretsProvider();
    FilterEngineIF getFilterEngine();
    FilterEngineManager getFilterEngineWrapper();
    DeviceEventsManager getEventsManager();
    LocalBroadcastManager getLocalBroadcastManager();
    SharedPreferences getPersistedSp();
    SharedPreferences getSp();
    UserManager getUserManager();
    List<NonStartReasons> getNonStartReasons();
    CircuitBreaker getCircuitBreaker();
}
