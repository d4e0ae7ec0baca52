/*
 * Abstract success or error callback; each instance gets an id from a shared static counter.
 */
package com.talvario.sdk.types;

public abstract class ExternalTripCallback {
    public static int _idCounter = -1; //Increment to 0
    public final int id;
    public ExternalTripCallback() {
    	id = getCounter();
    }

    /**
     * Ids run 0, 1, ... 255 and then wrap to 0, so after 256 instances ids repeat.
     */
    public  static int getCounter() {
        _idCounter++;
        if (_idCounter > 255) {
            _idCounter = 0;
        }
        return _idCounter;
    }

    public abstract void onSuccess();

    public abstract void onError(String errorMessage);
}
