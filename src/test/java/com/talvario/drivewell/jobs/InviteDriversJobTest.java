package com.talvario.drivewell.jobs;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.InviteDriversFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.drivewell.testing.Trips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 44: after sign-in (this flavour enables R.bool.isInviteDriversEnabled) the other drivers on the
 * policy are listed, those not yet on the app by name with a field for their mobile number.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class InviteDriversJobTest {

    @Test
    public void afterSignInThePolicysDriversAreListedAndAMobileNumberIsSavedAndTexted() throws Exception {
        policy("P-5556000400", "\"mobile\":\"5556000401\"", "Pat", "Holder");
        policy("P-5556000400", "\"mobile\":\"5556000402\"", "Sam", "Onapp");
        Trips.post("5556000402", "/mobile/v3/update_device_settings", "{}");  // Sam signed in on their phone
        policy("P-5556000400", null, "Alex", "Newdriver");

        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        shadowOf(dwApp.getPackageManager()).addActivityIfNotPresent(new ComponentName("sms.app", "sms.app.Compose"));
        shadowOf(dwApp.getPackageManager()).addIntentFilterForActivity(new ComponentName("sms.app", "sms.app.Compose"),
                smsFilter());
        InviteDriversFragment invite = App.signIn(dwApp, "5556000401", InviteDriversFragment.class);
        assertEquals(Arrays.asList("Sam Onapp"), texts((LinearLayout) App.view(invite, R.id.connected_layout)));
        LinearLayout invitations = (LinearLayout) App.view(invite, R.id.invitation_layout);
        assertEquals("Alex Newdriver", ((TextView) invitations.getChildAt(0).findViewById(R.id.name)).getText().toString());

        ((EditText) invitations.getChildAt(0).findViewById(R.id.mobile_field)).setText("5556000403");
        App.waitFor("continue enabled", () -> App.view(invite, R.id.continue_button).isEnabled());
        App.view(invite, R.id.continue_button).performClick();

        App.waitFor("saved", () -> StubServer.log().contains("POST /api/v1/profilefields/ 201"));
        ShadowActivity.IntentForResult sms = waitForStartedActivity(dwApp);
        assertEquals("smsto:(555) 600-0403;", sms.intent.getDataString());
        assertEquals("Join me in the safe driving challenge!", sms.intent.getStringExtra("sms_body"));
    }

    @Test
    public void aNumberAnotherAccountUsesIsRefusedAsDuplicate() throws Exception {
        policy("P-5556000410", "\"mobile\":\"5556000411\"", "Kim", "Holder");
        policy("P-5556000410", null, "Robin", "Newdriver");
        Trips.post("5556000419", "/mobile/v3/update_device_settings", "{}");  // someone else's account

        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        InviteDriversFragment invite = App.signIn(dwApp, "5556000411", InviteDriversFragment.class);
        LinearLayout invitations = (LinearLayout) App.view(invite, R.id.invitation_layout);
        ((EditText) invitations.getChildAt(0).findViewById(R.id.mobile_field)).setText("5556000419");
        App.waitFor("continue enabled", () -> App.view(invite, R.id.continue_button).isEnabled());
        App.view(invite, R.id.continue_button).performClick();

        AlertDialog dialog = (AlertDialog) App.waitForDialog("Duplicate number");
        assertEquals("This mobile number has already been entered.", shadowOf(dialog).getMessage().toString());
        assertEquals(true, StubServer.log().contains("POST /api/v1/profilefields/ 400"));
        assertEquals(true, invite.isVisible());
    }

    /** The insurer's back office puts a driver on a policy (by name, with or without a mobile number). */
    private static void policy(String policy, String mobile, String first, String last) throws Exception {
        StubServer.start();
        StubServer.backOffice("{" + (mobile == null ? "" : mobile + ",") + "\"policy\":\"" + policy + "\","
                + "\"profile\":{\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\"}}");
    }

    /** A messaging app on the phone: it takes smsto: links. */
    private static IntentFilter smsFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        return filter;
    }

    private static ShadowActivity.IntentForResult waitForStartedActivity(DwApp dwApp) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        App.waitFor("messaging app", () -> (started[0] = shadowOf(dwApp).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    private static List<String> texts(LinearLayout layout) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && child.getId() != R.id.connected_title) out.add(((TextView) child).getText().toString());
        }
        return out;
    }
}
