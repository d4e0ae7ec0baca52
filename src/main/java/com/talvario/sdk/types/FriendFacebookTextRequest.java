package com.talvario.sdk.types;

/**
 * Body of invite_friends when only the Facebook invitation texts are asked for; it names no
 * invitee.
 */
public class FriendFacebookTextRequest {
}
