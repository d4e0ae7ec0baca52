package com.talvario.sdk.types;

import okhttp3.Response;

/**
 * Published after every app-server request with the HTTP response (network or cache) and the
 * path that was requested.
 */
public class NetworkRequestEvent {
    public final Response response;
    public final String path;

    public NetworkRequestEvent(Response response, String path) {
        this.response = response;
        this.path = path;
    }

    @Override
    public String toString() {
        return "NetworkRequestEvent{" +
                "path='" + path + '\'' +
                ", code=" + (response != null ? response.code() : 0) +
                '}';
    }
}
