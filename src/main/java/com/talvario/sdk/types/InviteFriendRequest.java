package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Body of invite_friends: the people to invite, each by email address, username or mobile
 * number.
 */
public class InviteFriendRequest {
    public final List<Invitee> to;

    public InviteFriendRequest(Invitee invitee) {
        this(new ArrayList<>(Collections.singletonList(invitee)));
    }

    public InviteFriendRequest(List<Invitee> to) {
        this.to = to;
    }

    /**
     * The mobile number of the first invitee invited by mobile, or null when nobody is; the server
     * then sends back an SMS text for that number.
     */
    public String getMobile() {
        if (to != null) {
            for (Invitee invitee : to) {
                if (invitee != null && invitee.mobile != null) {
                    return invitee.mobile;
                }
            }
        }
        return null;
    }

    /**
     * @param name shown in the invitation; may be null
     */
    public static Invitee getInviteeByEmail(String name, String email) {
        Invitee invitee = new Invitee();
        invitee.name = name;
        invitee.email = email;
        return invitee;
    }

    public static Invitee getInviteeByUsername(String username) {
        Invitee invitee = new Invitee();
        invitee.name = username;
        invitee.username = username;
        return invitee;
    }

    /**
     * One person to invite. Fields that are not set stay out of the JSON.
     */
    public static class Invitee {
        public String name;
        public String email;
        public String username;
        public String mobile;

        @Override
        public String toString() {
            return "Invitee{name='" + name + "', email='" + email + "', username='" + username
                    + "', mobile='" + mobile + "'}";
        }
    }

    @Override
    public String toString() {
        return "InviteFriendRequest{to=" + to + '}';
    }
}
