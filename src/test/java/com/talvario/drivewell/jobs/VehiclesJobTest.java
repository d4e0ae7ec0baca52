package com.talvario.drivewell.jobs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.LinkTagScanFragment;
import com.talvario.drivewell.app.LinkTagSuccessFragment;
import com.talvario.drivewell.app.MoreFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.TagDiagnosticsFragment;
import com.talvario.drivewell.app.TagStatementFragment;
import com.talvario.drivewell.app.TrackMyVehiclesActivity;
import com.talvario.drivewell.app.VehicleDetailFragment;
import com.talvario.drivewell.app.VehiclesFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.Host;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.Maps;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.drivewell.testing.TagStandIn;
import com.talvario.drivewell.testing.Trips;
import com.talvario.sdk.TagConstants;
import com.talvario.sdk.TagDb;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 45-52: vehicles, tag linking, tag connection, live tracking, stolen-vehicle beacons, fleet schedule. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class VehiclesJobTest {

    /** Job 45: a tag user's policy vehicles are listed from get_vehicles_v2 and edited through update_vehicle_v2. */
    @Test
    public void listsEditsAndShowsPolicyVehicles() throws Exception {
        FragmentActivity dwApp = signInTagUser("5557000001", "{\"mobile\":\"15557000001\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Ford\",\"model\":\"Focus\",\"registration\":\"AB12CD\"}]}");

        VehiclesFragment vehicles = openVehicles(dwApp);
        View row = row(vehicles, 0);
        assertEquals("Ford Focus", ((TextView) row.findViewById(R.id.title)).getText().toString().trim());

        row.findViewById(R.id.editButton).performClick();
        AlertDialog dialog = (AlertDialog) App.waitForDialog("Licence plate");
        ((EditText) dialog.findViewById(R.id.tagLinkDialogEditText)).setText("XY98ZW");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("update_vehicle_v2", () -> StubServer.log().contains("POST /mobile/v3/update_vehicle_v2 200"));

        // a fresh list comes from the server again; its row opens the details
        dwApp.onBackPressed();
        row(openVehicles(dwApp), 0).performClick();
        VehicleDetailFragment detail = App.waitForFragment(dwApp, VehicleDetailFragment.class);
        assertEquals("XY98ZW", body(detail, R.id.registration));
        assertEquals("Focus", body(detail, R.id.model));
    }

    /**
     * Job 46: a vehicle is linked to an activated tag found by the Bluetooth scan: get_tags_link_state, the
     * driver confirms, set_vehicle_tag_v2, LinkTagSuccessFragment, and the vehicle lists the tag.
     */
    @Test
    public void linksAnActivatedTagToAVehicle() throws Exception {
        FragmentActivity dwApp = signInTagUser("5557000002", "{\"mobile\":\"15557000002\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Toyota\",\"model\":\"Corolla\"}]}");
        row(openVehicles(dwApp), 0).findViewById(R.id.link_button).performClick();
        AlertDialog confirm = advertiseUntilDialog(dwApp, "C0:FF:EE:00:00:46", TagConstants.DRIVEWELL_GENERIC_UUID,
                "Tag found");
        assertTrue(StubServer.log().contains("POST /mobile/v3/get_tags_link_state 200"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        App.waitForFragment(dwApp, LinkTagSuccessFragment.class);
        assertTrue(StubServer.log().contains("POST /mobile/v3/set_vehicle_tag_v2 200"));
        dwApp.onBackPressed();
        View row = row(openVehicles(dwApp), 0);
        assertEquals("C0:FF:EE:00:00:46", ((TextView) row.findViewById(R.id.body)).getText().toString());
    }

    /**
     * Sets up a tag user's account in the back office, starts the app on a phone with Bluetooth on and
     * the tag user's permissions granted, and signs in.
     */
    static FragmentActivity signInTagUser(String mobile, String account) throws Exception {
        Host.start();
        StubServer.backOffice(account);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, BT_PERMISSIONS);
        App.signIn(dwApp, mobile);
        return dwApp;
    }

    /** What a tag user grants: location, activity recognition and Bluetooth. */
    static final String[] BT_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            android.Manifest.permission.ACTIVITY_RECOGNITION, android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN};

    /** An iBeacon advertisement (flags, Apple manufacturer data, the 16-byte proximity UUID, major, minor, power). */
    static byte[] ibeacon(byte[] uuid) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(uuid, 0, record, 9, 16);
        record[29] = (byte) 0xc5;
        return record;
    }

    /**
     * Job 46 with a new tag: the app connects to it over GATT, has it blink for the driver, reads its
     * challenge into set_vehicle_tag_v2, writes the server's activation instruction to it and checks it is
     * activated before LinkTagSuccessFragment.
     */
    @Test
    public void activatesANewTagWhileLinkingIt() throws Exception {
        FragmentActivity dwApp = signInTagUser("5557000005", "{\"mobile\":\"15557000005\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Mazda\"}]}");
        TagStandIn tag = new TagStandIn(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:05"));
        row(openVehicles(dwApp), 0).findViewById(R.id.link_button).performClick();
        App.waitFor("a connection to the tag", () -> {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                callback.onLeScan(tag.device, -45, ibeacon(TagConstants.INACTIVATE_UUID));
            }
            Thread.sleep(200);
            return tag.connect();
        });
        AlertDialog blinking = (AlertDialog) App.waitForDialog("Tag found");
        assertTrue(tag.blinked());
        blinking.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the app waits a second for the tag to take its activation: time passes on the main looper
        App.waitFor("the link success screen", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            return App.visibleFragment(dwApp) instanceof LinkTagSuccessFragment;
        });
        assertTrue(tag.activated);
    }

    /**
     * Job 52: a fleet driver's schedule is fetched by FleetScheduleWorker (get_drive_recording_schedule); inside a
     * standby period the driver is off duty, which the phone reports as a reason not to record when the server
     * asks for its settings.
     */
    @Test
    public void fleetScheduleTakesTheDriverOffDuty() throws Exception {
        Host.start();
        long now = System.currentTimeMillis();
        StubServer.backOffice("{\"mobile\":\"15557000052\",\"profile\":{\"get_drive_recording_schedule\":true,"
                + "\"drive_recording_schedule\":{\"standby_time\":[{\"start\":\"" + iso(now - 3600_000) + "\",\"end\":\""
                + iso(now + 3600_000) + "\"}]}}}");
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5557000052");
        App.waitFor("the fleet schedule", () -> StubServer.log().contains("GET /mobile/v3/get_drive_recording_schedule 200"));

        push("{\"name\":\"send_update_device_settings\"}");
        App.waitFor("the off-duty report", () -> StubServer.account("15557000052").contains("FLEET_OFF_DUTY"));
    }

    /** FCM hands a data message from the server to the app's messaging service. */
    static void push(String command) {
        org.robolectric.Robolectric.buildService(com.talvario.enterprise.driveright.KyfbPushMessageIntentService.class)
                .create().get().onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("server@fcm")
                        .addData("cmt_command", command).build());
    }

    static String iso(long ms) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(ms));
    }

    /** A tag already linked to another driver's vehicle is refused, with the reason, before anything is linked. */
    @Test
    public void refusesATagLinkedToAnotherDriversVehicle() throws Exception {
        Host.start();
        StubServer.backOffice("{\"mobile\":\"15557000003\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Audi\",\"tag_mac_address\":\"C0:FF:EE:00:00:03\"}]}");
        FragmentActivity dwApp = signInTagUser("5557000004", "{\"mobile\":\"15557000004\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Seat\"}]}");
        int logMark = StubServer.log().length();
        row(openVehicles(dwApp), 0).findViewById(R.id.link_button).performClick();
        AlertDialog dialog = advertiseUntilDialog(dwApp, "C0:FF:EE:00:00:03", TagConstants.DRIVEWELL_GENERIC_UUID,
                "Linking failed");
        assertEquals(dwApp.getString(R.string.tag_linking_error_tag_already_linked), shadowOf(dialog).getMessage().toString());
        assertFalse(StubServer.log().substring(logMark).contains("set_vehicle_tag_v2"));
    }

    /**
     * Waits for the link screen's Bluetooth scan, then has the tag advertise (the adapter hands each
     * advertisement to the app's scan callback) until the screen asks the driver (a dialog with this title);
     * returns that dialog.
     */
    static AlertDialog advertiseUntilDialog(FragmentActivity dwApp, String mac, byte[] uuid, String title)
            throws Exception {
        App.waitForFragment(dwApp, LinkTagScanFragment.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice tag = adapter.getRemoteDevice(mac);
        App.waitFor("a question from the link screen", () -> {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(tag, -45, ibeacon(uuid));
            }
            Thread.sleep(200);
            return App.dialog(title) != null;
        });
        return (AlertDialog) App.dialog(title);
    }

    /**
     * Job 49: a tag user finds the tag's statement in More; it shows the TAG_FCC_STATEMENT text of the
     * server's marketing materials.
     */
    @Test
    public void showsTheTagStatement() throws Exception {
        FragmentActivity dwApp = signInTagUser("5557000049", "{\"mobile\":\"15557000049\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Kia\",\"tag_mac_address\":\"C0:FF:EE:00:00:49\"}]}");
        openMore(dwApp, "TagStatementFragment");
        TagStatementFragment statement = App.waitForFragment(dwApp, TagStatementFragment.class);
        WebView web = (WebView) App.view(statement, R.id.tagStatementWebView);
        assertEquals("This device complies with part 15 of the FCC rules.",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Job 50: a tag user with two vehicles opens Track my vehicles from More; the screen asks get_tag_locations
     * and shows each vehicle where its tag was last reported, on the map Play services hands over.
     */
    @Test
    public void tracksEachVehicleOnTheMap() throws Exception {
        FragmentActivity dwApp = signInTagUser("5557000050", "{\"mobile\":\"15557000050\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Ford\",\"model\":\"Focus\",\"tag_mac_address\":\"C0:FF:EE:00:00:50\"},"
                + "{\"nickname\":\"Work van\",\"tag_mac_address\":\"C0:FF:EE:00:00:51\"}]}");
        // the driver's other phone reported where each tag was last seen
        Trips.post("5557000050", "/mobile/v3/post_tag_location", "{\"tag_mac_address\":\"C0:FF:EE:00:00:50\","
                + "\"location\":{\"lat\":42.36,\"lon\":-71.06,\"epoch\":" + System.currentTimeMillis() + "}}");
        Trips.post("5557000050", "/mobile/v3/post_tag_location", "{\"tag_mac_address\":\"C0:FF:EE:00:00:51\","
                + "\"location\":{\"lat\":42.35,\"lon\":-71.1,\"epoch\":" + System.currentTimeMillis() + "}}");
        // the phone has synced the policy's vehicles (get_vehicles comes after get_vehicles_v2 is stored)
        App.waitFor("the synced vehicles", () -> StubServer.log().contains("GET /mobile/v3/get_vehicles 200"));

        openMore(dwApp, "TrackMyVehiclesActivity");
        Intent[] started = new Intent[1];
        App.waitFor("the tracking screen", () -> (started[0] = shadowOf(dwApp).getNextStartedActivity()) != null
                && started[0].getComponent() != null
                && TrackMyVehiclesActivity.class.getName().equals(started[0].getComponent().getClassName()));
        TrackMyVehiclesActivity track = (TrackMyVehiclesActivity) App.open(started[0]);
        GoogleMap map = Maps.handTo(track.mapFragment);
        App.waitFor("both vehicles on the map", () -> Maps.markers(map).size() == 2);
        assertTrue(StubServer.log().contains("GET /mobile/v3/get_tag_locations 200"));
        assertEquals(42.36, Maps.markers(map).get("Ford Focus").latitude, 1e-4);
        assertEquals(-71.1, Maps.markers(map).get("Work van").longitude, 1e-4);
    }

    /** Job 49, tag diagnostics: Vehicles' options menu opens the linked tag's summary from the phone's tag store. */
    @Test
    public void showsTheLinkedTagsDiagnostics() throws Exception {
        FragmentActivity dwApp = signInTagUser("5557000048", "{\"mobile\":\"15557000048\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Opel\",\"tag_mac_address\":\"C0:FF:EE:00:00:48\"}]}");
        // the phone's sync keeps the linked tag's keys in its tag store
        App.waitFor("the tag in the tag store", () -> TagDb.get(dwApp).getTagSummary("C0:FF:EE:00:00:48") != null);
        openVehicles(dwApp);
        android.view.Menu menu = ((DwApp) dwApp).mToolbar.getMenu();
        App.waitFor("the options menu", () -> menu.findItem(R.id.menu_tag_diagnostics) != null);
        menu.performIdentifierAction(R.id.menu_tag_diagnostics, 0);

        TagDiagnosticsFragment diagnostics = App.waitForFragment(dwApp, TagDiagnosticsFragment.class);
        App.waitFor("the tag's row", () -> diagnostics.mListView.getVisibility() == View.VISIBLE
                && diagnostics.mAdapter.getCount() == 1);
        View row = diagnostics.mAdapter.getView(0, null, diagnostics.mListView);
        assertEquals("C0:FF:EE:00:00:48", ((TextView) row.findViewById(R.id.tagMac)).getText().toString());
        assertEquals(dwApp.getString(R.string.tag_activation_activating),
                ((TextView) row.findViewById(R.id.tagVersion)).getText().toString());
    }

    /**
     * Job 49 across an app update: the tag store of version 4 (before the blacklist and encrypted key columns) is
     * upgraded, and the sync keeps the linked tag's keys in it.
     */
    @Test
    public void keepsTheLinkedTagsKeysInATagStoreUpgradedFromVersion4() throws Exception {
        TagDb store = TagDb.get(Host.start());
        SQLiteDatabase v4 = store.getDb();
        for (String column : new String[]{"connect_blacklist_time", "primary_session_key_encrypted",
                "secondary_session_key_encrypted"}) {
            v4.execSQL("ALTER TABLE tags DROP COLUMN " + column);
        }
        v4.setVersion(4);
        store.close();
        FragmentActivity dwApp = signInTagUser("5557000053", "{\"mobile\":\"15557000053\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Seat\",\"tag_mac_address\":\"C0:FF:EE:00:00:53\"}]}");
        App.waitFor("the tag's keys in the tag store",
                () -> !TagDb.get(dwApp).getSessionKeys("C0:FF:EE:00:00:53").isEmpty());
    }

    static void openMore(FragmentActivity dwApp, String tag) throws Exception {
        TabFragment tabs = App.waitForFragment(dwApp, TabFragment.class);
        tabs.tabLayout.getTabAt(3).select();
        MoreFragment more = App.waitForFragment(dwApp, MoreFragment.class);
        ListView list = (ListView) App.view(more, R.id.more_list);
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (tag.equals(((MoreFragment.MoreItem) list.getAdapter().getItem(i)).tag)) at = i;
        }
        assertTrue("no " + tag + " item in More", at >= 0);
        list.getAdapter().getView(at, null, list).performClick();
    }

    static VehiclesFragment openVehicles(FragmentActivity dwApp) throws Exception {
        openMore(dwApp, "VehiclesFragment");
        VehiclesFragment vehicles = App.waitForFragment(dwApp, VehiclesFragment.class);
        App.waitFor("vehicle list", () -> vehicles.mLoading.getVisibility() == View.GONE
                && vehicles.mAdapter.getCount() > 0);
        return vehicles;
    }

    static View row(VehiclesFragment vehicles, int position) {
        return vehicles.mAdapter.getView(position, null, vehicles.mListView);
    }

    static String body(androidx.fragment.app.Fragment f, int rowId) {
        return ((TextView) App.view(f, rowId).findViewById(R.id.body)).getText().toString();
    }
}
