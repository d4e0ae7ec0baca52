package com.talvario.drivewell.testing;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.talvario.sdk.FilterEngineManager;

import host.android.AndroidKeyStoreProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Robolectric hosts it. Test classes that use it carry
 * {@code @LazyApplication(LazyLoad.ON)}, so that the Application is created here, after the server stand-in
 * runs. Build describes Robolectric's device, a phone to DwApplication's emulator check, so the SDK creates
 * the native FilterEngine; its library is FilterEngineStandIn, in the process from its start. The device's
 * key store (Android's "AndroidKeyStore" provider) is stubs/java's stand-in.
 */
public final class Host {
    private Host() {
    }

    public static Application start() throws Exception {
        StubServer.start();
        AndroidKeyStoreProvider.install();
        FilterEngineManager.nativeLibLoaded = true;
        Application app = RuntimeEnvironment.getApplication();
        reportValidatedNetwork(app);
        return app;
    }

    /**
     * The OS reports the active network as validated once it reaches the internet (here: the server
     * stand-in); WorkManager's CONNECTED constraint waits for that on API 26+. Robolectric's default
     * network carries no capabilities, so the report is made as the OS makes it, to the registered
     * network callbacks.
     */
    private static void reportValidatedNetwork(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = cm.getActiveNetwork();
        if (active == null) return;
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(active, caps);
    }
}
