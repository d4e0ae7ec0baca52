package com.talvario.drivewell.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.DwFirebaseInstanceIdService;
import com.talvario.drivewell.app.SettingsFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.drivewell.testing.Trips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.List;

import static com.talvario.drivewell.jobs.AccountScreens.text;
import static com.talvario.drivewell.jobs.AccountScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 54 and 55: the settings screen, and the device settings the app keeps in step with the server. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsJobTest {

    /**
     * Job 54: each toggle keeps its value where the code stores it (shown again when Settings reopens); the
     * notification choices go to the server (update_device_settings); standby pauses recording; the about
     * section shows the device id.
     */
    @Test
    public void settingsKeepTheirValues() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000010");
        View settings = openSettings(dwApp);
        int mark = StubServer.mark();

        toggle(settings, R.id.settingsWifiOnly, true);
        toggle(settings, R.id.settingsNotifyNewResults, false);
        toggle(settings, R.id.settingsNotifyNewFriendRequests, false);
        toggle(settings, R.id.settingsForegroundService, false);
        foregroundServiceQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) settings.findViewById(R.id.settingsSuspend)).setSelection(1);
        App.waitFor("standby banner", () -> settings.findViewById(R.id.settingsSuspendTextView).isShown());
        assertTrue(text(settings, R.id.settingsSuspendTextView).startsWith("Trip recording is paused until "));

        App.waitFor("settings sent", () -> lastDeviceLine(mark).contains("\"use_notifications_for_invites\":false")
                && lastDeviceLine(mark).contains("\"use_notifications_for_new_results\":false"));
        assertTrue(lastDeviceLine(mark).contains("\"upload_wifi_only\":true"));
        String deviceId = lastDeviceLine(mark).split(" ")[1];
        assertEquals(deviceId.substring(0, 8), text(settings, R.id.aboutDeviceIdValue));

        dwApp.onBackPressed();
        View again = openSettings(dwApp);
        assertTrue(checked(again, R.id.settingsWifiOnly));
        assertFalse(checked(again, R.id.settingsNotifyNewResults));
        assertFalse(checked(again, R.id.settingsNotifyNewFriendRequests));
        assertFalse(checked(again, R.id.settingsForegroundService));
        assertEquals(1, ((Spinner) again.findViewById(R.id.settingsSuspend)).getSelectedItemPosition());
    }

    /** Job 54: switching the units from miles to kilometres changes the distances the app shows. */
    @Test
    public void unitsChangeTheDistancesShown() throws Exception {
        Trips.upload("5553000011", Trips.drive("units-1", Trips.today(), 600, 50));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5553000011");
        waitForText(latestTrip(dashboard), R.id.driveDistanceForDurationTextView, "5.2 mi in 10 min");

        View settings = openSettings(dwApp);
        toggle(settings, R.id.settingsUnits, false);
        dwApp.onBackPressed();
        App.waitForFragment(dwApp, TabFragment.class).tabLayout.getTabAt(0).select();
        waitForText(latestTrip(dashboard), R.id.driveDistanceForDurationTextView, "8.3 km in 10 min");
    }

    /** Job 54: turning the foreground service off asks first; Cancel leaves it on. */
    @Test
    public void foregroundServiceStaysOnWhenTheDriverCancels() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5553000013");
        View settings = openSettings(dwApp);

        settings.findViewById(R.id.settingsForegroundService).performClick();
        foregroundServiceQuestion().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(checked(settings, R.id.settingsForegroundService));
        dwApp.onBackPressed();
        assertTrue(checked(openSettings(dwApp), R.id.settingsForegroundService));
    }

    /**
     * Job 55: the periodic sync (SyncWorker, Syncher.runSync) reads the profile and posts update_device_settings
     * with the push token Firebase gave the app, the notification flags and the device data; the server keeps them.
     */
    @Test
    public void deviceSettingsReachTheServer() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        // Firebase hands the app its messaging token
        Robolectric.buildService(DwFirebaseInstanceIdService.class).create().get().onNewToken("fcm-token-3000012");
        int mark = StubServer.mark();
        App.signIn(dwApp, "5553000012");

        App.waitFor("sync", () -> synced(mark).contains("\"push_token\":\"fcm-token-3000012\""));
        String kept = synced(mark);
        for (String field : new String[]{"\"device_os\":\"ANDROID\"", "\"bundle_id\":\"com.talvario.enterprise.driveright\"",
                "\"locale\":\"en_US\"", "\"use_notifications_for_new_results\":true", "\"use_notifications_for_invites\":true",
                "\"use_notifications_for_badges\":true", "\"upload_wifi_only\":false", "\"waiting_trips_count\":0"}) {
            assertTrue(field + " in " + kept, kept.contains(field));
        }
    }

    /** The device settings the server kept after a get_profile (as Syncher.runSync sends them), or "". */
    private static String synced(int mark) {
        List<String> log = StubServer.since(mark, "");
        int profile = log.indexOf("GET /mobile/v3/get_profile 200");
        for (int i = profile + 1; profile >= 0 && i < log.size(); i++) {
            if (log.get(i).startsWith("DEVICE ")) return log.get(i);
        }
        return "";
    }

    private static View openSettings(FragmentActivity dwApp) throws Exception {
        AccountScreens.more(dwApp, "Settings");
        return App.waitForFragment(dwApp, SettingsFragment.class).getView();
    }

    /** What Settings asks before the foreground service goes off. */
    private static AlertDialog foregroundServiceQuestion() throws Exception {
        return (AlertDialog) App.waitForDialog("Always-on notification");
    }

    private static View latestTrip(DashboardFragment dashboard) {
        return dashboard.getCardManager(R.string.card_id_latest_trip).getCardView();
    }

    /** Taps the switch, which must then show the wanted state. */
    private static void toggle(View screen, int id, boolean to) {
        CompoundButton button = screen.findViewById(id);
        assertEquals(!to, button.isChecked());
        button.performClick();
    }

    private static boolean checked(View screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    /** The last device settings the server kept since the mark ("DEVICE <device id> <json>"), or "". */
    private static String lastDeviceLine(int mark) {
        List<String> lines = StubServer.since(mark, "DEVICE ");
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }
}
