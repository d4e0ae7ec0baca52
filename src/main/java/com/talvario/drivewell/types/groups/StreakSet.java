/*
 * Groups a user's best and current streaks for five driving categories as read from JSON.
 * `getDataMap()` lazily keys them by `Streak.Handle`, and `toLegacyStreakList()` walks that map to
 * produce SDK `Streak` objects.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.sdk.types.Streak;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreakSet {
    public static Type SERIALIZABLE_TYPE = new TypeToken<StreakSet>() {
    }.getType();

    public StreakValue distraction;
    public StreakValue speeding;
    public StreakValue brake;
    public StreakValue accel;
    public StreakValue turn;
    /**
     * Transient, so Gson neither writes nor reads it; it is built on demand from the five fields.
     */
    public transient HashMap<Streak.Handle, StreakValue> mDataMap = null;

    public HashMap<Streak.Handle, StreakValue> getDataMap() {
        if (mDataMap == null) {
            mDataMap = new HashMap<Streak.Handle, StreakValue>();
            mDataMap.put(Streak.Handle.ACCELERATION, accel);
            mDataMap.put(Streak.Handle.BRAKING, brake);
            mDataMap.put(Streak.Handle.CORNERING, turn);
            mDataMap.put(Streak.Handle.DISTRACTION, distraction);
            mDataMap.put(Streak.Handle.SPEEDING, speeding);
        }
        return mDataMap;
    }

    /**
     * Reads `mDataMap` directly, which is safe only because the loop header has just built it.
     * Each category must be present, because a null `StreakValue` fails at `sv.best`. List order
     * follows HashMap iteration, not a fixed category order.
     */
    public List<Streak> toLegacyStreakList() {
        List<Streak> streakList = new ArrayList<>();
        for (Streak.Handle handle : getDataMap().keySet()) {
            StreakValue sv = mDataMap.get(handle);
            Streak s = new Streak();
            s.handle = handle;
            s.best = sv.best;
            s.current = sv.current;
            streakList.add(s);
        }
        return streakList;
    }

    @Override
    public String toString() {
        return String.format("{distraction = %s, speeding = %s, brake = %s, accel = %s, turn = %s}", distraction, speeding, brake, accel, turn);
    }

    public static class StreakValue {
        public Streak.BestStreak best;
        public Streak.CurrentStreak current;

        @Override
        public String toString() {
            return String.format("{current = %s, best = %s}", current, best);
        }
    }

}
