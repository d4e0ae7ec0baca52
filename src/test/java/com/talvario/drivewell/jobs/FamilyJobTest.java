package com.talvario.drivewell.jobs;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.FamilyDecisionFragment;
import com.talvario.drivewell.app.FamilyInviteNewMembersFragment;
import com.talvario.drivewell.app.FamilyManagementFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class FamilyJobTest {

    @org.junit.Rule
    public org.junit.rules.TestWatcher dump = new org.junit.rules.TestWatcher() {
        @Override
        protected void failed(Throwable e, org.junit.runner.Description d) {
            System.out.println("SERVERLOG\n" + StubServer.log());
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                String st = java.util.Arrays.toString(t.getValue());
                if (st.contains("talvario")) System.out.println("THREAD " + t.getKey().getName() + " " + t.getKey().getState() + "\n  " + st.replace(", ", "\n  "));
            }
        }
    };

    @Test
    public void family() throws Exception {
        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5556000102");
        String member = dwApp.mProfile.username;
        App.signOut(dwApp);
        App.signIn(dwApp, "5556000101");

        dwApp.showFragment("FamilyDecisionFragment");
        FamilyDecisionFragment decision = App.waitForFragment(dwApp, FamilyDecisionFragment.class);
        App.view(decision, R.id.but_create_family).performClick();
        FamilyManagementFragment management = App.waitForFragment(dwApp, FamilyManagementFragment.class);
        management.onMapReady(com.talvario.drivewell.testing.Maps.ready());
        App.idle();
        App.view(management, R.id.img_add_member).performClick();
        FamilyInviteNewMembersFragment invite = App.waitForFragment(dwApp, FamilyInviteNewMembersFragment.class);
        ViewPager pager = (ViewPager) App.view(invite, R.id.vp_invite_method);
        App.waitFor("code", () -> pager.findViewById(R.id.txt_invitation_code) != null
                && ((TextView) pager.findViewById(R.id.txt_invitation_code)).length() > 0);
        String code = ((TextView) pager.findViewById(R.id.txt_invitation_code)).getText().toString();
        System.out.println("CODE " + code);
        pager.setCurrentItem(1);
        App.idle();
        ((EditText) pager.findViewById(R.id.edit_username)).setText(member);
        App.view(invite, R.id.but_share_send_invitation).performClick();
        App.waitFor("invited", () -> "Invitation sent.".equals(ShadowToast.getTextOfLatestToast()));

        App.signOut(dwApp);
        App.signIn(dwApp, "5556000102");
        com.talvario.drivewell.app.InvitationsDialogFragment invitation =
                App.waitForFragment(dwApp, com.talvario.drivewell.app.InvitationsDialogFragment.class);
        System.out.println("GREETING " + ((TextView) App.view(invitation, R.id.txt_invitation_greeting)).getText());
        App.view(invitation, R.id.but_join_group).performClick();
        App.waitFor("joined", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("You joined"));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        dwApp.showFragment("FamilyManagementFragment");
        FamilyManagementFragment family = App.waitForFragment(dwApp, FamilyManagementFragment.class);
        family.onMapReady(com.talvario.drivewell.testing.Maps.ready());
        RecyclerView members = (RecyclerView) App.view(family, R.id.vgv_family_members);
        App.waitFor("members", () -> members.getAdapter() != null && members.getAdapter().getItemCount() == 2);
        members.measure(0, 0);
        members.layout(0, 0, 1000, 2000);
        for (int i = 0; i < members.getChildCount(); i++) {
            View item = members.getChildAt(i);
            System.out.println("MEMBER " + ((TextView) item.findViewById(R.id.txt_member_username)).getText()
                    + " | " + ((TextView) item.findViewById(R.id.txt_last_location)).getText()
                    + " | " + ((TextView) item.findViewById(R.id.txt_admin_label)).getVisibility());
        }
        System.out.println("SERVERLOG\n" + StubServer.log());
    }
}
