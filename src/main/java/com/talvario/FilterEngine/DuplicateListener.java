package com.talvario.FilterEngine;

/**
 * Callback the native engine calls when it finds that a second engine thread is running. The name
 * and signature are looked up by the native code, so they must not change. Returning true tells
 * the engine to abort the duplicate.
 */
public interface DuplicateListener {
    boolean abortDuplicateEngine();
}
