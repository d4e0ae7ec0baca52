package com.talvario.sdk.types;

/**
 * Answer of get_friend_requests_sent.
 */
public class FriendRequestsSentResponse extends AppServerResponse {
}
