/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics v4, not available to this
 * build). Only set(String, String) and send(Map) are provided. Values set on the tracker go with
 * every later hit; a hit's own values win over them. Hits go to the owning GoogleAnalytics stand-in,
 * never to the network.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mParams = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mParams.put("&tid", trackingId);
    }

    /** A null value removes the key. */
    public void set(String key, String value) {
        synchronized (mParams) {
            if (value == null) {
                mParams.remove(key);
            } else {
                mParams.put(key, value);
            }
        }
    }

    public void send(Map<String, String> params) {
        final Map<String, String> hit = new LinkedHashMap<>();
        synchronized (mParams) {
            hit.putAll(mParams);
        }
        if (params != null) {
            hit.putAll(params);
        }
        mAnalytics.keep(hit);
    }
}
