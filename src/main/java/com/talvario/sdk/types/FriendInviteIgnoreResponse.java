package com.talvario.sdk.types;

/**
 * Answer of ignore_friend_invites: the friend requests still open.
 */
public class FriendInviteIgnoreResponse extends FriendRequestsResponse {
}
