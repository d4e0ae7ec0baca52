/*
 * Base for upload callbacks, giving each instance an id from a shared counter that cycles through
 * 0 to 255.
 */
package com.talvario.sdk;

public abstract class EventUploadCallback {
    public static int lastId = -1;
    public final int id;

    public EventUploadCallback() {
        this.id = allocateId();
    }

    public static int allocateId() {
        // wrap every 256 values
        int ret =  ++lastId;
        // With lastId starting at -1, ids run 0, 1, ... 255, and the next call, which yields 256,
        // resets to 0.
        if (ret > 255) {
            lastId = 0;
            ret = lastId;
        }
        return ret;
    }

    public abstract void finished(boolean success);

    @Override
    public String toString() {
        return "EventUploadCallback{" +
                "id=" + id +
                '}';
    }
}
