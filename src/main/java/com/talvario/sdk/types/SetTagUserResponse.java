package com.talvario.sdk.types;

/**
 * Answer of update_profile to a {@link SetTagUserRequest}: the tag user flag the server now holds.
 */
public class SetTagUserResponse extends AppServerResponse {
    public Boolean tagUser;

    public SetTagUserResponse(boolean tagUser) {
        this.tagUser = tagUser;
    }

    @Override
    public String toString() {
        return "SetTagUserResponse{" +
                "tagUser=" + tagUser +
                "} " + super.toString();
    }
}
