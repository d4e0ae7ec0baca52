/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics v4, not available to
 * this build). Only the three builders the app uses, with set(String, String) and build(). Each
 * builder marks its hit type under "&t"; build() returns a copy of the collected parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mParams = new HashMap<>();

        HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        /** A null key is ignored. */
        @SuppressWarnings("unchecked")
        public final T set(String key, String value) {
            if (key != null) {
                mParams.put(key, value);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }
    }
}
