package com.talvario.drivewell.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.FamilyDecisionFragment;
import com.talvario.drivewell.app.FamilyInviteNewMembersFragment;
import com.talvario.drivewell.app.FamilyJoinByCodeFragment;
import com.talvario.drivewell.app.FamilyManagementFragment;
import com.talvario.drivewell.app.InvitationsDialogFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.Maps;
import com.talvario.drivewell.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 42: a family group made by one driver and joined by another (two accounts taking turns on the app). */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class FamilyJobTest {
    @org.junit.Rule
    public org.junit.rules.TestWatcher dump = new org.junit.rules.TestWatcher() {
        @Override
        protected void failed(Throwable e, org.junit.runner.Description d) {
            System.out.println("SERVERLOG\n" + StubServer.log());
            for (android.app.Dialog dl : ShadowAlertDialog.getShownDialogs())
                if (dl instanceof AlertDialog) System.out.println("DLG " + shadowOf((AlertDialog) dl).getTitle() + " | " + shadowOf((AlertDialog) dl).getMessage());
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        }
    };

    @Test
    public void aFamilyIsCreatedAndTheInvitedDriverJoinsIt() throws Exception {
        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        String member = signIn(dwApp, "5556000102");
        App.signOut(dwApp);
        String admin = signIn(dwApp, "5556000101");

        ViewPager invite = inviteScreen(createFamily(dwApp));
        App.waitFor("invitation code", () -> code(invite).matches("[A-Z0-9]{8}"));
        inviteByUsername(dwApp, invite, member);
        App.waitFor("invited", () -> "Invitation sent.".equals(ShadowToast.getTextOfLatestToast()));

        App.signOut(dwApp);
        App.signIn(dwApp, "5556000102");
        InvitationsDialogFragment invitation = App.waitForFragment(dwApp, InvitationsDialogFragment.class);
        assertEquals(admin + " invited you to join the family My family.",
                ((TextView) App.view(invitation, R.id.txt_invitation_greeting)).getText().toString());
        App.view(invitation, R.id.but_join_group).performClick();
        App.waitFor("joined", () -> "You joined the family My family.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(Arrays.asList(member, admin + " (admin)"), familyMembers(dwApp, 2));
    }

    @Test
    public void aDeclinedInvitationAWrongCodeAndLeavingTheFamily() throws Exception {
        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        String member = signIn(dwApp, "5556000112");
        App.signOut(dwApp);
        String admin = signIn(dwApp, "5556000111");
        ViewPager invite = inviteScreen(createFamily(dwApp));
        App.waitFor("invitation code", () -> code(invite).length() > 0);
        String code = code(invite);
        inviteByUsername(dwApp, invite, member);
        App.waitFor("invited", () -> "Invitation sent.".equals(ShadowToast.getTextOfLatestToast()));
        App.signOut(dwApp);

        App.signIn(dwApp, "5556000112");
        InvitationsDialogFragment invitation = App.waitForFragment(dwApp, InvitationsDialogFragment.class);
        View decline = App.view(invitation, R.id.but_txt_ignore_invitation);
        decline.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 0, 0, 0));
        App.waitFor("declined", () -> ("You declined the invitation from " + admin + ".")
                .equals(ShadowToast.getTextOfLatestToast()));

        dwApp.showFragment("FamilyDecisionFragment");
        App.view(App.waitForFragment(dwApp, FamilyDecisionFragment.class), R.id.but_join_group).performClick();
        FamilyJoinByCodeFragment join = App.waitForFragment(dwApp, FamilyJoinByCodeFragment.class);
        ((EditText) App.view(join, R.id.edit_invitation_code)).setText("NOSUCHCD");
        App.view(join, R.id.but_join_group).performClick();
        AlertDialog refusal = dialog("Invalid code");
        assertEquals("This invitation code is not valid. Please check it and try again.",
                shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) App.view(join, R.id.edit_invitation_code)).setText(code);
        App.view(join, R.id.but_join_group).performClick();
        FamilyManagementFragment family = App.waitForFragment(dwApp, FamilyManagementFragment.class);
        family.onMapReady(Maps.ready());
        App.waitFor("members", () -> "2 members".equals(family.mMemberCount.getText().toString()));

        dwApp.mToolbar.getMenu().performIdentifierAction(R.id.menu_leave_group, 0);
        AlertDialog leave = dialog("Leave family");
        assertEquals("Leave the family of " + admin + "?", shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("left", () -> ("You left the family of " + admin + ".").equals(ShadowToast.getTextOfLatestToast()));

        App.signOut(dwApp);
        App.signIn(dwApp, "5556000111");
        assertEquals(Arrays.asList(admin + " (admin)"), familyMembers(dwApp, 1));
    }

    /** Waits for a dialog with this title to show. */
    private static AlertDialog dialog(String title) throws Exception {
        App.waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String signIn(DwApp dwApp, String mobile) throws Exception {
        App.signIn(dwApp, mobile);
        return dwApp.mProfile.username;
    }

    /** Family (dashboard card / More): create a family; the family screen, its map ready. */
    private static FamilyManagementFragment createFamily(DwApp dwApp) throws Exception {
        dwApp.showFragment("FamilyDecisionFragment");
        App.view(App.waitForFragment(dwApp, FamilyDecisionFragment.class), R.id.but_create_family).performClick();
        FamilyManagementFragment family = App.waitForFragment(dwApp, FamilyManagementFragment.class);
        family.onMapReady(Maps.ready());
        return family;
    }

    /** The family screen's add button: the invitation pages (code, username). */
    private static ViewPager inviteScreen(FamilyManagementFragment family) throws Exception {
        App.waitFor("add member", () -> App.view(family, R.id.img_add_member).getVisibility() == View.VISIBLE);
        App.view(family, R.id.img_add_member).performClick();
        FamilyInviteNewMembersFragment invite = App.waitForFragment((DwApp) family.getActivity(),
                FamilyInviteNewMembersFragment.class);
        return (ViewPager) App.view(invite, R.id.vp_invite_method);
    }

    private static String code(ViewPager invite) {
        TextView code = invite.findViewById(R.id.txt_invitation_code);
        return code == null ? "" : code.getText().toString();
    }

    private static void inviteByUsername(DwApp dwApp, ViewPager invite, String username) throws Exception {
        invite.setCurrentItem(1);
        App.idle();
        ((EditText) invite.findViewById(R.id.edit_username)).setText(username);
        dwApp.findViewById(R.id.but_share_send_invitation).performClick();
    }

    /** The family screen's member rows: username, "(admin)" where the admin label shows. */
    private static List<String> familyMembers(DwApp dwApp, int count) throws Exception {
        dwApp.showFragment("FamilyManagementFragment");
        FamilyManagementFragment family = App.waitForFragment(dwApp, FamilyManagementFragment.class);
        family.onMapReady(Maps.ready());
        App.waitFor("members", () -> (count + " members").equals(family.mMemberCount.getText().toString()));
        RecyclerView rows = (RecyclerView) App.view(family, R.id.vgv_family_members);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(i));
            rows.getAdapter().bindViewHolder(holder, i);
            View row = holder.itemView;
            names.add(((TextView) row.findViewById(R.id.txt_member_username)).getText()
                    + (row.findViewById(R.id.txt_admin_label).getVisibility() == View.VISIBLE ? " (admin)" : ""));
        }
        return names;
    }
}
