package com.talvario.sdk.types;

/**
 * Answer of cancel_friend_invites: the friend requests sent that are still open.
 */
public class CancelInviteFriendResponse extends FriendRequestsSentResponse {
}
