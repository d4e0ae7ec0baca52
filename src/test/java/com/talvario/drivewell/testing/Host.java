package com.talvario.drivewell.testing;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts the app as Robolectric hosts it. Test classes that use it carry
 * {@code @LazyApplication(LazyLoad.ON)}, so that the Application is created here, after the server stand-in
 * runs and after Build describes a generic (emulated) device: DwApplication's own emulator check then
 * marks the environment as fake and the SDK selects FilterEngineStub, as it does where the native engine
 * can't load.
 */
public final class Host {
    private Host() {
    }

    public static Application start() throws Exception {
        StubServer.start();
        ShadowBuild.setFingerprint("generic/robolectric");
        Application app = RuntimeEnvironment.getApplication();
        validateNetwork(app);
        return app;
    }

    /**
     * The host's network reaches the internet, and the OS says so: the active network carries
     * NET_CAPABILITY_VALIDATED (WorkManager runs work that needs a connected network only then).
     */
    private static void validateNetwork(Application app) {
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.Network network = cm.getActiveNetwork();
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(network, caps);
        for (android.net.ConnectivityManager.NetworkCallback callback : org.robolectric.Shadows.shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
        }
    }
}
