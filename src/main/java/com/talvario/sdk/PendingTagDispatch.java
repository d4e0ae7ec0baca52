/*
 * Pairs a tag handler with a tag id and its byte patterns, and keeps the latest scan record until
 * dispatch passes it to the handler.
 */
package com.talvario.sdk;

import java.util.List;

/**
 * PendingTagDispatch holds an outstanding device and the handler for it.
 */
public class PendingTagDispatch {

    public final TagHandler handler;
    public final String tagId;
    public final List<byte[]> patterns;
    public BtScanRecord lastTag;

    public PendingTagDispatch(String tagId, TagHandler handler, List<byte[]> patterns) {
        this.tagId = tagId;
        this.handler = handler;
        this.patterns = patterns;
    }

    public void setTag(BtScanRecord tag) {
        lastTag = tag;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("[").append(tagId).append(",").append(handler).append("]").toString();
    }

    /**
     * Delivers only the record stored by the most recent setTag and then clears it, so a second
     * call without a new setTag does nothing.
     */
    public void dispatch() {
        if (lastTag != null) {
            handler.handleTag(lastTag);
            lastTag = null;
        }
    }
}
