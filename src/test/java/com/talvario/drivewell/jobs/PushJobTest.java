package com.talvario.drivewell.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.talvario.drivewell.app.TrendsFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.enterprise.driveright.DwApp;
import com.talvario.enterprise.driveright.KyfbPushMessageIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 56: FCM messages handed to the app's messaging service as Firebase hands them (onMessageReceived on a
 * Firebase thread): server commands run their handlers, other messages post notifications whose tap opens
 * the app at the target screen.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushJobTest {

    @Test
    public void serverCommandsRunTheirHandlers() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5558000101");
        KyfbPushMessageIntentService service = Robolectric.setupService(KyfbPushMessageIntentService.class);
        // where the phone is, as its GPS reports it
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.2527);
        fix.setLongitude(-85.7585);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) dwApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        int mark = StubServer.mark();
        deliver(service, command("fetch_config"));
        awaitRequest(mark, "GET /mobile/v3/get_config?");
        deliver(service, command("send_update_device_settings"));
        awaitRequest(mark, "POST /mobile/v3/update_device_settings");
        deliver(service, command("upload_device_logs"));
        awaitRequest(mark, "POST /VTrack/log?prefix=clog");
        deliver(service, command("REQUEST_LOCATION"));
        awaitRequest(mark, "POST /mobile/v3/post_driver_location");
    }

    @Test
    public void notificationTapOpensTheTargetScreen() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5558000102");
        KyfbPushMessageIntentService service = Robolectric.setupService(KyfbPushMessageIntentService.class);
        int mark = StubServer.mark();

        // new trip results: the app fetches them and tells the driver
        deliver(service, new RemoteMessage.Builder("server@fcm").setCollapseKey("NEW_RESULTS").build());
        awaitRequest(mark, "GET /mobile/v3/get_drive_list");
        assertNotNull(notifications().getNotification(45015));

        // a message that points at a screen (deep-link value), shown with the server's text
        deliver(service, new RemoteMessage.Builder("server@fcm").addData("target_view", "trends")
                .addData("custom_text", "Your weekly trends are in").build());
        Notification note = findNotification("Your weekly trends are in");

        // the driver has left the app; tapping the notification opens it at the trends screen
        App.controller(dwApp).pause().stop().destroy();
        note.contentIntent.send();
        App.idle();
        FragmentActivity reopened = (FragmentActivity) App.open(nextStartedActivity(DwApp.class));
        TrendsFragment trends = App.waitForFragment(reopened, TrendsFragment.class);
        assertTrue(trends.isVisible());
    }

    private static RemoteMessage command(String name) {
        return new RemoteMessage.Builder("server@fcm").addData("cmt_command", "{\"name\":\"" + name + "\"}").build();
    }

    /** As Firebase does: the message goes to onMessageReceived on a thread of Firebase's own. */
    private static void deliver(KyfbPushMessageIntentService service, RemoteMessage message) throws Exception {
        Thread firebase = new Thread(() -> service.onMessageReceived(message), "Firebase-Messaging-Intent-Handle");
        firebase.start();
        while (firebase.isAlive()) App.idle();
    }

    private static void awaitRequest(int mark, String request) throws Exception {
        App.waitFor(request, () -> !StubServer.since(mark, request).isEmpty());
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification findNotification(String text) throws Exception {
        final Notification[] hit = new Notification[1];
        App.waitFor("notification \"" + text + "\"", () -> {
            for (Notification n : notifications().getAllNotifications()) {
                CharSequence body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (body != null && text.contentEquals(body)) hit[0] = n;
            }
            return hit[0] != null;
        });
        return hit[0];
    }

    private static Intent nextStartedActivity(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }
}
