package com.talvario.sdk.types;

import java.util.List;

/**
 * The friend leaderboard (get_friend_leaderboard).
 */
public class Friends extends AppServerResponse {
    public List<AppFriend> friends;

    @Override
    public String toString() {
        return "Friends{" +
                "friends=" + friends +
                "} " + super.toString();
    }
}
