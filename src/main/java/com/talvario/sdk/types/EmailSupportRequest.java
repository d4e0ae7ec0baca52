/*
 * Support message payload with an optional reply address.
 */
package com.talvario.sdk.types;

public class EmailSupportRequest {
    public final String message;
    /**
     * Stays null when the one-argument constructor is used; toString then shows email='null'.
     */
    public String email = null;

    public EmailSupportRequest(String message) {
        this.message = message;
    }

    public EmailSupportRequest(String message, String email) {
        this.message = message;
        this.email = email;
    }

    @Override
    public String toString() {
        return new StringBuilder("EmailSupportRequest{message='").append(message).append('\'').append(", email='").append(email).append('\'').append('}').toString();
    }
}
