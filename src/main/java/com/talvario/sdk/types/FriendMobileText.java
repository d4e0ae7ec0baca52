package com.talvario.sdk.types;

/**
 * SMS text the server composed for one invited mobile number (mobile_texts of invite_friends).
 */
public class FriendMobileText {
    public String mobile;
    public String text;

    @Override
    public String toString() {
        return "FriendMobileText{" +
                "mobile='" + mobile + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
