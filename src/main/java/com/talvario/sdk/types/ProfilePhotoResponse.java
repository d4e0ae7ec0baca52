package com.talvario.sdk.types;

/**
 * Answer of update_profile to a {@link ProfilePhotoRequest}. photoUrl is null after the photo was
 * removed.
 */
public class ProfilePhotoResponse extends LoginRegisterResponse<Profile> {
    public String photoUrl;

    @Override
    public String toString() {
        return "ProfilePhotoResponse{" +
                "photoUrl='" + photoUrl + '\'' +
                "} " + super.toString();
    }
}
