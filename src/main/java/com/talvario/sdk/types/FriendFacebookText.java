package com.talvario.sdk.types;

/**
 * Link and picture the server proposes for a Facebook invitation (facebook_texts of
 * invite_friends).
 */
public class FriendFacebookText {
    public String link;
    public String picture;

    @Override
    public String toString() {
        return "FriendFacebookText{" +
                "link='" + link + '\'' +
                ", picture='" + picture + '\'' +
                '}';
    }
}
