package com.talvario.drivewell.jobs;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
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
