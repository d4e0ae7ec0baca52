/*
 * Holds one process-wide pinning helper and applies certificate pinning to OkHttp builders when it
 * exists. The helper is created only if pinning is not disabled and the TrustKit class can be
 * loaded; otherwise addSslSocketFactory leaves builders untouched.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;

import okhttp3.OkHttpClient;

public class TrustKitManager {
    public final PinningConfigurator trustKitPinner;
    public final Configuration configuration;

    public static TrustKitManager instance;

    /**
     * Only the first call creates the instance; the arguments of later calls are ignored.
     */
    public static synchronized TrustKitManager get(Context context, Configuration configuration, boolean disableTrustKit) {
        if (instance == null)
            instance = new TrustKitManager(context, configuration, disableTrustKit);
        return instance;
    }

    public static synchronized TrustKitManager get() {
        // Throws until the three-argument get has created the instance.
        if (instance == null)
            throw new IllegalArgumentException("TrustKitManager: must use get(Context) at least once before using this method");
        return instance;
    }

    public TrustKitManager(Context context, Configuration configuration, boolean disableTrustKit) {
        this.configuration = configuration;

        if (disableTrustKit) {
            CLog.i("TrustKitManager", "TrustKit disabled for testing");
            trustKitPinner = null;
        } else {
            PinningConfigurator tmpTrustKitPinner = null;
            try {
                // A runtime probe, so a missing TrustKit library leaves trustKitPinner null
                // instead of failing.
                Class.forName("com.datatheorem.android.trustkit.TrustKit");
                tmpTrustKitPinner = new PinningConfigurator(context);
                CLog.i("TrustKitManager", "Using TrustKit");
            } catch (ClassNotFoundException e) {
                CLog.i("TrustKitManager", "Not using TrustKit");
            }
            trustKitPinner = tmpTrustKitPinner;
        }
    }

    public void addSslSocketFactory(OkHttpClient.Builder builder) {
        // With no pinner the builder keeps its default TLS setup.
        if (trustKitPinner != null) {
            trustKitPinner.applyPinning(builder, configuration);
        }
    }
}
