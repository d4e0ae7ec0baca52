package com.talvario.drivewell.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric as the app's host, doing what the OS does when it starts the app's process: the content
 * providers of the manifest (here androidx.startup's InitializationProvider, which initialises WorkManager)
 * are installed before Application.onCreate. Plain Robolectric leaves that step out.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Each test starts the app in a process of its own, as the OS does: a sandbox (class loader) per test
     * method, so the app's static state (SDK singletons, the signed-in user) does not carry over. The
     * server stand-in (StubServer) is outside the app and lives for the whole test JVM.
     */
    @Override
    protected org.robolectric.internal.bytecode.InstrumentationConfiguration createClassLoaderConfig(
            FrameworkMethod method) {
        return new org.robolectric.internal.bytecode.InstrumentationConfiguration.Builder(
                super.createClassLoaderConfig(method))
                .doNotAcquireClass(method.getDeclaringClass().getName() + "$process$" + method.getName())
                .doNotAcquireClass(StubServer.class.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
