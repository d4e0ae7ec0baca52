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
import com.talvario.drivewell.app.FamilyMemberProfileFragment;
import com.talvario.drivewell.app.FamilyMemberStreaksFragment;
import com.talvario.drivewell.app.FamilyMemberTrendsFragment;
import com.talvario.drivewell.app.FamilyMemberTripsFragment;
import com.talvario.drivewell.app.InvitationsDialogFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.Maps;
import com.talvario.drivewell.testing.Trips;
import com.talvario.sdk.types.ScoreHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talvario.drivewell.jobs.AccountScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 42 and 43: a family group made by one driver and joined by another, and its members' views (two
 * accounts taking turns on the app; the server stand-in keeps both).
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class FamilyJobTest {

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

    /** Job 43: a member's last location on the family screen, and their trips, trends and streaks. */
    @Test
    public void theFamilyScreenShowsAMembersLastLocationAndProfile() throws Exception {
        Trips.upload("5556000122", Trips.drive("family-5556000122", Trips.today(), 900, 50, 300));
        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        String driver = signIn(dwApp, "5556000122");
        ViewPager invite = inviteScreen(createFamily(dwApp));
        App.waitFor("invitation code", () -> code(invite).length() > 0);
        String code = code(invite);
        App.signOut(dwApp);
        App.signIn(dwApp, "5556000121");
        join(joinScreen(dwApp), code);
        FamilyManagementFragment family = familyScreen(dwApp);

        View row = memberRow(family, driver);
        TextView location = row.findViewById(R.id.txt_last_location);
        App.waitFor("last location", () -> "1 Main Street, Boston, MA".equals(location.getText().toString()));
        View tap = row.findViewById(R.id.cnst_member_item_sliding_container);
        tap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tap.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));

        FamilyMemberProfileFragment profile = App.waitForFragment(dwApp, FamilyMemberProfileFragment.class);
        ViewPager pages = (ViewPager) App.view(profile, R.id.vp_family_profile_pages);
        App.waitFor("tabs", () -> pages.getAdapter() != null);
        assertEquals("1", ((TextView) App.view(profile, R.id.txt_scored_trips)).getText().toString());
        FamilyMemberTripsFragment trips = App.waitForFragment(dwApp, FamilyMemberTripsFragment.class);
        assertEquals(1, ((android.widget.ListView) App.view(trips, R.id.tripList)).getAdapter().getCount());
        pages.setCurrentItem(1);
        FamilyMemberTrendsFragment trends = App.waitForFragment(dwApp, FamilyMemberTrendsFragment.class);
        android.widget.ListAdapter trendRows = ((android.widget.ListView) App.view(trends, R.id.trends_list)).getAdapter();
        assertEquals(ScoreHistory.Handle.OVERALL, ((ScoreHistory) trendRows.getItem(0)).handle);
        pages.setCurrentItem(2);
        FamilyMemberStreaksFragment streaks = App.waitForFragment(dwApp, FamilyMemberStreaksFragment.class);
        assertEquals(View.VISIBLE, App.view(streaks, R.id.streaks_list).getVisibility());
        assertEquals(View.GONE, App.view(streaks, R.id.frm_no_data_notice_container).getVisibility());
    }

    /**
     * Declining deletes the invitation; a wrong code is refused with the message for the server's
     * GroupErrorCode; a member who leaves is gone from the admin's family.
     */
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

        FamilyJoinByCodeFragment joinScreen = joinScreen(dwApp);
        join(joinScreen, "NOSUCHCD");
        AlertDialog refusal = (AlertDialog) App.waitForDialog("Invalid code");
        assertEquals("This invitation code is not valid. Please check it and try again.",
                shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        join(joinScreen, code);
        FamilyManagementFragment family = familyScreen(dwApp);
        App.waitFor("members", () -> "2 members".equals(family.mMemberCount.getText().toString()));

        dwApp.mToolbar.getMenu().performIdentifierAction(R.id.menu_leave_group, 0);
        AlertDialog leave = (AlertDialog) App.waitForDialog("Leave family");
        assertEquals("Leave the family of " + admin + "?", shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("left", () -> ("You left the family of " + admin + ".").equals(ShadowToast.getTextOfLatestToast()));

        App.signOut(dwApp);
        App.signIn(dwApp, "5556000111");
        assertEquals(Arrays.asList(admin + " (admin)"), familyMembers(dwApp, 1));
    }

    /** Family (dashboard card / More): create a family; the family screen, its map ready. */
    private static FamilyManagementFragment createFamily(DwApp dwApp) throws Exception {
        dwApp.showFragment("FamilyDecisionFragment");
        App.view(App.waitForFragment(dwApp, FamilyDecisionFragment.class), R.id.but_create_family).performClick();
        return familyScreen(dwApp);
    }

    /** Family (dashboard card / More): join. */
    private static FamilyJoinByCodeFragment joinScreen(DwApp dwApp) throws Exception {
        dwApp.showFragment("FamilyDecisionFragment");
        App.view(App.waitForFragment(dwApp, FamilyDecisionFragment.class), R.id.but_join_group).performClick();
        return App.waitForFragment(dwApp, FamilyJoinByCodeFragment.class);
    }

    private static void join(FamilyJoinByCodeFragment join, String code) {
        ((EditText) App.view(join, R.id.edit_invitation_code)).setText(code);
        App.view(join, R.id.but_join_group).performClick();
    }

    /**
     * The family screen as the device gives it what it asks for: its map ready (Google Play services'
     * part, see Maps) and a geocoder that names the place of a location.
     */
    private static FamilyManagementFragment familyScreen(DwApp dwApp) throws Exception {
        FamilyManagementFragment family = App.waitForFragment(dwApp, FamilyManagementFragment.class);
        android.location.Address place = new android.location.Address(java.util.Locale.US);
        place.setSubThoroughfare("1");
        place.setThoroughfare("Main Street");
        place.setLocality("Boston");
        place.setAdminArea("MA");
        shadowOf(family.mCoder).setFromLocation(Arrays.asList(place));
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

    /** The family screen's row of this member, once the family is synched. */
    private static View memberRow(FamilyManagementFragment family, String username) throws Exception {
        RecyclerView rows = (RecyclerView) App.view(family, R.id.vgv_family_members);
        App.waitFor("members", () -> family.mSynchCompleteP && rows.getAdapter().getItemCount() > 0);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(i));
            rows.getAdapter().bindViewHolder(holder, i);
            if (username.equals(((TextView) holder.itemView.findViewById(R.id.txt_member_username)).getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row for " + username);
    }

    /** The family screen's member rows: username, "(admin)" where the admin label shows. */
    private static List<String> familyMembers(DwApp dwApp, int count) throws Exception {
        dwApp.showFragment("FamilyManagementFragment");
        FamilyManagementFragment family = familyScreen(dwApp);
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
