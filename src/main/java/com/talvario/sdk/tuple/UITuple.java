/*
 * Records one screen or shutdown event from the nested enum as a tuple, printed together with the
 * inherited ts.
 */
package com.talvario.sdk.tuple;

public class UITuple extends Tuple {
    public enum UIEvent {
        SCREEN_ON_LOCKED,
        SCREEN_ON_UNLOCKED,
        SCREEN_OFF_LOCKED,
        SCREEN_OFF_UNLOCKED,
        SHUTDOWN
    }

    public final UIEvent event;

    public UITuple(UIEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "UITuple [event=" + event + ", ts=" + ts + "]";
    }

}
