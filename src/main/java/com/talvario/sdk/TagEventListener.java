package com.talvario.sdk;

import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;

public interface TagEventListener {

    /**
     * The service has started.
     */
    void onStart();

    /**
     * A BTLE scan found a new tag.
     *
     * @param mac address, in the usual colon-separated string format
     */
    void onTagFound(String mac);

    /**
     * A tag which had previously been found is now lost.
     *
     * @param mac address, in the usual colon-separated string format
     */
    void onTagLost(String mac);

    /**
     * A connection to a tag has been successfully established.
     *
     * @param mac address, in the usual colon-separated string format
     */
    void onTagConnected(String mac);

    /**
     * The connection to a tag is being closed, whether on request, on error or on timeout.
     *
     * @param mac address, in the usual colon-separated string format
     */
    void onConnectionClosing(String mac);

    /**
     * Tag has sent some data.
     *
     * @param data the data sent by the tag
     */
    void onData(byte[] data);

    /**
     * A status update, pushed by the tag.
     *
     * @param mac address, in the usual colon-separated string format
     * @param status the status of the tag
     */
    void onStatus(String mac, TagStatus status);

    /**
     * A tag impact has been detected.
     *
     * @param data metadata associated with the impact
     */
    void onImpact(TagImpactData data);

    /**
     * A tag reset has been detected.
     */
    void onReset();

    /**
     * A tag panic has been detected.
     *
     * @param data metadata associated with the panic
     */
    void onPanic(TagPanicNotification data);
}
