package com.talvario.drivewell.testing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the started app: launches the LAUNCHER activity and follows each activity it starts, and waits for
 * the app's background work (AsyncTasks, Rx threads, OkHttp) while the main looper runs.
 */
public final class App {
    private App() {
    }

    /** The runtime permissions a driver grants when the app asks for them. */
    public static final String[] PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.ACTIVITY_RECOGNITION};

    /**
     * Starts the app (see Host) with these runtime permissions already granted, and returns the activity that
     * the splash screen hands over to.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch(long seconds, String... granted) throws Exception {
        Application app = Host.start();
        shadowOf(app).grantPermissions(granted);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("no LAUNCHER activity in the manifest");
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            shown = Robolectric.buildActivity(cls, intent).setup().visible();
            activity = shown.get();
            intent = null;
            long until = System.currentTimeMillis() + 1000L * seconds;
            do {
                idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    intent = next;
                    break;
                }
            } while (System.currentTimeMillis() < until && !(activity instanceof FragmentActivity
                    && visibleFragment((FragmentActivity) activity) != null));
        }
        return activity;
    }

    /** The activity launch() followed to last, to send it to the background and back (pause / resume). */
    public static org.robolectric.android.controller.ActivityController<? extends Activity> shown;

    /** Runs what is due on the main looper and gives background threads a moment. */
    public static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }

    /** Idles until the condition holds; fails after the timeout. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 60_000;
        while (true) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** The deepest visible fragment with a view, or null. */
    public static Fragment visibleFragment(FragmentActivity activity) {
        Fragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null) found = deepest(f);
        }
        return found;
    }

    private static Fragment deepest(Fragment f) {
        Fragment found = f;
        for (Fragment child : f.getChildFragmentManager().getFragments()) {
            if (child.isVisible() && child.getView() != null) found = deepest(child);
        }
        return found;
    }

    /** Waits until a visible fragment of the given class shows, and returns it. */
    public static <T extends Fragment> T waitForFragment(FragmentActivity activity, Class<T> type) throws Exception {
        final Object[] hit = new Object[1];
        try {
            waitFor(type.getSimpleName(), () -> {
                hit[0] = find(activity.getSupportFragmentManager().getFragments(), type);
                return hit[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + visibleFragment(activity));
        }
        return type.cast(hit[0]);
    }

    private static Fragment find(java.util.List<Fragment> fragments, Class<? extends Fragment> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isVisible() && f.getView() != null) return f;
            Fragment inner = find(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Signs in from the Welcome screen as the driver would: Log in, the mobile number, the PIN that the server
     * stand-in sent (read from its log), and waits for the dashboard. Returns the dashboard fragment.
     */
    public static com.talvario.drivewell.app.DashboardFragment signIn(FragmentActivity dwApp, String mobile)
            throws Exception {
        com.talvario.drivewell.app.WelcomeFragment welcome =
                waitForFragment(dwApp, com.talvario.drivewell.app.WelcomeFragment.class);
        view(welcome, com.talvario.drivewell.R.id.login).performClick();

        com.talvario.drivewell.app.LoginRequestPinFragment requestPin =
                waitForFragment(dwApp, com.talvario.drivewell.app.LoginRequestPinFragment.class);
        ((android.widget.EditText) view(requestPin, com.talvario.drivewell.R.id.loginEmailEditText)).setText(mobile);
        view(requestPin, com.talvario.drivewell.R.id.standardButtonLayout).performClick();

        com.talvario.drivewell.app.LoginAuthPinFragment authPin =
                waitForFragment(dwApp, com.talvario.drivewell.app.LoginAuthPinFragment.class);
        // the flavour sends US numbers with their country code
        ((android.widget.EditText) view(authPin, com.talvario.drivewell.R.id.loginPinEditText))
                .setText(StubServer.pinFor("1" + mobile));
        view(authPin, com.talvario.drivewell.R.id.standardButtonLayout).performClick();
        return waitForFragment(dwApp, com.talvario.drivewell.app.DashboardFragment.class);
    }

    public static View view(Fragment fragment, int id) {
        View v = fragment.getView().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " in " + fragment);
        return v;
    }
}
