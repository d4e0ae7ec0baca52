package com.talvario.sdk.types;

/**
 * Answer of accept_friend_invites: the friend requests still open.
 */
public class FriendInviteAcceptResponse extends FriendRequestsResponse {
}
