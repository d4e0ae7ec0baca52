/*
 * Keeps the signed-in user's friend list in a local SQLite table (app_friends) and the received
 * and sent friend requests as JSON under two fixed keys, keeping both in step with the server. The
 * public pull and push methods call checkMainThreadAndBus and then hand an AppServerAsyncTask to
 * the model's task scheduler. Each task stores the response in its background callback: friend
 * lists through replaceFriends, request lists through saveToJson. Its post-execute callback then
 * posts to the bus or starts a leaderboard pull. The load methods start a new thread that reads
 * the stored state and passes it to the bus and the caller's callback, and auth events clear the
 * table or trigger a request pull.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppFriend;
import com.talvario.sdk.types.AppFriends;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CancelInviteFriendRequest;
import com.talvario.sdk.types.CancelInviteFriendResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.FriendFacebookText;
import com.talvario.sdk.types.FriendFacebookTextRequest;
import com.talvario.sdk.types.FriendInviteAcceptRequest;
import com.talvario.sdk.types.FriendInviteAcceptResponse;
import com.talvario.sdk.types.FriendInviteIgnoreRequest;
import com.talvario.sdk.types.FriendInviteIgnoreResponse;
import com.talvario.sdk.types.FriendRequestsResponse;
import com.talvario.sdk.types.FriendRequestsSentResponse;
import com.talvario.sdk.types.Friends;
import com.talvario.sdk.types.Gender;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.RemoveFriendRequest;
import com.talvario.sdk.types.RemoveFriendResponse;
import com.talvario.sdk.types.SearchUsernameRequest;
import com.talvario.sdk.types.SearchUsernameResponse;
import com.talvario.sdk.types.SimpleContacts;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendManager extends AbstractManager {
    /**
     * Column order is a positional contract with readFriendFromCursor. Index 0 is id (aliased to
     * _id), 1 name, 2 email, 3 score, 4 rank, 5 photo_url, 6 ehash and 7 gender, and 8 to 15 are
     * four handle/text badge pairs. Reordering or inserting a column here shifts every index read
     * there.
     */
    public static final String[] APP_FRIEND_COLUMNS = {
            // id is exposed as _id
            "id as _id",
            "name",
            "email",
            "score",
            "rank",
            "photo_url",
            "ehash",
            "gender",
            "badge_handle_0",
            "badge_text_0",
            "badge_handle_1",
            "badge_text_1",
            "badge_handle_2",
            "badge_text_2",
            "badge_handle_3",
            "badge_text_3",
    };

    /**
     * Projection for getFriendIds, which reads the id back as column 0.
     */
    public static final String[] ID_COLUMNS = {"id"};

    public FriendManager(Model model) {
        super(model);
        // The field is declared at the bottom of the class, and both loadContacts overloads
        // delegate to the manager created here.
        contactsManager = new ContactsManager(model);
    }

    /**
     * Deletes every row of app_friends on deregistration. A failure is only logged, so the auth
     * event handler never sees an exception. The cached request JSON is not touched here.
     */
    private void clearFriends() {
        // clear some db tables
        for (String tableName : new String[]{"app_friends"}) {
            // Each table gets its own try, so one failing delete would not skip the tables after
            // it in the array.
            try {
                synchronized (this) {
                    openDatabase().delete(tableName, null, null);
                }
            } catch (Exception e) {
                CLog.w("FriendManager", e.getMessage());
            }
        }
    }

    /**
     * Reads every stored friend synchronously on the calling thread. The query orders by name and
     * the list is then sorted by score, highest first. Collections.sort is stable, so equal scores
     * keep the name order: A(5), B(9), C(5) comes out as B, A, C.
     */
    private AppFriends readFriends() {
        List<AppFriend> friends = new ArrayList<AppFriend>();
        Cursor cursor = null;
        try {
            // A query failure propagates to the caller; cursor is still null then, so the finally
            // block closes nothing.
            cursor = queryFriends();
            while (cursor.moveToNext()) {
                AppFriend friend = readFriendFromCursor(cursor);
                friends.add(friend);
                CLog.v("FriendManager", "read friend " + friend);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (friends.size() > 0) {
            Collections.sort(friends, new FriendScoreComparator());
        }
        return new AppFriends(friends);
    }

    /**
     * Rows come back alphabetical by name, which gives the tie order for the score sort in
     * readFriends.
     */
    private Cursor queryFriends() {
        return openDatabase().query("app_friends", APP_FRIEND_COLUMNS, null, null, null, null, "name asc", null);
    }

    private SQLiteDatabase openDatabase() {
        return FriendManagerDb.getDatabase(getModel().getContext());
    }

    /**
     * Returns the ids currently stored, or null when reading the cursor fails. replaceFriends
     * treats null as a reason to abort the whole sync.
     */
    private Set<Integer> getFriendIds() {
        Set<Integer> friendIds = new HashSet<Integer>();
        Cursor cursor = openDatabase().query("app_friends", ID_COLUMNS, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                friendIds.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            CLog.e("FriendManager", "getFriendIds", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return friendIds;
    }

    /**
     * Debug helper that logs each stored friend with a running row number. No ORDER BY is given,
     * so the row order is whatever SQLite returns. Errors are logged, not thrown.
     */
    public void dumpAppFriends() {
        CLog.i("FriendManager", "dumpAppFriends");
        Cursor cursor = null;
        try {
            cursor = openDatabase().query("app_friends", APP_FRIEND_COLUMNS, null, null, null, null, null, null);
            int row = 0;
            while (cursor.moveToNext()) {
                AppFriend f = readFriendFromCursor(cursor);
                CLog.i("FriendManager", row + " " + f);
                row++;
            }
            // row is still 0 only when the cursor had no rows, so an empty table gets its own log
            // line.
            if (row == 0) {
                CLog.i("FriendManager", "Database is empty");
            }
        } catch (Exception e) {
            CLog.w("FriendManager", "dumpAppFriends " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up one friend by id with a limit of "1". Returns null both when no row matches and
     * when the query or read throws, because friend stays null in the catch path.
     */
    public AppFriend getAppFriend(int id) {
        Cursor cursor = null;
        AppFriend friend = null;
        try {
            cursor = openDatabase().query
                    ("app_friends", APP_FRIEND_COLUMNS, "id=?", new String[]{id + ""}, null, null, null, "1");

            if (cursor.getCount() == 0) {
                CLog.d("FriendManager", "no app friend found id=" + id);
                return null;
            }
            // A fresh cursor sits before the first row, so this move is needed before
            // readFriendFromCursor can read columns.
            cursor.moveToNext();
            friend = readFriendFromCursor(cursor);
            CLog.d("FriendManager", "getFriend" + friend);
        } catch (Exception e) {
            CLog.w("FriendManager", "Failed to find friend id=" + id);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return friend;
    }

    /**
     * Push and search requests like this one go through runUniqueTask, while the pull methods use
     * runTask with a caller-chosen Delay.
     */
    public void validateUsername(String request, QueuedNetworkCallback<SearchUsernameResponse> callback) {
        checkMainThreadAndBus();
        SearchUsernameTask t1 = new SearchUsernameTask(request, callback, model);
        model.getTaskScheduler().runUniqueTask(t1, callback);
    }

    public void pushInvite(InviteFriendRequest request, QueuedNetworkCallback<InviteFriendsResponse> cb) {
        checkMainThreadAndBus();
        InviteFriendTask t1 = new InviteFriendTask(request, cb, model);
        model.getTaskScheduler().runUniqueTask(t1, cb);
    }

    /**
     * Sends an empty FriendFacebookTextRequest to the invite_friends endpoint. The task posts only
     * the first returned Facebook text to the bus.
     */
    public void pullFriendFacebookText(QueuedNetworkCallback<InviteFriendsResponse> cb) {
        checkMainThreadAndBus();
        PullFriendFacebookTask task = new PullFriendFacebookTask(new FriendFacebookTextRequest(), cb, model);
        model.getTaskScheduler().runUniqueTask(task, cb);
    }

    public void pushCancelInviteFriend(CancelInviteFriendRequest request, QueuedNetworkCallback<CancelInviteFriendResponse> cb) {
        checkMainThreadAndBus();
        CancelInviteFriendTask task = new CancelInviteFriendTask(request, cb, model);
        model.getTaskScheduler().runUniqueTask(task, cb);
    }

    /**
     * On a successful response the task deletes the row locally. If the response also carries a
     * friend list, the task replaces the table with it and posts it; otherwise it pulls the
     * leaderboard.
     */
    public void pushRemoveFriend(int friendId, QueuedNetworkCallback<RemoveFriendResponse> cb) {
        checkMainThreadAndBus();
        RemoveFriendTask task = new RemoveFriendTask(friendId, cb, model);
        model.getTaskScheduler().runUniqueTask(task, cb);
    }

    /**
     * The task replaces app_friends in the background and then posts the server's friend list to
     * the bus.
     */
    public void pullFriends(Delay delay, QueuedNetworkCallback<Friends> callback) {
        checkMainThreadAndBus();
        GetFriendsTask t1 = new GetFriendsTask(callback, model);
        model.getTaskScheduler().runTask(t1, delay, callback);
    }

    /**
     * Accept by friend id; the overload below accepts by email. Both wrap the value in a
     * FriendInviteAcceptRequest for the same task.
     */
    public void pushAcceptFriendInvite(int friendId, QueuedNetworkCallback<FriendInviteAcceptResponse> cb){
        checkMainThreadAndBus();
        AcceptFriendInviteTask task = new AcceptFriendInviteTask(new FriendInviteAcceptRequest(friendId), cb, model);
        model.getTaskScheduler().runUniqueTask(task, cb);
    }

    public void pushAcceptFriendInvite(String email, QueuedNetworkCallback<FriendInviteAcceptResponse> cb){
        checkMainThreadAndBus();
        AcceptFriendInviteTask task = new AcceptFriendInviteTask(new FriendInviteAcceptRequest(email), cb, model);
        model.getTaskScheduler().runUniqueTask(task, cb);
    }

    /**
     * The task stores the response's received-request list as the new JSON cache.
     */
    public void pushIgnoreFriendInvite(int friendId, QueuedNetworkCallback<FriendInviteIgnoreResponse> cb){
        checkMainThreadAndBus();
        IgnoreFriendInviteTask task = new IgnoreFriendInviteTask(new FriendInviteIgnoreRequest(friendId), cb, model);
        model.getTaskScheduler().runUniqueTask(task, cb);
    }

    /**
     * Refreshes the cached received requests; callers in this class pass a null callback.
     */
    public void pullFriendRequests(Delay delay, QueuedNetworkCallback<FriendRequestsResponse> callback) {
        checkMainThreadAndBus();
        GetFriendRequestsTask t1 = new GetFriendRequestsTask(callback, model);
        model.getTaskScheduler().runTask(t1, delay, callback);
    }

    /**
     * Called on the main thread after a successful invite: the sent requests are pulled again so
     * they include the new invitees. Skipped while the manager is stopped.
     */
    public void processInviteResponse(InviteFriendsResponse response) {
        CLog.v("FriendManager", "processInviteResponse");
        if (busRegistered) {
            // Uses Delay.OK and no callback. The refreshed list reaches readers only through the
            // JSON cache and loadFriendRequestsSent.
            pullFriendRequestsSent(Delay.OK, null);
        }
    }

    public void pullFriendRequestsSent(Delay delay, QueuedNetworkCallback<FriendRequestsSentResponse> callback) {
        checkMainThreadAndBus();
        GetFriendRequestsSentTask t1 = new GetFriendRequestsSentTask(callback, model);
        model.getTaskScheduler().runTask(t1, delay, callback);
    }

    /**
     * Static entry point to readFriends. It does database I/O on the calling thread, which is why
     * LoadFriendsRunnable calls it from its own thread.
     */
    public static AppFriends loadAppFriends(FriendManager fm) {
        return fm.readFriends();
    }

    /**
     * GET of the friend leaderboard with no request body type. The response is parsed as Friends.
     */
    private class GetFriendsTask extends AppServerAsyncTask<Void, Friends> {

        public GetFriendsTask(QueuedNetworkCallback<Friends> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_friend_leaderboard", null, null, new TypeToken<Friends>() {
            }.getType(), callback,
                    "GetFriendsTask", model);
        }

        @Override
        public void doInBackgroundStartCallback() {
            // Runs before the request is sent, adding the device language as the locale query
            // parameter.
            addParameter("locale", StringUtils.getLanguage());
        }

        @Override
        public void doInBackgroundEndCallback(Friends friends) {
            // Runs on the background thread, so the database write happens before
            // onPostExecuteCallback runs. The table is replaced only when isSuccess is true.
            FriendManager.saveFriends(FriendManager.this, friends);

        }

        @Override
        public void onPostExecuteCallback(Friends friends) {
            // The list posted here is the server's own order, not the score order that readFriends
            // produces from the table.
            postFriendsToBus(friends);
        }
    }

    /**
     * Orders friends by score, highest first, because the arguments are swapped. For lhs 3.0 and
     * rhs 7.5 the result is positive, so lhs sorts after rhs. Float.compare ranks NaN above every
     * number, so NaN scores come first.
     */
    private static class FriendScoreComparator implements Comparator<AppFriend> {

        @Override
        public int compare(AppFriend lhs, AppFriend rhs) {
            return Float.compare(rhs.score, lhs.score);
        }
    }

    /**
     * Overrides no post-execute step; the stored received requests are read back through
     * loadFriendRequests.
     */
    private class GetFriendRequestsTask extends AppServerAsyncTask<Void, FriendRequestsResponse> {

        public GetFriendRequestsTask(QueuedNetworkCallback<FriendRequestsResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_friend_requests_received", null, null, new TypeToken<FriendRequestsResponse>() {
            }.getType(), callback,
                    "GetFriendRequestsTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(FriendRequestsResponse friendRequestsResponse) {
            saveFriendRequests(friendRequestsResponse);
        }
    }

    /**
     * Only stores the sent-request list; readers get it through loadFriendRequestsSent.
     */
    private class GetFriendRequestsSentTask extends AppServerAsyncTask<Void, FriendRequestsSentResponse> {

        public GetFriendRequestsSentTask(QueuedNetworkCallback<FriendRequestsSentResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_friend_requests_sent", null, null, new TypeToken<FriendRequestsSentResponse>() {
            }.getType(), callback,
                    "GetFriendRequestsSentTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(FriendRequestsSentResponse friendRequestsSentResponse) {
            saveFriendRequestsSent(friendRequestsSentResponse);
        }
    }

    /**
     * hasFriends carries the background decision over to onPostExecuteCallback, which runs after
     * doInBackgroundEndCallback on the same task instance.
     */
    private class RemoveFriendTask extends AppServerAsyncTask<RemoveFriendRequest, RemoveFriendResponse> {

        public final int friendId;
        public boolean hasFriends;

        public RemoveFriendTask(int friendId, QueuedNetworkCallback<RemoveFriendResponse> callback, Model model) {
            // The request body is built from the id here. The id is also kept in friendId so the
            // background step can delete the local row.
            super(HttpMethod.POST, "/mobile/v3/delete_friends", new RemoveFriendRequest(friendId), new TypeToken<RemoveFriendRequest>() {
            }.getType(), new TypeToken<RemoveFriendResponse>() {
            }.getType(), callback, "PostRemoveFriendTask", model);
            this.friendId = friendId;
        }

        @Override
        public void doInBackgroundEndCallback(RemoveFriendResponse response) {
            if (response.isSuccess) {
                // The local row is removed only when the server reports success.
                FriendManager.removeFriend(FriendManager.this, friendId);
            }
            // RemoveFriendResponse is passed where Friends is expected, so it carries the same
            // isSuccess and friends fields. A success without a list leaves hasFriends false.
            hasFriends = response.isSuccess && response.friends != null;

            if (hasFriends) {
                CLog.i("PostRemoveFriendTask", "pushRemoveFriend: saving leaderboard");
                FriendManager.saveFriends(FriendManager.this, response);
            }
        }

        @Override
        public void onPostExecuteCallback(RemoveFriendResponse response) {
            // Three outcomes. Success with a list posts that list, and success without one asks
            // the leaderboard manager for an immediate pull. A failed response does nothing.
            if (hasFriends) {
                FriendManager.postFriends(FriendManager.this, response);
            } else if (response.isSuccess) {
                FriendManager.this.getModel().getLeaderboardManager().pullLeaderboard(Delay.NONE);
            }
        }
    }

    /**
     * Static wrapper so task code can store a friend list.
     */
    public static void saveFriends(FriendManager fm, Friends friends) {
        fm.storeFriends(friends);
    }

    /**
     * A response with isSuccess false leaves app_friends untouched.
     */
    private void storeFriends(Friends friends) {
        CLog.v("FriendManager", "FriendsBackgroundCallback start success=" + friends.isSuccess);
        if (friends.isSuccess) {
            replaceFriends(friends.friends);
        }
        CLog.v("FriendManager", "doInBackgroundEndCallback end");
    }

    /**
     * Static wrapper used by RemoveFriendTask; any database exception from the delete reaches that
     * task's background callback.
     */
    public static void removeFriend(FriendManager fm, int friendId) {
        fm.deleteFriendRow(friendId);
    }

    public static void saveFriendRequestsReceived(FriendManager fm, FriendRequestsResponse friendRequestsResponse) {
        fm.saveFriendRequests(friendRequestsResponse);
    }

    /**
     * Posts nothing for a failed response. On success the posted AppFriends wraps the server list
     * as it arrived.
     */
    private void postFriendsToBus(Friends friends) {
        CLog.v("FriendManager", "FriendsPostExecuteCallback start success=" + friends.isSuccess + " response=" + friends);
        if (friends.isSuccess) {
            AppFriends appFriends = new AppFriends(friends.friends);
            BusProvider.bus.post(appFriends);
        }
    }

    public static void postFriends(FriendManager fm, Friends friends) {
        fm.postFriendsToBus(friends);
    }

    /**
     * Overrides no callbacks, so nothing in this class stores or posts the search result.
     */
    private class SearchUsernameTask extends AppServerAsyncTask<SearchUsernameRequest, SearchUsernameResponse> {
        public SearchUsernameTask(String request, QueuedNetworkCallback<SearchUsernameResponse> callback, Model sdkHub) {
            super(HttpMethod.POST, "/mobile/v3/search_username", new SearchUsernameRequest(request),
                    new TypeToken<SearchUsernameRequest>() {
                    }.getType(), new TypeToken<SearchUsernameResponse>() {
            }.getType(), callback, "SearchUsernameTask", sdkHub);
        }
    }

    private class PullFriendFacebookTask extends AppServerAsyncTask<FriendFacebookTextRequest, InviteFriendsResponse> {
        public PullFriendFacebookTask(FriendFacebookTextRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback, Model sdkHub) {
            super(HttpMethod.POST, "/mobile/v3/invite_friends", request, new TypeToken<FriendFacebookTextRequest>() {
            }.getType(), new TypeToken<InviteFriendsResponse>() {
            }.getType(), callback, "PullFriendFacebookTask", sdkHub);
        }

        @Override
        public void onPostExecuteCallback(InviteFriendsResponse inviteFriendsResponse) {
            // A null or empty text list posts nothing, and of a longer list only element 0 is
            // posted.
            List<FriendFacebookText> texts = inviteFriendsResponse.facebookTexts;
            if (texts != null && texts.size() > 0) {
                FriendFacebookText ffi = inviteFriendsResponse.facebookTexts.get(0);
                CLog.v("PullFriendFacebookTask", "text=" + ffi);
                BusProvider.bus.post(ffi);
            }
        }
    }

    /**
     * The response is stored through saveFriendRequestsSent, so CancelInviteFriendResponse is a
     * FriendRequestsSentResponse. A successful cancel overwrites the cached sent list with the one
     * returned.
     */
    private class CancelInviteFriendTask extends AppServerAsyncTask<CancelInviteFriendRequest, CancelInviteFriendResponse> {

        public CancelInviteFriendTask(CancelInviteFriendRequest request, QueuedNetworkCallback<CancelInviteFriendResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/cancel_friend_invites", request, new TypeToken<CancelInviteFriendRequest>() {
            }.getType(), new TypeToken<CancelInviteFriendResponse>() {
            }.getType(), callback, "CancelInviteFriendTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(CancelInviteFriendResponse cancelInviteFriendResponse) {
            saveFriendRequestsSent(cancelInviteFriendResponse);
        }
    }


    /**
     * Accepting stores the returned received-request list in the background. The main-thread step
     * then asks for an immediate leaderboard pull; this class does not touch app_friends for an
     * accept.
     */
    private class AcceptFriendInviteTask extends AppServerAsyncTask<FriendInviteAcceptRequest, FriendInviteAcceptResponse> {

        public AcceptFriendInviteTask(FriendInviteAcceptRequest request, QueuedNetworkCallback<FriendInviteAcceptResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/accept_friend_invites", request, new TypeToken<FriendInviteAcceptRequest>() {
            }.getType(), new TypeToken<FriendInviteAcceptResponse>() {
            }.getType(), callback, "PostAcceptFriendInviteTask", model);
        }

        @Override
        public void onPostExecuteCallback(FriendInviteAcceptResponse result) {
            // Runs for every completed response, including one whose isSuccess is false.
            FriendManager.this.getModel().getLeaderboardManager().pullLeaderboard(Delay.NONE);
        }

        @Override
        public void doInBackgroundEndCallback(FriendInviteAcceptResponse friendInviteAcceptResponse) {
            saveFriendRequests(friendInviteAcceptResponse);
        }
    }

    /**
     * Like AcceptFriendInviteTask but without a leaderboard pull afterwards. Only the
     * received-request cache changes.
     */
    private class IgnoreFriendInviteTask extends AppServerAsyncTask<FriendInviteIgnoreRequest, FriendInviteIgnoreResponse> {

        public IgnoreFriendInviteTask(FriendInviteIgnoreRequest request, QueuedNetworkCallback<FriendInviteIgnoreResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/ignore_friend_invites", request, new TypeToken<FriendInviteIgnoreRequest>() {
            }.getType(), new TypeToken<FriendInviteIgnoreResponse>() {
            }.getType(), callback, "PostIgnoreFriendInviteTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(FriendInviteIgnoreResponse friendRequestsResponse) {
            saveFriendRequests(friendRequestsResponse);
        }
    }


    /**
     * Pulls received requests only when the model config enables adding friends, with no callback.
     */
    private void  pullFriendRequestsIfEnabled(Delay delay) {
        if (model.getModelConfig().isAddFriendsEnabled()) {
            pullFriendRequests(delay, null);
        }
    }

    /**
     * Bus subscriber for auth changes. Deregistration wipes the friend table, and authentication
     * pulls received requests with Delay.NONE. Every other state is ignored.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange state) {
        CLog.v("FriendManager", "onAuthStateChange " + state);

        switch (state) {
            case DEREGISTERED:
                clearFriends();
                break;
            case AUTHENTICATED:
                pullFriendRequestsIfEnabled(Delay.NONE);
                break;
            default:
                // do nothing
        }
    }

    /**
     * Uses Delay.OK rather than the Delay.NONE used right after authentication, and does nothing
     * while unauthenticated.
     */
    public void onResume() {
        CLog.v("FriendManager", "onResume");
        if (model.isAuthenticated()) {
            pullFriendRequestsIfEnabled(Delay.OK);
        }

    }

    /**
     * Synchronize the table app_friends from the specified new array of server friends.
     */
    private void replaceFriends(List<AppFriend> newFriends) {
        // Syncs the table by comparing ids rather than clearing it, so unchanged friends keep
        // their rows. With stored ids {1,2,3} and server friends [2,4], id 2 is updated and id 4
        // inserted. The leftover ids 1 and 3 are deleted, giving insert=1 update=1 delete=2.
        CLog.v("FriendManager", "setFriends");

        // A null list stops the sync with the table unchanged; an empty list goes on and deletes
        // every stored row.
        if (newFriends == null) {
            CLog.e("FriendManager", "setFriends: null friends", null);
            return;
        }

        // If the ids cannot be read, nothing is written, because every server friend would
        // otherwise be treated as new.
        Set<Integer> ids = getFriendIds();
        if (ids == null) {
            // already logged in getFriendIds
            return;
        }

        int insert = 0;
        int update = 0;
        int delete = 0;
        for (AppFriend friend : newFriends) {
            ContentValues values = new ContentValues();
            values.put("id", friend.friendId);
            // Names and emails are stored trimmed, so " Ann " is saved as "Ann"; null stays null.
            values.put("name", null == friend.name ? null : friend.name.trim());
            values.put("email", null == friend.email ? null : friend.email.trim());
            values.put("score", friend.score);
            values.put("rank", friend.rank);
            values.put("photo_url", friend.photoUrl);
            values.put("ehash", friend.ehash);
            // A null gender leaves the column out of the values, so an update keeps the gender
            // already stored. Any value other than male is stored as 0, and 0 reads back as
            // female.
            if (friend.gender != null) {
                values.put("gender", Integer.valueOf(friend.gender.equals(Gender.male) ? 1 : 0));
            }
            // Every badge column is cleared first, so an update drops badges the server no longer
            // sends.
            for (int j = 0; j < 4; j++) {
                values.putNull("badge_handle_" + j);
                values.putNull("badge_text_" + j);
            }
            if (friend.badges != null) {
                int i = 0;
                for (Badge b : friend.badges) {
                    values.put("badge_handle_" + i, b.handle);
                    values.put("badge_text_" + i, b.text);
                    i++;
                    if (i == 4) {
                        break; // at most four badges are stored
                    }
                }
            }

            // Counters go up before the write, so they count attempts. A failing row is logged and
            // the loop goes on with the next friend.
            try {
                synchronized (FriendManager.this) {
                    // ids shrinks as the loop runs, so a friend id listed twice is written once as
                    // an update or insert and then tried again as an insert.
                    if (ids.contains(friend.friendId)) {
                        update++;
                        openDatabase().update("app_friends", values, "id = ?", new String[]{friend.friendId + ""});
                    } else {
                        insert++;
                        openDatabase().insert("app_friends", null, values);
                    }
                }
            } catch (Exception e) {
                CLog.e("FriendManager", "setFriends", e);
            }

            // remove from ids, leaving the elements to be deleted in the loop below
            ids.remove(friend.friendId);
        }

        // delete whatever remains in ids
        delete = ids.size();
        // Every id not sent by the server is deleted one at a time, and each delete has its own
        // try so one failure does not stop the rest.
        for (Integer id : ids) {
            try {
                synchronized (FriendManager.this) {
                    openDatabase().delete("app_friends", "id = ?", new String[]{id + ""});
                }
            } catch (Exception e) {
                CLog.e("FriendManager", "setFriends", e);
            }
        }

        // A sync that only updated rows is not logged at info level.
        if (insert > 0 || delete > 0) {
            CLog.i("FriendManager", "setFriends insert=" + insert + " update=" + update + " delete=" + delete);
        }
    }

    /**
     * Rebuilds an AppFriend from a row projected with APP_FRIEND_COLUMNS, by column index. The
     * badge loop reads pairs at 8/9, 10/11, 12/13 and 14/15; at index 4, for example, it reads
     * columns 12 and 13 (badge_handle_2 and badge_text_2).
     */
    private AppFriend readFriendFromCursor(Cursor cursor) {
        List<Badge> badges = null;
        for (int index = 0; index < 8; index += 2) {
            String handle = cursor.getString(index + 8);
            String text = cursor.getString(index + 8 + 1);
            // The first null handle ends the list, so later badge columns are never read. A row
            // with no badges gives a null list rather than an empty one.
            if (handle == null) {
                break;
            } else {
                if (badges == null) {
                    badges = new ArrayList<Badge>();
                }
                // Only handle and text are stored, so the other Badge fields are rebuilt as 0 and
                // null.
                badges.add(new Badge(handle, 0, null, text, null));
            }
        }

        Gender gender = null;
        // A null gender column yields a null gender; 1 maps to male and any other stored number to
        // female.
        if (!cursor.isNull(7)) {
            int gi = cursor.getInt(7);
            gender = gi == 1 ? Gender.male : Gender.female;
        }
        // The constructor takes gender before photo_url (5) and ehash (6), so the indices here are
        // not in ascending order.
        return new AppFriend(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                cursor.getFloat(3), cursor.getInt(4),
                gender, cursor.getString(5), cursor.getString(6), badges);
    }

    /**
     * Deletes by id inside the same lock as the other writes. A missing id deletes 0 rows, and
     * database exceptions are not caught here.
     */
    private void deleteFriendRow(int friendId) {
        int rows = 0;
        synchronized (this) {
            rows = openDatabase().delete("app_friends", "id = ?", new String[]{friendId + ""});
        }
        CLog.v("FriendManager", "removeFriend rows=" + rows);
    }


    /**
     * A failed response leaves the previous cache in place. The key must match the one
     * LoadFriendRequestsRunnable reads back.
     */
    private void saveFriendRequests(FriendRequestsResponse friendRequestsResponse) {
        if (friendRequestsResponse.isSuccess) {
            final Type t = new TypeToken<FriendRequestsResponse>() {
            }.getType();
            saveToJson(
                    "FriendManager",
                    "com.talvario.drivewell.FRIEND_REQUESTS_RECEIVED_JSON",
                    friendRequestsResponse,
                    t);
        }
    }

    /**
     * Public so other code can store a sent list; only a successful response replaces the cache
     * under the key read by LoadFriendRequestsSentRunnable.
     */
    public void saveFriendRequestsSent(FriendRequestsSentResponse friendRequestsSentResponse) {
        if (friendRequestsSentResponse.isSuccess) {
            final Type t = new TypeToken<FriendRequestsSentResponse>() {
            }.getType();
            saveToJson(
                    "FriendManager",
                    "com.talvario.drivewell.FRIEND_REQUESTS_SENT_JSON",
                    friendRequestsSentResponse,
                    t);
        }
    }

    /**
     * Reads the table on the new thread from loadFriends. The score-sorted list goes to the bus
     * and then to the caller's callback, both from that thread.
     */
    private class LoadFriendsRunnable implements Runnable {
        public final Callback<AppFriends> callback;

        public LoadFriendsRunnable(Callback<AppFriends> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // An exception from the database read escapes run(), so neither the bus post nor the
            // callback happens then.
            final AppFriends appFriends = loadAppFriends(FriendManager.this);
            BusProvider.bus.post(appFriends);
            postCallback(callback, appFriends);
        }
    }

    /**
     * Loads the cached sent requests. With no stored key it posts a new, empty response. If the
     * cast fails, nothing is posted but the callback still runs, with null.
     */
    class LoadFriendRequestsSentRunnable implements Runnable {
        public final Callback<FriendRequestsSentResponse> callback;

        public LoadFriendRequestsSentRunnable(Callback<FriendRequestsSentResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            FriendRequestsSentResponse response = null;
            try {
                if (Sp.get().contains("com.talvario.drivewell.FRIEND_REQUESTS_SENT_JSON")) {
                    response = (FriendRequestsSentResponse) loadFromJson(
                            "FriendManager",
                            "com.talvario.drivewell.FRIEND_REQUESTS_SENT_JSON",
                            new TypeToken<FriendRequestsSentResponse>() {
                            }.getType());
                } else {
                    // Readers get an event even before any sent list has been saved.
                    response = new FriendRequestsSentResponse();
                }
                CLog.d("FriendManager", "LoadFriendRequestSentTask " + response);
                BusProvider.bus.post(response);
            } catch (ClassCastException e) {
                CLog.w("FriendManager", "Could not load FRIEND_REQUESTS_SENT_JSON");
            }
            postCallback(callback, response);
        }
    }

    /**
     * Same loading as LoadFriendRequestsSentRunnable, but postCallback is inside the try. A failed
     * cast therefore skips both the bus post and the callback.
     */
    private class LoadFriendRequestsRunnable implements Runnable {
        public final Callback<FriendRequestsResponse> callback;

        public LoadFriendRequestsRunnable(Callback<FriendRequestsResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                CLog.d("FriendManager", "LoadFriendRequestReceivedTask");
                FriendRequestsResponse response;
                if (Sp.get().contains("com.talvario.drivewell.FRIEND_REQUESTS_RECEIVED_JSON")) {
                    response = (FriendRequestsResponse) loadFromJson(
                            "FriendManager",
                            "com.talvario.drivewell.FRIEND_REQUESTS_RECEIVED_JSON",
                            new TypeToken<FriendRequestsResponse>() {
                            }.getType());
                } else {
                    response = new FriendRequestsResponse();
                }
                CLog.d("FriendManager", "LoadFriendRequestReceivedTask " + response);
                BusProvider.bus.post(response);
                postCallback(callback, response);
            } catch (ClassCastException e) {
                CLog.w("FriendManager", "Could not load FRIEND_REQUESTS_RECEIVED_JSON");
            }
        }
    }

    /**
     * No-callback form; the friends list is then delivered only through the bus.
     */
    public void loadFriends() {
        loadFriends(null);
    }

    /**
     * Delegates to contactsManager with no callback.
     */
    public void loadContacts(boolean doNetwork, boolean upload, String onEmpty) {
        contactsManager.loadContacts(doNetwork, upload, onEmpty, null);
    }

    public void loadContacts(boolean doNetwork, boolean upload, String onEmpty, Callback<SimpleContacts> callback) {
        contactsManager.loadContacts(doNetwork, upload, onEmpty, callback);
    }

    /**
     * Each call starts a new thread, so overlapping calls read the cache in parallel and each
     * posts its own event.
     */
    public void loadFriendRequests(Callback<FriendRequestsResponse> callback) {
        checkMainThreadAndBus();
        new Thread(new LoadFriendRequestsRunnable(callback)).start();
    }

    public void loadFriendRequestsSent(Callback<FriendRequestsSentResponse> callback) {
        checkMainThreadAndBus();
        new Thread(new LoadFriendRequestsSentRunnable(callback)).start();
    }

    /**
     * Also starts a new thread per call; readFriends runs there, off the calling thread.
     */
    public void loadFriends(Callback<AppFriends> callback) {
        checkMainThreadAndBus();
        new Thread(new LoadFriendsRunnable(callback)).start();
    }

    public void loadFriendRequests() {
        loadFriendRequests(null);
    }

    public void loadFriendRequestsSent() {
        loadFriendRequestsSent(null);
    }

    /**
     * Public and assigned once in the constructor; the loadContacts methods use it.
     */
    public ContactsManager contactsManager;


}
