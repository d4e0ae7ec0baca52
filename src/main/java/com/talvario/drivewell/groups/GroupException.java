package com.talvario.drivewell.groups;

import com.google.gson.JsonParseException;

/**
 * A request to the group API that did not return the expected HTTP code. Keeps the HTTP code and
 * the response body; the body is read as a {@link GroupError} on demand.
 */
public class GroupException extends RuntimeException {

    /**
     * The error body of the group API, e.g. {"code": "INVITATION_EXPIRED"}.
     */
    public static class GroupError {
        public GroupErrorCode code;

        // An absent or unknown code reads as UNKNOWN.
        public GroupErrorCode getCode() {
            return code != null ? code : GroupErrorCode.UNKNOWN;
        }

        @Override
        public String toString() {
            return "{code = " + code + "}";
        }
    }

    private final int mResponseCode;
    private final String mResponseBody;
    private GroupError mError;
    private String mUserMessage;

    public GroupException(int httpCode, String responseBody) {
        super("Group request failed, HTTP " + httpCode + ": " + responseBody);
        mResponseCode = httpCode;
        mResponseBody = responseBody;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * The parsed error body. A body that is empty or not an error object gives an error with code
     * UNKNOWN.
     */
    public synchronized GroupError getError() {
        if (mError == null) {
            GroupError error = null;
            try {
                error = GroupManager.getGson().fromJson(mResponseBody, GroupError.class);
            } catch (JsonParseException | IllegalStateException e) {
                // not an error object
            }
            mError = error != null ? error : new GroupError();
        }
        return mError;
    }

    // the text to show the user for this error
    public void setUserMessage(String msg) {
        mUserMessage = msg;
    }

    @Override
    public String getMessage() {
        return mUserMessage != null ? mUserMessage : super.getMessage();
    }
}
