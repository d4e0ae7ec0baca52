/*
 * Base class for callbacks passed to TickUploader.sync; each instance takes an id from a shared
 * counter, which is used in logs and in toString.
 */
package com.talvario.sdk;

import app.helpers.Helpers;

public abstract class TickUploadCallback {
    /**
     * Starts at -1 so that the first id handed out is 0.
     */
    public static int _idCounter = -1;
    public final int id = getCounter();

    public abstract void finished(boolean needsReschedule);

    // ids wrap around to 0 after 255
    public static synchronized int getCounter() {
        _idCounter++;
        if (_idCounter > 255) {
            _idCounter = 0;
        }
        return _idCounter;
    }

    @Override
    public String toString() {
        return Helpers.appendIntChar(Helpers.newBuilder("TickUploadCallback{id="), this.id, '}');
    }
}
