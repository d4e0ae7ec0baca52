package com.talvario.sdk.types;

/**
 * Body of cancel_friend_invites.
 */
public class CancelInviteFriendRequest {
}
