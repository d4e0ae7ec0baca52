package com.talvario.drivewell.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.app.DwService;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.DeviceHost;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.sdk.CmtService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 34-40: record a drive, upload it, the trip list with results, trip detail, labels. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class TripsJobTest {

    /** Job 34: GPS fixes at car speed start a drive, the service records it, silence ends it. */
    @Test
    public void recordsADriveThatGpsStartsAndStops() throws Exception {
        ShadowLog.stream = System.out;
        FragmentActivity dwApp = signedInPhone("5554000010");
        DeviceHost.drive(40.0, -75.0, 15f, 70);
        assertTrue(CmtService.isInDrive());
        assertEquals("Recording your trip", serviceNotificationText());

        DeviceHost.passUntil("the drive stops", 420, () -> !CmtService.isInDrive());
        DeviceHost.pass(2);
        assertEquals("Ready to record your trips", serviceNotificationText());
        System.out.println("XXSERVER\n" + StubServer.log());
    }

    private static FragmentActivity signedInPhone(String mobile) throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, mobile);
        DeviceHost.installSensors();
        DeviceHost.connectNetwork();
        return dwApp;
    }

    private static String serviceNotificationText() {
        DwService service = DeviceHost.service(DwService.class);
        Notification n = shadowOf(service).getLastForegroundNotification();
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
