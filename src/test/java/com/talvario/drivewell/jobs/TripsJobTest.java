package com.talvario.drivewell.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwService;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.TripListFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.DeviceHost;
import com.talvario.drivewell.testing.HostGeocoder;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.sdk.CmtService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 34-40: record a drive, upload it, the trip list with results, trip detail, labels. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp", shadows = HostGeocoder.class)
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
    }

    /** Job 37: two drives come back from the server as two rows, newest first, with score, distance and places. */
    @Test
    public void listsTheUploadedTripsWithTheirResults() throws Exception {
        FragmentActivity dwApp = signedInPhone("5554000020");
        recordDrive(40.0, -75.0);
        recordDrive(40.2, -74.6);
        reopen();
        TripListFragment trips = openTrips(dwApp);
        App.waitFor("two trips", () -> trips.mAdapter.getCount() == 2);
        DeviceHost.pass(2);

        List<View> rows = rows(trips);
        assertEquals(2, rows.size());
        assertEquals("From Millbrook to Lakeside", text(rows.get(0), R.id.driveLocationTextView));
        assertEquals("From Westfield to Eastbrook", text(rows.get(1), R.id.driveLocationTextView));
        for (View row : rows) {
            assertEquals(5.0f, ((RatingBar) row.findViewById(R.id.driveRatingBar)).getRating(), 0.01f);
            assertEquals("< 1 mi in < 1 min", text(row, R.id.driveDistanceForDurationTextView));
        }
    }

    /** Drives about a kilometre east at 54 km/h, then waits until the phone has stopped the drive. */
    private static void recordDrive(double lat, double lon) throws Exception {
        DeviceHost.drive(lat, lon, 15f, 70);
        DeviceHost.passUntil("the drive stops", 420, () -> !CmtService.isInDrive());
        DeviceHost.pass(10);
    }

    /** The driver leaves the app and comes back to it. */
    private static void reopen() throws Exception {
        App.shown.pause().stop();
        DeviceHost.pass(2);
        App.shown.restart().resume();
        DeviceHost.pass(3);
    }

    private static TripListFragment openTrips(FragmentActivity dwApp) throws Exception {
        App.waitForFragment(dwApp, TabFragment.class).tabLayout.getTabAt(1).view.performClick();
        DeviceHost.pass(1);
        return App.waitForFragment(dwApp, TripListFragment.class);
    }

    /** The trip rows the list shows, top to bottom. */
    private static List<View> rows(TripListFragment trips) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < trips.mListView.getChildCount(); i++) {
            View child = trips.mListView.getChildAt(i);
            if (child.findViewById(R.id.driveContainer) != null) rows.add(child);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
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
