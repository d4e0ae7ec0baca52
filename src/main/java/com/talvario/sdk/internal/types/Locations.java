/*
 * Time-windowed buffer of SDK Locations, oldest first. It trims entries whose ts is older than
 * Clock.now() minus WINDOW. add appends and then trims, and every reader calls prune first, so
 * what callers see is trimmed at the moment they read.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class Locations {
    public static final String TAG = "Locations";

    public final long WINDOW;

    public final Deque<com.talvario.sdk.tuple.Location> mLoc = new ArrayDeque<com.talvario.sdk.tuple.Location>();

    public Locations(long keepTimeInMs) {
        WINDOW = keepTimeInMs;
    }

    public void add(com.talvario.sdk.tuple.Location l) {
        if (l == null) {
            // null entry
            return;
        }
        if (mLoc.size() > 0) {
            // Only the newest entry is compared, so a ts that matches an older entry is still
            // added.
            if (l.ts == mLoc.getLast().ts) {
                // same timestamp as the last entry
                return;
            }
        }
        mLoc.addLast(l);
        // Trimming on every add keeps the deque from growing past the window between reads.
        prune();
    }

    public void clear() {
        mLoc.clear();
    }

    /**
     * Oldest first
     */
    public Deque<com.talvario.sdk.tuple.Location> get() {
        prune();
        // Returns the live deque, not a copy, so any change the caller makes alters this buffer.
        return mLoc;
    }

    public com.talvario.sdk.tuple.Location getFirst() {
        prune();
        // ArrayDeque.getFirst and getLast throw NoSuchElementException when the deque is empty,
        // including when prune has just emptied it.
        return mLoc.getFirst();
    }

    public com.talvario.sdk.tuple.Location getLast() {
        prune();
        return mLoc.getLast();
    }

    public void prune() {
        // Example: with now at 10000 and WINDOW at 3000, the threshold is 7000, so ts 6999 is
        // dropped and 7000 is kept.
        long threshold = Clock.now() - WINDOW;
        Iterator<com.talvario.sdk.tuple.Location> it = mLoc.iterator();
        while (it.hasNext()) {
            com.talvario.sdk.tuple.Location l = it.next();
            // The scan checks leading entries only and stops at the first one kept, which relies
            // on entries having been appended in time order.
            if (l.ts < threshold) {
                // outside of window, remove
                it.remove();
            } else {
                // found first good one, safe to end cleaning here
                return;
            }
        }
    }

    public int size() {
        prune();
        return mLoc.size();
    }
}
