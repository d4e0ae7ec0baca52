package com.talvario.sdk.types;

/**
 * A screen or event that is logged to analytics under its category.
 */
public interface AppAnalyticsScreen {
    String getCategory();
}
