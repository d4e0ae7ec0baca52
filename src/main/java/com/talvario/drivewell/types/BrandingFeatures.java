/*
 * Lists branding features, each holding a lowercase name; for example,
 * STAR_BALANCE.getFeatureName() gives star_balance.
 */
package com.talvario.drivewell.types;

public enum BrandingFeatures {
    BRANDING("branding"),
    AVATAR_RENDERING("avatar_rendering"),
    STAR_BALANCE("star_balance");

    public final String featureName;

    BrandingFeatures(String featureName) {
        this.featureName = featureName;
    }

    public String getFeatureName() {
        return featureName;
    }
}
