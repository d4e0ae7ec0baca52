package com.talvario.drivewell.testing;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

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
    public static Activity launch(long seconds, String... granted) throws Exception {
        Application app = Host.start();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("no LAUNCHER activity in the manifest");
        return open(intent, seconds, granted);
    }

    /**
     * Starts the app with an intent as the OS delivers it (e.g. a link the driver opened, resolved to the
     * activity whose intent filter takes it) and follows each activity it starts, as launch() does.
     */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent, long seconds, String... granted) throws Exception {
        Application app = Host.start();
        shadowOf(app).grantPermissions(granted);
        if (intent.getComponent() == null) {
            android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null) throw new IllegalStateException("no activity of the manifest takes " + intent);
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        Activity activity = null;
        while (intent != null) {
            activity = open(intent);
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

    private static final java.util.Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
            new java.util.WeakHashMap<>();

    /** Starts the activity an intent names (created, started, resumed and visible), as the OS does for it. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        CONTROLLERS.put(controller.get(), controller);
        shown = controller;
        return controller.get();
    }

    /** The controller of an activity that launch() started, to take it through its lifecycle as the OS does. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        ActivityController<? extends Activity> controller = CONTROLLERS.get(activity);
        if (controller == null) throw new IllegalStateException(activity + " was not started by App.launch");
        return controller;
    }
    /** The activity launch() followed to last, to send it to the background and back (pause / resume). */
    public static ActivityController<? extends Activity> shown;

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
        return signIn(dwApp, mobile, com.talvario.drivewell.app.DashboardFragment.class);
    }

    /** The same sign-in, for a driver whom it leads to another screen; returns that screen. */
    public static <T extends Fragment> T signIn(FragmentActivity dwApp, String mobile, Class<T> screen)
            throws Exception {
        enterPin(dwApp, mobile);
        return waitForFragment(dwApp, screen);
    }

    /** The sign-in steps of {@link #signIn} up to the PIN's confirmation, for tests that check what comes next. */
    public static void enterPin(FragmentActivity dwApp, String mobile) throws Exception {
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
    }

    /**
     * Signs out as the driver does: Settings, "deregister", OK; waits for the Welcome screen, so that another
     * account can sign in.
     */
    public static void signOut(FragmentActivity dwApp) throws Exception {
        ((com.talvario.drivewell.app.DwApp) dwApp).showFragment("SettingsFragment");
        Fragment settings = waitForFragment(dwApp, com.talvario.drivewell.app.SettingsFragment.class);
        view(settings, com.talvario.drivewell.R.id.deregisterButton).performClick();
        ((android.app.AlertDialog) waitForDialog("Sign out this phone?"))
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFragment(dwApp, com.talvario.drivewell.app.WelcomeFragment.class);
    }

    /**
     * Waits until a dialog shows this text (its title, its message, an item or a label), and returns it. Other
     * dialogs may be open beneath it (the dashboard's intro popup stays open after sign-in) or come after it,
     * so the latest dialog is not taken for it.
     */
    public static Dialog waitForDialog(String text) throws Exception {
        waitFor(text, () -> dialog(text) != null);
        return dialog(text);
    }

    /** Waits until a dialog that holds a view with this id (one of the app's dialog layouts) shows, and returns it. */
    public static Dialog waitForDialog(int viewId) throws Exception {
        waitFor("a dialog with view " + viewId, () -> dialog(viewId) != null);
        return dialog(viewId);
    }

    /** The newest showing dialog that shows this text, or null. */
    public static Dialog dialog(String text) {
        return dialog(d -> withText(d.getWindow().getDecorView(), text) != null);
    }

    /** The newest showing dialog that holds a view with this id, or null. */
    public static Dialog dialog(int viewId) {
        return dialog(d -> d.findViewById(viewId) != null);
    }

    private static Dialog dialog(Predicate<Dialog> expected) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && expected.test(shown.get(i))) return shown.get(i);
        }
        return null;
    }

    /** The visible view showing exactly this text, or null. */
    public static TextView withText(View root, String text) {
        return (TextView) first(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The first visible view of the tree, in order, that matches, or null. */
    public static View first(View root, Predicate<View> matches) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (matches.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), matches);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View view(Fragment fragment, int id) {
        View v = fragment.getView().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " in " + fragment);
        return v;
    }
}
