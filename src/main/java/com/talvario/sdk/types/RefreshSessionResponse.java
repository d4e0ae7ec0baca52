/*
 * Holds the session id returned by a refresh, on top of the AppServerResponse fields.
 */
package com.talvario.sdk.types;

import com.talvario.sdk.util.StringUtils;

public class RefreshSessionResponse extends AppServerResponse {
    public final String sessionId;

    public RefreshSessionResponse(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        return "RefreshSessionResponse{" +
                "sessionId='" + StringUtils.getShortenedString(sessionId) + '\'' +
                '}';
    }
}
