/*
 * Request body carrying a single Facebook id string, fixed at construction.
 */
package com.talvario.sdk.types;

public class FacebookIdRequest {
    public final String facebookId;

    public FacebookIdRequest(String facebookId) {
        this.facebookId = facebookId;
    }

    @Override
    public String toString() {
        return new StringBuilder("FacebookToken{facebook_token='")
                .append(facebookId).append('\'').append('}').toString();
    }
}
