/*
 * Contract for one configuration source: a blocking fetch that returns null on failure, an Rx
 * callback fetch, a cached copy used for fallback lookups, and save.
 */
package com.talvario.drivewell.app.configuration;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public interface ConfigProvider {
    // returns null if unable to fetch
    ClientConfiguration fetchConfiguration();

    Disposable fetchConfiguration(Consumer<ClientConfiguration>
            onSuccess, Consumer<Throwable> onError);

    boolean fetchIsSafeForMainthread();

    ClientConfiguration getCachedConfiguration();

    boolean saveConfiguration(ClientConfiguration config);
}
