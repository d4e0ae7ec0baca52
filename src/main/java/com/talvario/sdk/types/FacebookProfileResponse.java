package com.talvario.sdk.types;

/**
 * Answer of update_profile to a {@link FacebookProfileRequest}. Both flags are boxed, so a value
 * the server did not send stays null and is not stored.
 */
public class FacebookProfileResponse extends AppServerResponse {
    public Boolean hasFacebook;
    public Boolean sharingWithFbAutoFriends;

    @Override
    public String toString() {
        return "FacebookProfileResponse{" +
                "hasFacebook=" + hasFacebook +
                ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends +
                "} " + super.toString();
    }
}
