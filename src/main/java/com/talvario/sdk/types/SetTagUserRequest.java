package com.talvario.sdk.types;

/**
 * update_profile body that switches the user between tag and phone-only drive detection.
 */
public class SetTagUserRequest {
    public final boolean tagUser;

    public SetTagUserRequest(boolean tagUser) {
        this.tagUser = tagUser;
    }

    @Override
    public String toString() {
        return "SetTagUserRequest{tagUser=" + tagUser + '}';
    }
}
