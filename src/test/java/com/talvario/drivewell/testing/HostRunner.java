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
 * stand-in (StubServer), the trip uploads of the driver's other phone (Trips) and the device's key store
 * (host.android) stay one for the whole JVM. Threads of an earlier test's process still run in the JVM (a device
 * ends them with their process); when one of them throws, that is no test's concern any more (see ProcessEnd).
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
                .doNotAcquirePackage("host.android")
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
        ProcessEnd.start(sandbox.getRobolectricClassLoader());
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        Throwable crash = ProcessEnd.crash;
        if (crash != null) throw new AssertionError("the app crashed (uncaught in one of its threads)", crash);
    }

    /**
     * The runtime's last uncaught-exception handler, the one the app's own (CMTUncaughtExceptionHandler) hands
     * over to: on a device the app's process ends there. Here a crash of this test's process (a thread whose
     * class loader is this test's sandbox) fails the test; a thread of an earlier test's process, which runs on
     * after its sandbox was shut down and then fails to load classes, is only logged.
     */
    private static final class ProcessEnd implements Thread.UncaughtExceptionHandler {
        static volatile ClassLoader process;
        static volatile Throwable crash;

        static void start(ClassLoader sandbox) {
            process = sandbox;
            crash = null;
            Thread.setDefaultUncaughtExceptionHandler(new ProcessEnd());
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            if (thread.getContextClassLoader() == process) {
                if (crash == null) crash = e;
                System.err.println("FATAL EXCEPTION in " + thread.getName());
                e.printStackTrace();
            } else {
                System.err.println("thread " + thread.getName() + " of an earlier test's process ended: " + e);
            }
        }
    }
}
