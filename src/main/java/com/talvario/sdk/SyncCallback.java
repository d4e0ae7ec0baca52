package com.talvario.sdk;

import com.talvario.sdk.util.MathUtil;

/**
 * Listener that will get notified when the syncher has finished.
 *
 */
public abstract class SyncCallback {

    public final int id;

    public SyncCallback() {
        // The id is in 0..255 and serves only to tell callbacks apart in logs. Ids can repeat.
        id = MathUtil.getRandom().nextInt(256);
    }

    public abstract void finished(boolean sync);

    @Override
    public String toString() {
        return Integer.toString(id);
    }
}
