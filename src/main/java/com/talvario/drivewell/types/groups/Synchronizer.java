package com.talvario.drivewell.types.groups;

import io.reactivex.Observer;

/**
 * The container is typed as Object, so implementations decide which kinds they accept.
 */
public interface Synchronizer {
    //asynchronous variant, reports the result to the observer
    void synchronize(Object container, Observer<Boolean> observer);

    //synchronous variant
    boolean synchronize(Object container);
}
