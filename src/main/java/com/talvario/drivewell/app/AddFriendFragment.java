/*
 * Searches for a user by exact username and sends a friend invite. Each keystroke in the toolbar
 * SearchView shows a spinner, hides the list and restarts a one-second Handler delay. When that
 * delay ends, userStoppedTyping either clears the results or asks the friend manager to validate
 * the text. The answer comes back as a bus event to onSearchUsernameResponse, which fills the
 * adapter. Rows use the friend list from onFriendsLoaded to mark users who are already friends,
 * and their add button pushes an invite. searchString and friends are shared between these
 * callbacks and the adapter.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppFriend;
import com.talvario.sdk.types.AppFriends;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.SearchUsernameResponse;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class AddFriendFragment extends DwFragment {
    public static final String TAG = "AddFriendFragment";
    public ListView mAddFriendListView;
    public TextView mAddFriendEmptyMessage;
    public AppAnalyticsManager mAnalyticsManager;
    public List<String> usernames;
    public AddFriendAdapter mAdapter;
    public ProgressBar mProgressBar;
    public Timer timer = new Timer();
    public String searchString;
    public List<AppFriend> friends;
    /**
     * Milliseconds to wait after the last keystroke before searching.
     */
    public final long DELAY = 1000; // Timer Delay
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.ADD_FRIEND;

    public static AddFriendFragment newInstance() {
        return new AddFriendFragment();
    }

    /**
     * Reads searchString as it was when the delay expired, not as it was when the runnable was
     * posted. Empty text sends no request, so this branch must hide the spinner itself. In the
     * other branch, onSearchUsernameResponse hides it.
     */
    public Runnable userStoppedTyping = new Runnable() {

        @Override
        public void run() {
            if (searchString.isEmpty()) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            } else {
                // The callback is null, so the result arrives only as a SearchUsernameResponse
                // event.
                mModel.getFriendManager().validateUsername(searchString, null);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAnalyticsManager.logTap(SCREEN, getString(R.string.open_invite_usermatch), null);
        mAddFriendEmptyMessage = (TextView) mFragmentView.findViewById(R.id.add_friend_empty_message);
        mAddFriendListView = (ListView) mFragmentView.findViewById(R.id.add_friend_listview);
        mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.progress_bar);
        // The adapter keeps this same list, and ArrayAdapter's clear and addAll modify it. getView
        // then reads it by position, so the fragment and the adapter always see the same rows.
        usernames = new ArrayList<>();
        mAdapter = new AddFriendAdapter(getContext(), R.layout.username_item, usernames);
        mAddFriendListView.setAdapter(mAdapter);
    }

    @Override
    public boolean onBackPressed() {
        // Restores the title that was hidden when the search view was opened.
        mActivity.showActionBarTitle();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_add_friend;
        mTitleResId = R.string.menu_add_friends;
        // Must run here, because onActivityCreated comes after onCreate and logs through this
        // manager immediately.
        mAnalyticsManager = ((DwApplication) getActivity().getApplication()).getAnalyticsManager();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Subscribe
    public void onFriendsLoaded(AppFriends resp) {
        // A failed, non-cached response keeps the previous list. If none has loaded yet, friends
        // stays null and contains treats every name as not a friend.
        if (resp.isSuccess || resp.isCached()) {
            friends = resp.friends;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // Without the search item, no listeners are set and the screen cannot search.
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setQueryHint(getString(R.string.friend_search_hint));
            EditText searchPlate = (EditText) searchView.findViewById(R.id.search_src_text);

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    mActivity.showActionBarTitle();
                    return false;
                }
            });
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.hideActionbarTitle();
                }
            });
            searchPlate.setTextColor(Color.WHITE);
            searchPlate.setHintTextColor(Color.WHITE);
            // Expands and focuses the search field at once, so the user can type without first
            // tapping the icon.
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocus();
            // Created while the menu is being prepared, so it runs on the UI thread, where the
            // view changes in userStoppedTyping are allowed.
            final Handler mHandler = new Handler();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mAddFriendListView.setVisibility(View.GONE);
                    // Dropping the pending runnable and posting a fresh one debounces input. For
                    // example, typing "abc" with 300 ms gaps sends a single validate call for
                    // "abc", 1000 ms after the "c".
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(userStoppedTyping, DELAY);
                    if (!newText.isEmpty()) {
                        mAddFriendEmptyMessage.setVisibility(View.GONE);
                    } else {
                        mAddFriendEmptyMessage.setVisibility(View.VISIBLE);
                    }
                    // Set after posting, but the runnable runs a second later and so still sees
                    // this value.
                    searchString = newText;
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mModel.getFriendManager().loadFriends();
        mModel.getFriendManager().pullFriends(Delay.OK, null);
    }

    @Subscribe
    public void onSearchUsernameResponse(SearchUsernameResponse resp) {
        // The spinner is hidden and the list shown even on failure; a failed response leaves the
        // previous rows in place.
        mProgressBar.setVisibility(View.GONE);
        mAddFriendListView.setVisibility(View.VISIBLE);
        if (resp.isSuccess) {
            List<String> usernamesMatched = new ArrayList<String>();
            // Keeps only the leading usernames that equal the current searchString, ignoring case,
            // and stops at the first mismatch. For "Ann" and ["ann","ANN","anna","ann"], the
            // result is ["ann","ANN"]; the later "ann" is never reached.
            for (String username : resp.usernames) {
                if (username.toLowerCase().equals(searchString.toLowerCase())) {
                    usernamesMatched.add(username);
                } else {
                    break;
                }
            }
            // With no match, the typed text is still listed as a row, but with adding disabled, so
            // it shows no add button.
            if (usernamesMatched.isEmpty()) {
                usernamesMatched.add(searchString);
                mAdapter.setIsAddValid(false);
            } else {
                // This tap is logged only when at least one username matched.
                mAnalyticsManager.logTap(SCREEN, getString(R.string.analytics_action_usermatch_matched), null);
                mAdapter.setIsAddValid(true);
            }
            mAdapter.clear();
            mAdapter.addAll(usernamesMatched);
            mAdapter.notifyDataSetChanged();

        }
    }


    /**
     * Row adapter for the username list. isAddValid is one flag for all rows: it decides whether
     * any row may offer an add button.
     */
    private class AddFriendAdapter extends ArrayAdapter {
        public final LayoutInflater mInflater;
        public boolean isAddValid;
        public List<String> usernames;
        public Holder holder;

        public AddFriendAdapter(Context context, int resource, List<String> usernames) {
            super(context, resource, usernames);
            this.usernames = usernames;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Compares names exactly, case-sensitively, against the loaded friends; returns false when
         * the friends have not loaded.
         */
        public boolean contains(String name) {
            if (friends == null) {
                return false;
            }
            for (AppFriend friend : friends) {
                if (name.equals(friend.name)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            Holder holder;
            final String username = usernames.get(position);
            // A view without a tag was not built here, so it is inflated fresh rather than reused.
            if (convertView == null || convertView.getTag() == null) {
                v = mInflater.inflate(R.layout.username_item, parent, false);
                holder = new Holder();
                holder.usernameView = (TextView) v.findViewById(R.id.username);
                holder.addButton = (ImageView) v.findViewById(R.id.add_friend_button);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                holder.addedView = (TextView) v.findViewById(R.id.user_added_text);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (Holder) v.getTag();
            }
            // Recycled rows may still show a spinner or label from an earlier username, so both
            // are reset first.
            holder.progressBar.setVisibility(View.GONE);
            holder.addedView.setVisibility(View.GONE);
            if (isAddValid) {
                if (contains(username)) {
                    holder.addButton.setVisibility(View.GONE);
                    holder.addedView.setVisibility(View.VISIBLE);
                    holder.addedView.setText(R.string.already_friends);
                } else {
                    // The "added" text is set while the label is hidden, so a successful invite
                    // only has to make it visible.
                    holder.addedView.setText(R.string.added_friend);
                    holder.addButton.setVisibility(View.VISIBLE);
                }
            } else {
                // The "added" label was already hidden above, so a row without adding shows just
                // the name.
                holder.addButton.setVisibility(View.GONE);
            }
            holder.usernameView.setText(username);
            // The click callback needs a final reference to reach this row's views.
            final Holder finalHolder = holder;
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnalyticsManager.logTap(SCREEN, getString(R.string.analytics_action_send_friend_request), null);
                    finalHolder.progressBar.setVisibility(View.VISIBLE);
                    // The row spinner stays visible until the callback runs. On success the button
                    // is replaced by the "added" label. On failure, a toast appears and the button
                    // remains visible, so the user can try again.
                    mModel.getFriendManager().pushInvite(new InviteFriendRequest(InviteFriendRequest.getInviteeByUsername(username)), new NetworkCallback<InviteFriendsResponse>() {
                        @Override
                        public void post(InviteFriendsResponse resp) {
                            finalHolder.progressBar.setVisibility(View.GONE);
                            if (resp.isSuccess) {
                                finalHolder.addedView.setVisibility(View.VISIBLE);
                                finalHolder.addButton.setVisibility(View.GONE);
                                mAnalyticsManager.logTap(SCREEN, getString(R.string.analytics_action_send_friend_request_success), null);
                            } else {
                                Toast.makeText(getActivity(), R.string.add_friend_failed, Toast.LENGTH_SHORT).show();
                                mAnalyticsManager.logTap(SCREEN, getString(R.string.analytics_action_send_friend_request_fail), null);
                            }
                        }
                    });
                }
            });
            return v;
        }

        public void setIsAddValid(boolean isAddValid) {
            this.isAddValid = isAddValid;
        }

        class Holder {
            public ImageView addButton;
            public TextView usernameView;
            public ProgressBar progressBar;
            public TextView addedView;

            public Holder() {}
        }
    }
}
