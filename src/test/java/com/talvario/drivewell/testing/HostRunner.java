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
 * are installed before Application.onCreate. Plain Robolectric leaves that step out. And each test starts
 * a new process: a sandbox of its own, where plain Robolectric lets the tests of a class share one, and with
 * it the app's static singletons (the signed-in user of the test before).
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // a configuration of its own (naming a class that doesn't exist) gets the test a sandbox of its own;
        // the server stand-in (and the driver's other phone) stay one for the whole JVM
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("sandbox.of." + method.getDeclaringClass().getName() + "." + method.getName())
                .doNotAcquireClass(StubServer.class.getName())
                .doNotAcquireClass(Trips.class.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
