/*
 * Mutable request holding an auto-friending flag and a Facebook token, filled through setters. Two
 * of those setters return this, so calls can be chained.
 */
package com.talvario.sdk.types;

public class FacebookProfileRequest {
    /**
     * Boxed, so it stays null until setAutofriendingEnabled is called; toString then prints null.
     */
    public Boolean sharingWithFbAutoFriends;
    public String facebookToken;
    
    public FacebookProfileRequest () {}
    
    public FacebookProfileRequest setAutofriendingEnabled(final boolean autofriendingEnabled) {
        this.sharingWithFbAutoFriends = autofriendingEnabled;
        return this;
    }
    

    @Override
    public String toString() {
        return new StringBuilder("FacebookProfile{sharing_with_fb_auto_friends='")
                .append(sharingWithFbAutoFriends)
                .append('\'')
                .append("facebook_token='")
                .append(facebookToken).append('\'').append('}')
                .toString();
    }

    /**
     * Has the same effect as setToken but returns nothing, so it cannot be chained.
     */
    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    /**
     * Sets the facebook token and returns this request for chaining.
     */
    public FacebookProfileRequest setToken(String facebookToken) {
        this.facebookToken = facebookToken;
        return this;
    }
}
