package com.talvario.sdk;

import android.content.Intent;

/**
 * Interface for handling intents that signal a trip start.
 *
 */
public interface TripStartHandler {

    /**
     * Called with an intent signalling a trip start. ServiceManager also accepts null.
     */
    void handleIntent(Intent intent);
}
