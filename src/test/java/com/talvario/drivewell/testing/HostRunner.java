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
 * are installed before Application.onCreate. Plain Robolectric leaves that step out. And each test gets a
 * process of its own, as each start of the app on a device does: a fresh sandbox (class loader), so that the
 * app's static state (signed-in user, managers, caches) does not carry over from the test before. The server
 * stand-in (StubServer) and the trip uploads of the driver's other phone (Trips) stay one for the whole JVM.
 */
public class HostRunner extends RobolectricTestRunner {
    private FrameworkMethod lastMethod;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(StubServer.class.getName())
                .doNotAcquireClass(Trips.class.getName())
                .build();
    }

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        if (method != lastMethod) {
            lastMethod = method;
            try {
                Field managerField = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
                managerField.setAccessible(true);
                Object manager = managerField.get(this);
                Field cacheField = SandboxManager.class.getDeclaredField("sandboxesByKey");
                cacheField.setAccessible(true);
                synchronized (manager) {
                    Map<?, ?> cache = (Map<?, ?>) cacheField.get(manager);
                    for (Object old : cache.values()) ((AndroidSandbox) old).shutdown();
                    cache.clear();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot start a new sandbox", e);
            }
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
