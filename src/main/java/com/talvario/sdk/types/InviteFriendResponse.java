package com.talvario.sdk.types;

import java.util.List;

/**
 * Posted on the bus when an invitation request finished: whom it invited, whether the server
 * accepted it, and whether one invitee was invited by mobile number.
 */
public class InviteFriendResponse {
    public final List<InviteFriendRequest.Invitee> invitees;
    public final boolean success;
    public final boolean hasMobile;

    public InviteFriendResponse(List<InviteFriendRequest.Invitee> invitees, boolean success, boolean hasMobile) {
        this.invitees = invitees;
        this.success = success;
        this.hasMobile = hasMobile;
    }

    @Override
    public String toString() {
        return "InviteFriendResponse{invitees=" + invitees + ", success=" + success + ", hasMobile=" + hasMobile + '}';
    }
}
