/*
 * Builds a TrustKit instance from the app's network security configuration and uses it to give an
 * OkHttp builder a pinned SSL socket factory and trust manager. Both are selected for the host of
 * the configured endpoint.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;
import com.datatheorem.android.trustkit.TrustKit;

import okhttp3.OkHttpClient;

import java.net.MalformedURLException;
import java.net.URL;

public class PinningConfigurator {

    public final TrustKit tagBackend;

    public PinningConfigurator(Context context) {
        this.tagBackend = TrustKit.initializeWithNetworkSecurityConfiguration(context);
    }

    /**
     * Applies TrustKit pinning for the host of the configured endpoint.
     * @param builder
     * @param config
     */
    public void applyPinning(OkHttpClient.Builder builder, Configuration config) {
        URL url;
        try {
            url = new URL(config.getEndpoint());
        } catch (MalformedURLException e) {
            CLog.e("TrustKitInstance", e.toString(), null);
            return;
        }

        String hostname = url.getHost();
        // Factory and trust manager come from the same hostname so both apply that host's pins.
        builder.sslSocketFactory(tagBackend.getSSLSocketFactory(hostname), tagBackend.getTrustManager(hostname));
    }
}
