/*
 * Wraps one phone call state change as a tuple, using the four states of the nested enum; the
 * state is fixed at construction and printed with the inherited ts.
 */
package com.talvario.sdk.tuple;

public class TelephoneTuple extends Tuple {
    public enum TelephoneEvent {
        CALL_STATE_RINGING,
        CALL_STATE_OFFHOOK,
        CALL_STATE_IDLE,
        CALL_STATE_UNAVAILABLE
    }

    public final TelephoneEvent callState;

    public TelephoneTuple(TelephoneEvent callState) {
        this.callState = callState;
    }

    @Override
    public String toString() {
        return "TelephoneTuple " +
                "[callState=" + callState +
                ", ts=" + ts +
                "]";
    }

}
