package com.talvario.FilterEngine;

/**
 * Callback the native engine calls from its thread. The names and signatures are looked up by the
 * native code, so they must not change. The return value is a status for the engine; 0 means
 * handled.
 */
public interface EngineEventListener {
    int onEngineEvent(int type, int value);

    int onPhoneImpactEvent(String data);

    int onTagImpactEvent(String data);
}
