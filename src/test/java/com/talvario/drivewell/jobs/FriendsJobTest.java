package com.talvario.drivewell.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AddFriendFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.LeaderboardFragment;
import com.talvario.drivewell.app.VariableLeaderboardFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.sdk.types.Leaderboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.talvario.drivewell.jobs.AccountScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 41: friends, with two accounts that take turns on the app. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class FriendsJobTest {

    @Test
    public void invitedDriverAcceptsOnTheDashboardAndTheFriendsLeaderboardListsBoth() throws Exception {
        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        String friend = signIn(dwApp, "5556000002");
        App.signOut(dwApp);
        String me = signIn(dwApp, "5556000001");

        View row = searchUsername(dwApp, friend);
        assertEquals(friend, ((TextView) row.findViewById(R.id.username)).getText().toString());
        row.findViewById(R.id.add_friend_button).performClick();
        App.waitFor("request sent", () -> row.findViewById(R.id.user_added_text).getVisibility() == View.VISIBLE);
        assertEquals("Request sent", ((TextView) row.findViewById(R.id.user_added_text)).getText().toString());

        App.signOut(dwApp);
        App.signIn(dwApp, "5556000002");
        AlertDialog request = friendRequestDialog();
        assertEquals(me + " wants to be your friend.", shadowOf(request).getMessage().toString());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("accepted", () -> StubServer.log().contains("POST /mobile/v3/accept_friend_invites 200"));

        assertEquals(Arrays.asList(friend, me), friendsLeaderboard(dwApp));
    }

    @Test
    public void anUnknownUsernameIsListedWithoutAnAddButton() throws Exception {
        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5556000011");
        View row = searchUsername(dwApp, "nobody-by-this-name");
        assertEquals("nobody-by-this-name", ((TextView) row.findViewById(R.id.username)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.add_friend_button).getVisibility());
    }

    @Test
    public void anIgnoredRequestMakesNoFriendsUntilTheAcceptInviteLinkIsOpened() throws Exception {
        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        String friend = signIn(dwApp, "5556000022");
        App.signOut(dwApp);
        String me = signIn(dwApp, "5556000021");
        View row = searchUsername(dwApp, friend);
        row.findViewById(R.id.add_friend_button).performClick();
        App.waitFor("request sent", () -> row.findViewById(R.id.user_added_text).getVisibility() == View.VISIBLE);

        App.signOut(dwApp);
        App.signIn(dwApp, "5556000022");
        friendRequestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.waitFor("ignored", () -> StubServer.log().contains("POST /mobile/v3/ignore_friend_invites 200"));
        assertEquals(Arrays.asList(friend), friendsLeaderboard(dwApp));

        // the driver leaves the app and opens the invitation link: DwApp accepts it and shows the leaderboards
        App.controller(dwApp).pause().stop().destroy();
        DwApp linked = (DwApp) App.open(new Intent(Intent.ACTION_VIEW, Uri.parse("driveright://acceptinvite?from=" + me))
                .setClassName(dwApp, dwApp.getClass().getName()));
        App.waitForFragment(linked, VariableLeaderboardFragment.class);
        App.waitFor("accepted", () -> StubServer.log().contains("POST /mobile/v3/accept_friend_invites 200"));
        assertEquals(Arrays.asList(friend, me), friendsLeaderboard(linked));
    }

    /** Add friends screen: types the name into its search field and returns the single result row. */
    private static View searchUsername(DwApp dwApp, String name) throws Exception {
        dwApp.showFragment("AddFriendFragment");
        AddFriendFragment add = App.waitForFragment(dwApp, AddFriendFragment.class);
        App.idle();
        SearchView search = (SearchView) dwApp.mToolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(name, false);
        ShadowLooper.idleMainLooper(add.DELAY, TimeUnit.MILLISECONDS);  // the search waits until typing pauses
        ListView list = (ListView) App.view(add, R.id.add_friend_listview);
        App.waitFor("search answer", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        return list.getChildAt(0);
    }

    private static AlertDialog friendRequestDialog() throws Exception {
        return (AlertDialog) App.waitForDialog("Friend request");
    }

    /** Leaderboards tab, "Friends": the names listed; then Back. */
    private static List<String> friendsLeaderboard(DwApp dwApp) throws Exception {
        dwApp.showFragment("VariableLeaderboardFragment");
        VariableLeaderboardFragment boards = App.waitForFragment(dwApp, VariableLeaderboardFragment.class);
        ListView categories = (ListView) App.view(boards, R.id.leaderboard_list);
        App.waitFor("leaderboards", () -> categories.getAdapter() != null && categories.getAdapter().getCount() > 0);
        int friends = 0;
        while (!"Friends".equals(((Leaderboard.Category) categories.getAdapter().getItem(friends)).title)) friends++;
        categories.performItemClick(categories.getAdapter().getView(friends, null, categories), friends, friends);
        LeaderboardFragment board = App.waitForFragment(dwApp, LeaderboardFragment.class);
        ExpandableListView rows = (ExpandableListView) App.view(board, R.id.leaderboard);
        ExpandableListAdapter adapter = rows.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            names.add(((TextView) adapter.getGroupView(i, false, null, rows).findViewById(R.id.leaderboardItemName))
                    .getText().toString());
        }
        dwApp.onBackPressed();  // Back closes the category and shows the leaderboards again
        App.waitFor("the category closed", () -> !board.isAdded());
        App.waitForFragment(dwApp, VariableLeaderboardFragment.class);
        return names;
    }
}
