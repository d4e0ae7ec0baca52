package com.talvario.sdk.types;

public class SearchUsernameRequest {
    public final String username;

    public SearchUsernameRequest(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "SearchUsernameRequest{username='" + username + "'}";
    }
}
