package com.talvario.sdk.types;

/**
 * One friend request received: the invitation id to accept or ignore, and the sender's name.
 */
public class FriendRequest {
    public int inviteId;
    public String fromName;

    @Override
    public String toString() {
        return "FriendRequest{" +
                "inviteId=" + inviteId +
                ", fromName='" + fromName + '\'' +
                '}';
    }
}
