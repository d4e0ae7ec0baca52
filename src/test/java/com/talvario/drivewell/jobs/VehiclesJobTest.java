package com.talvario.drivewell.jobs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.LinkTagScanFragment;
import com.talvario.drivewell.app.LinkTagSuccessFragment;
import com.talvario.drivewell.app.MoreFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.VehicleDetailFragment;
import com.talvario.drivewell.app.VehiclesFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.sdk.TagConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 45-52: vehicles, tag linking, tag connection, live tracking, stolen-vehicle beacons, fleet schedule. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class VehiclesJobTest {

    /** Job 45: a tag user's policy vehicles are listed from get_vehicles_v2 and edited through update_vehicle_v2. */
    @Test
    public void listsEditsAndShowsPolicyVehicles() throws Exception {
        StubServer.start();
        StubServer.backOffice("{\"mobile\":\"15557000001\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Ford\",\"model\":\"Focus\",\"registration\":\"AB12CD\"}]}");
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5557000001");

        VehiclesFragment vehicles = openVehicles(dwApp);
        View row = row(vehicles, 0);
        assertEquals("Ford Focus", ((TextView) row.findViewById(R.id.title)).getText().toString().trim());

        row.findViewById(R.id.editButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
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
        StubServer.start();
        StubServer.backOffice("{\"mobile\":\"15557000002\",\"profile\":{\"tag_user\":true},"
                + "\"vehicles\":[{\"make\":\"Toyota\",\"model\":\"Corolla\"}]}");
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, BT_PERMISSIONS);
        App.signIn(dwApp, "5557000002");
        row(openVehicles(dwApp), 0).findViewById(R.id.link_button).performClick();
        App.waitForFragment(dwApp, LinkTagScanFragment.class);
        android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();

        // the tag advertises itself; the adapter hands each advertisement to the app's scan callback
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice tag = adapter.getRemoteDevice("C0:FF:EE:00:00:46");
        App.waitFor("tag link confirmation", () -> {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(tag, -45, ibeacon(TagConstants.DRIVEWELL_GENERIC_UUID));
            }
            Thread.sleep(200);
            return ShadowAlertDialog.getLatestAlertDialog() != before;
        });
        assertTrue(StubServer.log().contains("POST /mobile/v3/get_tags_link_state 200"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        App.waitForFragment(dwApp, LinkTagSuccessFragment.class);
        assertTrue(StubServer.log().contains("POST /mobile/v3/set_vehicle_tag_v2 200"));
        dwApp.onBackPressed();
        View row = row(openVehicles(dwApp), 0);
        assertEquals("C0:FF:EE:00:00:46", ((TextView) row.findViewById(R.id.body)).getText().toString());
    }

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

    static VehiclesFragment openVehicles(FragmentActivity dwApp) throws Exception {
        TabFragment tabs = App.waitForFragment(dwApp, TabFragment.class);
        tabs.tabLayout.getTabAt(3).select();
        MoreFragment more = App.waitForFragment(dwApp, MoreFragment.class);
        ListView list = (ListView) App.view(more, R.id.more_list);
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("VehiclesFragment".equals(((MoreFragment.MoreItem) list.getAdapter().getItem(i)).tag)) at = i;
        }
        assertTrue("no Vehicles item in More", at >= 0);
        list.getAdapter().getView(at, null, list).performClick();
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
