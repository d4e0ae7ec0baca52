package com.talvario.drivewell.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.MoreFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.VehicleDetailFragment;
import com.talvario.drivewell.app.VehiclesFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
