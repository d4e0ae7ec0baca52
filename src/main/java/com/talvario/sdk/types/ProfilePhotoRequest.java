/*
 * Carries one photo string in an immutable request whose toString prints it in quotes.
 */
package com.talvario.sdk.types;

public class ProfilePhotoRequest {
    public final String photo;

    public ProfilePhotoRequest(String photo) {
        this.photo = photo;
    }

    @Override
    public String toString() {
        return "ProfilePhoto{" +
                "photo='" + photo + '\'' +
                '}';
    }
}
