package com.talvario.drivewell.util;

/**
 * Functional interfaces for values produced or consumed off and on the main thread (DataCache,
 * DwRxFragment). Unlike java.util.function, both may throw.
 */
public final class RX {

    private RX() {
    }

    /**
     * Produces a value, e.g. by a blocking network request.
     */
    public interface Producer<T> {
        T get() throws Exception;
    }

    /**
     * Takes a value, e.g. a result or an error to show.
     */
    public interface Consumer<T> {
        void accept(T t) throws Exception;
    }
}
