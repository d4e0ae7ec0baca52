package com.talvario.drivewell.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric as the app's host, doing what the OS does when it starts the app's process: the content
 * providers of the manifest (here androidx.startup's InitializationProvider, which initialises WorkManager)
 * are installed before Application.onCreate. Plain Robolectric leaves that step out.
 * Each test also runs in a process of its own, as each start of the app on a device does: a sandbox (class
 * loader) of its own, so the app's static singletons (UserManager, AppConfiguration, ...) start empty instead
 * of keeping the previous test's signed-in user. What lives outside the app's process is shared by all tests
 * of the JVM: the server stand-in (StubServer) and the device's key store (host.android).
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(StubServer.class.getName())
                .doNotAcquirePackage("host.android")
                // no such class: it makes the configuration, so the sandbox, one of this test's own
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
