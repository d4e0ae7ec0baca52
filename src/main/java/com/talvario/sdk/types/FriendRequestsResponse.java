package com.talvario.sdk.types;

import java.util.List;

/**
 * Friend requests received (get_friend_requests_received). Accepting or ignoring an invitation
 * answers with the remaining requests, see {@link FriendInviteAcceptResponse} and
 * {@link FriendInviteIgnoreResponse}.
 */
public class FriendRequestsResponse extends AppServerResponse {
    public List<FriendRequest> requestsReceived;

    @Override
    public String toString() {
        return "FriendRequestsResponse{" +
                "requestsReceived=" + requestsReceived +
                "} " + super.toString();
    }
}
