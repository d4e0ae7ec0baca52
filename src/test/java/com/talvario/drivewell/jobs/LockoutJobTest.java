package com.talvario.drivewell.jobs;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.DismissibleLockoutFragment;
import com.talvario.drivewell.app.PermissionLockoutFragment;
import com.talvario.drivewell.app.RequestActivityRecognitionPermissionFragment;
import com.talvario.drivewell.app.RequestAllLocationPermissionsFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 59: a driver who withholds the permissions the app checks is asked for them on first sign-in, then
 * locked out until they are granted in the system settings.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class LockoutJobTest {

    @Test
    public void lockoutShowsUntilPermissionsAreGranted() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10); // nothing granted
        App.enterPin(dwApp, "5558000401");

        // first sign-in: the app asks for location, then for physical activity; the driver declines both
        RequestAllLocationPermissionsFragment location = App.waitForFragment(dwApp, RequestAllLocationPermissionsFragment.class);
        App.view(location, R.id.gps_permission_continue).performClick();
        decline(dwApp, Manifest.permission.ACCESS_FINE_LOCATION);
        RequestActivityRecognitionPermissionFragment activity = App.waitForFragment(dwApp, RequestActivityRecognitionPermissionFragment.class);
        App.view(activity, R.id.activity_permission_continue).performClick();
        decline(dwApp, Manifest.permission.ACTIVITY_RECOGNITION);

        // both missing: the lockout names both and offers the system settings
        PermissionLockoutFragment lockout = App.waitForFragment(dwApp, PermissionLockoutFragment.class);
        assertEquals(dwApp.getString(R.string.lockout_title), text(lockout, R.id.title));
        App.view(lockout, R.id.fix_button).performClick();
        assertTrue(opened(dwApp, android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS));

        // granted in the settings: back in the app the lockout steps aside
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(App.PERMISSIONS);
        ActivityController<?> controller = App.controller(dwApp);
        controller.pause().stop();
        App.idle();
        controller.restart().resume(); // restart() includes onStart
        TabFragment tabs = App.waitForFragment(dwApp, TabFragment.class);
        assertTrue(tabs.isVisible());
    }

    @Test
    public void restrictionLockoutCanBeDismissedAndGoesWhenLifted() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        // the driver has restricted the app's background activity in the system settings
        android.app.ActivityManager am = (android.app.ActivityManager) dwApp.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        shadowOf(am).setBackgroundRestricted(true);
        App.enterPin(dwApp, "5558000402");
        DismissibleLockoutFragment lockout = App.waitForFragment(dwApp, DismissibleLockoutFragment.class);
        App.view(lockout, R.id.dismiss_button).performClick();
        App.waitForFragment(dwApp, DashboardFragment.class);

        // it comes back on the next return to the app, and goes once the restriction is lifted
        ActivityController<?> controller = App.controller(dwApp);
        controller.pause().stop();
        App.idle();
        controller.restart().resume();
        lockout = App.waitForFragment(dwApp, DismissibleLockoutFragment.class);
        shadowOf(am).setBackgroundRestricted(false);
        controller.pause().stop();
        App.idle();
        controller.restart().resume();
        App.waitForFragment(dwApp, DashboardFragment.class);
    }

    @Test
    public void autoResetReminderOpensTheAppSettings() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5558000403");
        // the daily alarm the app armed at start (BootReceiver's AUTO_RESET) goes off
        android.app.AlarmManager alarms = (android.app.AlarmManager) dwApp.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (a.operation != null && "AUTO_RESET".equals(shadowOf(a.operation).getSavedIntent().getAction())) reminder = a;
        }
        assertTrue("no AUTO_RESET alarm", reminder != null);
        reminder.operation.send();
        android.app.NotificationManager nm = (android.app.NotificationManager) dwApp.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        App.waitFor("the reminder", () -> shadowOf(nm).getNotification(5605) != null);
        android.app.Notification note = shadowOf(nm).getNotification(5605);
        assertEquals(dwApp.getString(R.string.disable_auto_revoke_permission), note.extras.getString(android.app.Notification.EXTRA_TITLE));
        // its tap opens this app's page of the system settings
        android.content.Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, tap.getAction());
        assertEquals("package:" + dwApp.getPackageName(), tap.getDataString());
    }

    /**
     * What the OS does when the driver answers "Deny" (and "don't ask again") in its permission dialog: the
     * dialog activity that the request started returns the denial to the app, which pauses for it and resumes.
     */
    private static void decline(FragmentActivity dwApp, String permission) throws Exception {
        ShadowActivity.IntentForResult dialog = shadowOf(dwApp).getNextStartedActivityForResult();
        String[] names = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.toString(names), Arrays.asList(names).contains(permission));
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        ActivityController<?> controller = App.controller(dwApp);
        controller.pause();
        shadowOf(dwApp).receiveResult(dialog.intent, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
        controller.resume();
        App.idle();
    }

    private static boolean opened(FragmentActivity dwApp, String action) {
        for (android.content.Intent i; (i = shadowOf(dwApp).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    private static String text(androidx.fragment.app.Fragment fragment, int id) {
        return ((android.widget.TextView) App.view(fragment, id)).getText().toString();
    }
}
