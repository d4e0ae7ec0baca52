package com.talvario.sdk.types;

import java.util.List;

/**
 * Usernames matching a search_username query, best matches first.
 */
public class SearchUsernameResponse extends AppServerResponse {
    public List<String> usernames;

    @Override
    public String toString() {
        return "SearchUsernameResponse{" +
                "usernames=" + usernames +
                "} " + super.toString();
    }
}
