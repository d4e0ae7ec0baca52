package com.talvario.sdk.types;

/**
 * Accepts a friend invitation, either by its id or by the inviter's email. The field not given
 * stays null and is left out of the JSON.
 */
public class FriendInviteAcceptRequest {
    public final Integer friendId;
    public final String email;

    public FriendInviteAcceptRequest(int friendId) {
        this.friendId = friendId;
        this.email = null;
    }

    public FriendInviteAcceptRequest(String email) {
        this.friendId = null;
        this.email = email;
    }

    @Override
    public String toString() {
        return "FriendInviteAcceptRequest{" +
                "friendId=" + friendId +
                ", email='" + email + '\'' +
                '}';
    }
}
