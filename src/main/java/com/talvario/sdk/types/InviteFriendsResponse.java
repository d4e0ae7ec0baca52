package com.talvario.sdk.types;

import java.util.List;

/**
 * Answer of invite_friends: the SMS texts for invitees invited by mobile number, and the Facebook
 * invitation texts.
 */
public class InviteFriendsResponse extends AppServerResponse {
    public List<FriendMobileText> mobileTexts;
    public List<FriendFacebookText> facebookTexts;

    @Override
    public String toString() {
        return "InviteFriendsResponse{mobileTexts=" + mobileTexts + ", facebookTexts=" + facebookTexts
                + "} " + super.toString();
    }
}
