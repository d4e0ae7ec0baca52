package com.talvario.sdk.types;

public class FriendInviteIgnoreRequest {
    public final int friendId;

    public FriendInviteIgnoreRequest(int friendId) {
        this.friendId = friendId;
    }

    @Override
    public String toString() {
        return "FriendInviteIgnoreRequest{friendId=" + friendId + '}';
    }
}
