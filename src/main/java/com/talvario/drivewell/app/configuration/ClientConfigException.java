/*
 * Unchecked wrapper for configuration failures. It classifies its cause as NETWORK
 * (UnknownHostException), TIMEOUT (TimeoutException) or OTHER, and it can carry a custom message
 * that replaces the default one.
 */
package com.talvario.drivewell.app.configuration;

import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

public class ClientConfigException extends RuntimeException {

    enum TYPE {
        TIMEOUT, NETWORK, OTHER
    };

    public TYPE mType =  TYPE.OTHER;
    public String mMessage = null;

    /**
     * The type comes only from the class of the direct cause; a cause that merely wraps one of
     * these exceptions stays OTHER.
     */
    public ClientConfigException(Exception e) {
        super(e);
        if (e instanceof UnknownHostException) {
            mType = TYPE.NETWORK;
        } else if (e instanceof TimeoutException) {
            mType = TYPE.TIMEOUT;
        }
    }

    public ClientConfigException(Exception e, String customMessage) {
        this(e);
        mMessage = customMessage;
    }

    @Override
    public String getMessage() {
        // Without a custom message, this falls back to the detail message built from the cause by
        // the Throwable(cause) constructor.
        if (mMessage != null) {
            return mMessage;
        }
        return super.getMessage();
    }

    public TYPE getType() {
        return mType;
    }
}
