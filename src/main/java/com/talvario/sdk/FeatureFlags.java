/*
 * Holds eight boolean feature flags, all true by default, in one lazily created shared instance.
 * The constructor ignores its context, and since the fields are public and mutable, callers can
 * change a flag directly while the getters only read the current value.
 */
package com.talvario.sdk;

import android.content.Context;

public class FeatureFlags {

    public static FeatureFlags instance;

    public boolean featureA = true;
    public boolean featureB = true;
    public boolean featureC = true;
    public boolean featureD = true;
    public boolean featureE = true;
    public boolean featureF = true;
    public boolean featureG = true;
    public boolean featureH = true;

    /**
     * Synchronized so concurrent first calls share one instance; contexts after the first are
     * ignored.
     */
    public static synchronized FeatureFlags getInstance(Context context) {
        if(instance == null) {
            instance = new FeatureFlags(context);
        }
        return instance;
    }

    public FeatureFlags(Context context) {}

    public boolean isFeatureG() {
        return featureG;
    }

    public boolean isFeatureE() {
        return featureE;
    }

    public boolean isFeatureC() {
        return featureC;
    }

    public boolean isFeatureA() {
        return featureA;
    }

    public boolean isFeatureB() {
        return featureB;
    }

    public boolean isFeatureD() {
        return featureD;
    }

    public boolean isFeatureF() {
        return featureF;
    }

    public boolean isFeatureH() {
        return featureH;
    }
}
