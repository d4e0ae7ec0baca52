package com.talvario.sdk.types;

/**
 * A request to the app server that failed with an HTTP status. {@link AppServerResponseException}
 * adds the error the server sent in the body.
 */
public class NetworkException extends Exception {
    /**
     * Not part of the error body; set from the response status after parsing.
     */
    public transient int httpCode;

    public NetworkException(int httpCode) {
        super("httpCode=" + httpCode);
        this.httpCode = httpCode;
    }
}
