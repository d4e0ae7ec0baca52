package com.talvario.drivewell.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Robolectric as the app's host, doing what the OS does when it starts the app's process: the content
 * providers of the manifest (here androidx.startup's InitializationProvider, which initialises WorkManager)
 * are installed before Application.onCreate. Plain Robolectric leaves that step out. Each test also gets
 * a process of its own, as each start of the app does: a fresh sandbox (class loader), so the static
 * state of the app and its SDK (signed-in user, singletons) does not carry over from the test before.
 * The server stand-in (StubServer) stays one process for the whole JVM, outside the sandboxes.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(StubServer.class).build();
    }

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        try {
            Field manager = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
            manager.setAccessible(true);
            Field cache = SandboxManager.class.getDeclaredField("sandboxesByKey");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(manager.get(this))).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return super.getSandbox(method);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
