package com.talvario.drivewell.jobs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.view.View;
import android.widget.GridView;

import android.widget.RatingBar;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DrivesApiHandler;
import com.talvario.drivewell.app.DwService;
import com.talvario.drivewell.app.ManualRecordFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.TripDetailActivity;
import com.talvario.drivewell.app.TripDetailFeedbackDialog;
import com.talvario.drivewell.app.TripListFragment;
import com.talvario.drivewell.app.TrialExpiredFragment;
import com.talvario.drivewell.app.impact.ImpactActivity;
import com.talvario.drivewell.app.impact.ImpactReceiver;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.DeviceHost;
import com.talvario.drivewell.testing.HostGeocoder;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.Maps;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.drivewell.testing.Trips;
import com.talvario.sdk.CmtService;
import com.talvario.sdk.TripManagerDb;
import com.talvario.sdk.types.UserTransportationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static com.talvario.drivewell.jobs.AccountScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        FragmentActivity dwApp = signedInPhone("5554000010");
        DeviceHost.drive(40.0, -75.0, 15f, 70);
        assertTrue(CmtService.isInDrive());
        assertEquals("Recording your trip", serviceNotificationText());

        DeviceHost.passUntil("the drive stops", 420, () -> !CmtService.isInDrive());
        DeviceHost.pass(2);
        assertEquals("Ready to record your trips", serviceNotificationText());
    }

    /**
     * Job 53: a crash that the engine finds during a drive goes up as impact_alert; the server verifies it, the
     * app in front asks the driver, and the answer goes to the crash alert (PATCH, ImpactVerificationWorker).
     */
    @Test
    public void aCrashDuringADriveIsPutToTheDriver() throws Exception {
        // the insurer reminds drivers of an unanswered crash alert after 5, 15 and 60 minutes
        StubServer.start();
        StubServer.backOffice("{\"mobile\":\"15554000100\",\"ui_config\":{\"mobileui:crash_get_confirmation\":"
                + "\"{\\\"retry_intervals_mins\\\":[5,15,60]}\"}}");
        FragmentActivity dwApp = signedInPhone("5554000100");
        DeviceHost.drive(40.0, -75.0, 15f, 40);
        assertTrue(CmtService.isInDrive());
        int mark = StubServer.mark();
        // the native engine's phone-impact callback, which TelematicsManager's listener hands on as this broadcast
        Intent found = new Intent("com.talvario.action.ACTION_PHONE_ONLY_IMPACT");
        found.putExtra("com.talvario.EXTRA_PHONE_ONLY_IMPACT_DATA", "{\"guid\":7001,\"phone_ts\":"
                + System.currentTimeMillis() + ",\"planar_magnitude\":9.5,\"duration_ms\":120,\"seconds_ago\":1}");
        LocalBroadcastManager.getInstance(dwApp).sendBroadcast(found);
        DeviceHost.passUntil("the impact alert", 30,
                () -> !StubServer.since(mark, "POST /mobile/v3/impact_alert").isEmpty());
        NotificationManager notifications = (NotificationManager) dwApp.getSystemService(Context.NOTIFICATION_SERVICE);
        DeviceHost.passUntil("the crash notification", 30, () -> crashNotifications(notifications).size() == 1);
        // unanswered, it comes back when the reminder alarm goes off (BootReceiver)
        AlarmManager alarms = (AlarmManager) dwApp.getSystemService(Context.ALARM_SERVICE);
        retryAlarm(alarms).send();
        App.idle();
        assertEquals(2, crashNotifications(notifications).size());
        // the driver taps it: the app comes to the front and asks
        Intent tapped = shadowOf(crashNotifications(notifications).get(0).contentIntent).getSavedIntent();
        assertEquals(dwApp.getComponentName(), dwApp.getPackageManager().resolveActivity(tapped, 0).activityInfo.getComponentName());
        App.shown.pause().stop().newIntent(tapped).restart().resume();
        Intent[] asked = new Intent[1];
        DeviceHost.passUntil("the question", 10, () -> (asked[0] = shadowOf(dwApp).getNextStartedActivity()) != null
                && ImpactActivity.class.getName().equals(asked[0].getComponent().getClassName()));
        ImpactActivity impact = (ImpactActivity) App.open(asked[0]);
        ((androidx.appcompat.app.AlertDialog) App.waitForDialog("Crash detected")).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        App.idle();
        assertTrue(impact.isFinishing());
        DeviceHost.passUntil("the driver's answer", 30,
                () -> !StubServer.since(mark, "PATCH /api/v1/crash_alerts/" + impact.mImpact.getId()).isEmpty());
        assertNull(retryAlarm(alarms));
    }

    private static List<Notification> crashNotifications(NotificationManager notifications) {
        List<Notification> posted = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("Crash detected".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) posted.add(n);
        }
        return posted;
    }

    /** The pending reminder of an unanswered crash alert, if any. */
    private static PendingIntent retryAlarm(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && ImpactReceiver.ACTION_RETRY_IMPACT_NOTIFICATION.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    /** Job 35: the diagnostics screen (More, options menu) starts and stops a manual drive. */
    @Test
    public void recordsAManualDriveFromTheDiagnosticsScreen() throws Exception {
        StubServer.start();
        StubServer.backOffice("{\"mobile\":\"15554000070\",\"ui_config\":{\"mobileui:diagnostics_menu\":true}}");
        FragmentActivity dwApp = signedInPhone("5554000070");
        App.waitForFragment(dwApp, TabFragment.class).tabLayout.getTabAt(3).view.performClick();
        DeviceHost.pass(1);
        shadowOf(dwApp).clickMenuItem(R.id.menu_manual_record);
        ManualRecordFragment manual = App.waitForFragment(dwApp, ManualRecordFragment.class);
        if (!CmtService.isRunning()) {
            App.view(manual, R.id.startStopServiceButton).performClick();
            DeviceHost.passUntil("the service runs", 10, CmtService::isRunning);
        }
        App.view(manual, R.id.startStopButton).performClick();
        DeviceHost.passUntil("the drive starts", 10, CmtService::isInDrive);
        DeviceHost.passUntil("the screen shows it", 10, () -> "Yes".equals(text(manual.getView(), R.id.isTripRecording)));
        assertEquals("Recording your trip", serviceNotificationText());

        App.view(manual, R.id.startStopButton).performClick();
        DeviceHost.passUntil("the drive stops", 10, () -> !CmtService.isInDrive());
        DeviceHost.passUntil("the screen shows it", 10, () -> "No".equals(text(manual.getView(), R.id.isTripRecording)));
        assertEquals("Ready to record your trips", serviceNotificationText());
    }

    /** Job 37: two drives come back from the server as two rows, newest first, with score, distance and places. */
    @Test
    public void listsTheUploadedTripsWithTheirResults() throws Exception {
        FragmentActivity dwApp = signedInPhone("5554000020");
        TripListFragment trips = twoTripsListed(dwApp);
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

    /**
     * Job 36: a drive recorded on the phone goes up through the app's own upload (the engine's tick file, the
     * upload proxy, notify_data_upload); the server scores it and the trip list shows the distance and time driven.
     */
    @Test
    public void aRecordedDriveIsUploadedAndListed() throws Exception {
        FragmentActivity dwApp = signedInPhone("5554000030");
        // 2 km east at 54 km/h, a little over two minutes
        DeviceHost.drive(40.0, -75.0, 15f, 134);
        DeviceHost.passUntil("the drive stops", 420, () -> !CmtService.isInDrive());
        reopen();
        TripListFragment trips = openTrips(dwApp);
        DeviceHost.passUntil("the uploaded trip in the list", 60, () -> rows(trips).size() == 1);
        assertEquals("1.2 mi in 2 min", text(rows(trips).get(0), R.id.driveDistanceForDurationTextView));
    }

    /** Job 38: with v1_events on, a changed trip list brings the drive and its details from /api/v1/drives/. */
    @Test
    public void fetchesTheChangedDriveFromTheV1DrivesApi() throws Exception {
        FragmentActivity dwApp = signedInPhone("5554000040");
        TripListFragment trips = oneRecordedTrip(dwApp);
        String driveId = trips.mAdapter.getItem(0).driveId;
        // the drives API is asked at most every 2 s (real time) for a changed list; the driver comes back later
        drivesApiMayAskAgain();
        reopen();
        DeviceHost.passUntil("the drive's details are fetched", 30,
                () -> StubServer.log().contains("GET /api/v1/drives/" + driveId + "/"));
        assertTrue(StubServer.log().contains("GET /api/v1/drives/?user_id=" + userId() + "&trip_start_lb="));
    }

    /**
     * Job 39: tapping the trip opens its detail: times, places, distance and score breakdown. Play services' map
     * factories are there, as on a phone (the screen's map task makes its markers with them); the map itself is
     * not handed over (see the next test).
     */
    @Test
    public void opensTheTripDetailFromTheList() throws Exception {
        FragmentActivity dwApp = signedInPhone("5554000050");
        TripListFragment trips = oneRecordedTrip(dwApp);
        DeviceHost.pass(2);
        View row = rows(trips).get(0);
        trips.mListView.performItemClick(row, trips.mListView.indexOfChild(row) + trips.mListView.getFirstVisiblePosition(), 0);
        Maps.ready();
        TripDetailActivity detail = Robolectric.buildActivity(TripDetailActivity.class,
                shadowOf(dwApp).getNextStartedActivity()).setup().visible().get();
        DeviceHost.pass(3);
        View summary = detail.findViewById(R.id.mapTripSummaryContainer);
        assertEquals("Westfield", text(summary, R.id.txt_start_city));
        assertEquals("Eastbrook", text(summary, R.id.txt_end_city));
        assertEquals("< 1 mi in < 1 min", text(summary, R.id.driveDistanceForDurationTextView));
        assertEquals(5.0f, ((RatingBar) detail.findViewById(R.id.driveRatingBarHigh)).getRating(), 0.01f);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mapScoreBreakdown).getVisibility());
    }

    /**
     * Job 39, the map: once the map is there (handed over as Play services would), the trip's hard braking is a
     * marker; the driver's feedback on it goes to support (email_support).
     */
    @Test
    public void feedbackOnAnEventOfTheTripGoesToSupport() throws Exception {
        // the driver's other phone gave the account an email
        Trips.post("5554000120", "/mobile/v3/update_profile", "{\"email\":\"driver120@example.com\"}");
        FragmentActivity dwApp = signedInPhone("5554000120");
        TripDetailActivity detail = commentOnTheHardBraking(dwApp).get();
        String driveId = detail.trip.driveId;
        TripDetailFeedbackDialog feedback = (TripDetailFeedbackDialog) detail.getSupportFragmentManager()
                .findFragmentByTag(TripDetailFeedbackDialog.TAG);
        int mark = StubServer.mark();
        feedback.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceHost.passUntil("the feedback", 30, () -> !StubServer.since(mark, "POST /mobile/v3/email_support").isEmpty());
        // the support ticket names the drive, the event and what the driver wrote
        assertTrue(StubServer.log().contains("\\\"drive_id\\\":\\\"" + driveId + "\\\",\\\"event_type\\\":\\\"HARD_BRAKE\\\""));
        assertTrue(StubServer.log().contains("A deer crossed the road."));
    }

    /**
     * Job 39, the map: a driver without an email is asked for one before the feedback goes; the question stays
     * when the phone turns.
     */
    @Test
    public void emailQuestionOfTheFeedbackSurvivesARotation() throws Exception {
        FragmentActivity dwApp = signedInPhone("5554000121");
        ActivityController<TripDetailActivity> screen = commentOnTheHardBraking(dwApp);
        ((TripDetailFeedbackDialog) screen.get().getSupportFragmentManager().findFragmentByTag(TripDetailFeedbackDialog.TAG))
                .dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the email question", () -> App.dialog(R.id.new_email_view) != null);
        screen.recreate(); // the phone turns
        App.idle();
        assertTrue(((android.app.DialogFragment) screen.get().getFragmentManager()
                .findFragmentByTag(TripDetailFeedbackDialog.TAG)).getDialog().isShowing());
    }

    /** Job 40: the driver labels a trip as a passenger ride; the label goes up and comes back. */
    @Test
    public void labelsATripAndSendsTheLabel() throws Exception {
        FragmentActivity dwApp = signedInPhone("5554000060");
        TripListFragment trips = oneRecordedTrip(dwApp);
        DeviceHost.pass(2);
        GridView modes = modePicker(trips);
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        labelGoesUpAndComesBack();
        assertEquals("Passenger", text(rows(trips).get(0), R.id.label_title));
    }

    /** Job 40: the driver labels a trip with the grid's last mode; "Not a car" goes up and comes back. */
    @Test
    public void labelsATripAsNotACar() throws Exception {
        FragmentActivity dwApp = signedInPhone("5554000061");
        TripListFragment trips = oneRecordedTrip(dwApp);
        DeviceHost.pass(2);
        GridView modes = modePicker(trips);
        int last = modes.getCount() - 1;
        modes.performItemClick(modes.getChildAt(last), last, last);
        labelGoesUpAndComesBack();
        assertEquals("Not a car", text(rows(trips).get(0), R.id.label_title));
    }

    /**
     * Job 40 across an app update: a label that had not gone up when the trips database was upgraded from
     * version 9 goes up with the driver's next label.
     */
    @Test
    public void aLabelNotYetSentOutlivesTheUpgradeOfTheTripsDatabase() throws Exception {
        FragmentActivity dwApp = signedInPhone("5554000063");
        TripListFragment trips = twoTripsListed(dwApp);
        SQLiteDatabase v9 = TripManagerDb.database;
        String older = DatabaseUtils.stringForQuery(v9, "SELECT drive_id FROM trips ORDER BY start_ts LIMIT 1", null);
        ContentValues label = new ContentValues();
        label.put("drive_id", older);
        label.put("mode", UserTransportationMode.getUserTransportationModeCode(UserTransportationMode.PASSENGER));
        label.put("is_dirty", 1);
        v9.insert("drive_labels", null, label);
        v9.setVersion(9);
        TripManagerDb.database = null;
        v9.close();

        int mark = StubServer.mark();
        GridView modes = modePicker(trips);
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        DeviceHost.passUntil("the labels are sent", 20, () -> !StubServer.since(mark, "POST /mobile/v3/set_drive_labels 200").isEmpty());
        assertTrue(Trips.post("5554000063", "/mobile/v3/get_drive_labels", "{}").contains(older));
    }

    /**
     * Start rule: fixes under 8.94 m/s (here 7 m/s, slow traffic) start no drive without in-vehicle
     * activity recognition, which needs Google Play services the host doesn't have.
     */
    @Test
    public void slowTrafficAloneStartsNoDrive() throws Exception {
        signedInPhone("5554000080");
        DeviceHost.drive(40.0, -75.0, 7f, 60);
        assertFalse(CmtService.isInDrive());
    }

    /** Trial rule: once the trial has ended, GPS at car speed starts no drive (manual starts aside). */
    @Test
    public void anExpiredTrialStartsNoDrive() throws Exception {
        StubServer.start();
        StubServer.backOffice("{\"mobile\":\"15554000110\",\"profile\":{\"expiration_date\":\"2026-01-01T00:00:00Z\"}}");
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5554000110", TrialExpiredFragment.class);
        DeviceHost.installSensors();
        DeviceHost.connectNetwork();
        DeviceHost.drive(40.0, -75.0, 15f, 70);
        assertTrue(CmtService.isRunning());
        assertFalse(CmtService.isInDrive());
        assertEquals("Your program has ended. Trips are no longer recorded.", serviceNotificationText());
    }

    /** Stop rule: a drive goes on through four minutes without a GPS fix and ends after five. */
    @Test
    public void aDriveEndsOnlyAfterFiveMinutesWithoutGps() throws Exception {
        signedInPhone("5554000090");
        DeviceHost.drive(40.0, -75.0, 15f, 30);
        DeviceHost.pass(240);
        assertTrue(CmtService.isInDrive());
        DeviceHost.passUntil("the drive stops", 120, () -> !CmtService.isInDrive());
    }

    /** Records two drives, the second starting 0.2 degrees north and 0.4 east of the first, and opens their list. */
    private static TripListFragment twoTripsListed(FragmentActivity dwApp) throws Exception {
        recordDrive(40.0, -75.0);
        recordDrive(40.2, -74.6);
        reopen();
        TripListFragment trips = openTrips(dwApp);
        App.waitFor("two trips", () -> trips.mAdapter.getCount() == 2);
        return trips;
    }

    /** Drives about 800 m east at 54 km/h, under a minute, then waits until the phone has stopped the drive. */
    private static void recordDrive(double lat, double lon) throws Exception {
        DeviceHost.drive(lat, lon, 15f, 55);
        DeviceHost.passUntil("the drive stops", 420, () -> !CmtService.isInDrive());
        DeviceHost.pass(10);
    }

    /**
     * Records a drive that ends in hard braking, opens it on the map (handed over as Play services would), taps the
     * braking marker's info window and writes the driver's feedback; the trip screen is returned.
     */
    private static ActivityController<TripDetailActivity> commentOnTheHardBraking(FragmentActivity dwApp) throws Exception {
        // a drive that ends with a hard stop: 14 m/s to a standstill in two seconds
        DeviceHost.drive(40.0, -75.0, 14f, 60);
        for (float speed : new float[]{7f, 0f}) {
            DeviceHost.gpsFix(40.0, -74.99, speed, 90f);
            DeviceHost.pass(1);
        }
        DeviceHost.passUntil("the drive stops", 420, () -> !CmtService.isInDrive());
        reopen();
        TripListFragment trips = openTrips(dwApp);
        DeviceHost.passUntil("the trip", 60, () -> trips.mAdapter.getCount() == 1);
        String driveId = trips.mAdapter.getItem(0).driveId;
        drivesApiMayAskAgain();
        reopen();
        DeviceHost.passUntil("the drive's details", 30, () -> StubServer.log().contains("GET /api/v1/drives/" + driveId + "/"));
        View row = rows(trips).get(0);
        trips.mListView.performItemClick(row, trips.mListView.indexOfChild(row) + trips.mListView.getFirstVisiblePosition(), 0);
        Maps.ready();
        ActivityController<TripDetailActivity> screen = Robolectric.buildActivity(TripDetailActivity.class,
                shadowOf(dwApp).getNextStartedActivity()).setup().visible();
        TripDetailActivity detail = screen.get();
        DeviceHost.passUntil("the map task", 10, () -> detail.loadMapTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        GoogleMap map = Maps.handTo(detail.mapFragment);
        DeviceHost.pass(1);
        Marker braking = detail.mMarkerMap.values().stream().filter(m -> "Hard braking".equals(m.getTitle()))
                .findFirst().get();
        Maps.tapInfoWindow(map, braking);
        App.waitFor("the feedback dialog",
                () -> detail.getSupportFragmentManager().findFragmentByTag(TripDetailFeedbackDialog.TAG) != null);
        TripDetailFeedbackDialog feedback = (TripDetailFeedbackDialog) detail.getSupportFragmentManager()
                .findFragmentByTag(TripDetailFeedbackDialog.TAG);
        feedback.mFeedbackComment.setText("A deer crossed the road.");
        return screen;
    }

    /** Records one drive; the driver comes back to the app and opens the trip list, which shows it. */
    private static TripListFragment oneRecordedTrip(FragmentActivity dwApp) throws Exception {
        recordDrive(40.0, -75.0);
        reopen();
        TripListFragment trips = openTrips(dwApp);
        App.waitFor("the trip", () -> trips.mAdapter.getCount() == 1);
        return trips;
    }

    /** Waits until the 2 s (real time) since the app last asked the drives API for a changed list have passed. */
    private static void drivesApiMayAskAgain() throws Exception {
        App.waitFor("the drives API's 2 s", () -> DrivesApiHandler.mLastSyncTime == null || System.currentTimeMillis()
                - DrivesApiHandler.mLastSyncTime.getMillis() >= DrivesApiHandler.SYNC_BUFFER_TIME_MILLIS);
    }

    /** The driver taps the newest trip's label; the picker's grid of modes. */
    private static GridView modePicker(TripListFragment trips) throws Exception {
        rows(trips).get(0).findViewById(R.id.driveLabelImageView).performClick();
        return App.waitForDialog(R.id.trans_mode_grid).findViewById(R.id.trans_mode_grid);
    }

    /** The picked label is sent, and after the driver comes back the app pulls the labels again. */
    private static void labelGoesUpAndComesBack() throws Exception {
        DeviceHost.passUntil("the label is sent", 20, () -> StubServer.log().contains("POST /mobile/v3/set_drive_labels 200"));
        DeviceHost.pass(30); // the app pulls labels again at most every 20 s
        reopen();
        DeviceHost.passUntil("labels are pulled", 20, () -> StubServer.log().matches("(?s).*set_drive_labels.*GET /mobile/v3/get_drive_labels.*"));
        DeviceHost.pass(2);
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

    private static long userId() {
        return com.talvario.sdk.UserManager.get(RuntimeEnvironment.getApplication()).getUserID();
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
