package com.talvario.drivewell.testing;

import android.app.Application;

import host.android.AndroidKeyStoreProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts the app as Robolectric hosts it. Test classes that use it carry
 * {@code @LazyApplication(LazyLoad.ON)}, so that the Application is created here, after the server stand-in
 * runs and after Build describes a generic (emulated) device: DwApplication's own emulator check then
 * marks the environment as fake and the SDK selects FilterEngineStub, as it does where the native engine
 * can't load. The device's key store (Android's "AndroidKeyStore" provider) is stubs/java's stand-in.
 */
public final class Host {
    private Host() {
    }

    public static Application start() throws Exception {
        StubServer.start();
        AndroidKeyStoreProvider.install();
        ShadowBuild.setFingerprint("generic/robolectric");
        return RuntimeEnvironment.getApplication();
    }
}
