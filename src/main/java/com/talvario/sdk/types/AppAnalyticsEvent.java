/*
 * Builds a validated custom analytics event. The category comes from a screen, and action and
 * label are checked against a pattern and a length limit before being stored. validateStringField
 * passes null through unchanged, so any of the three text fields may be absent, but the
 * constructor then rejects an event where all three are null. The numeric value, UI session id and
 * timestamp are stored as given.
 */
package com.talvario.sdk.types;

import java.util.regex.Pattern;

/**
 * Custom Analytics Event
 */
public class AppAnalyticsEvent {

  /**
   * Requires one or more characters, so an empty string fails here; for example "trip_view"
   * matches but "trip view" does not.
   */
  public static final String ALPHANUMERIC_PLUS_UNDERSCORES = "^[a-zA-Z0-9_]+$";
  public static final int MAX_LENGTH = 64;
  public static final String CATEGORY = "category";
  public static final String ACTION = "action";
  public static final String LABEL = "label";

  public final String category;
  public final String action;
  public final String label;
  public final Integer uiSessionId;
  public final Integer value;
  public final long ts;

  public AppAnalyticsEvent(AppAnalyticsScreen appAnalyticsScreen,
                           String action,
                           String label,
                           Integer value,
                           Integer uiSessionId,
                           long ts) throws AppAnalyticsException {
    if (appAnalyticsScreen == null) {
      this.category = null;
    } else {
      // A screen whose getCategory returns null leaves category null, the same as passing no
      // screen.
      this.category = validateStringField(appAnalyticsScreen.getCategory(), CATEGORY);
    }

    this.action = validateStringField(action, ACTION);
    this.label = validateStringField(label, LABEL);
    this.value = value;
    this.uiSessionId = uiSessionId;
    this.ts = ts;

    // At least one of category, action or label must be non null
    if (category == null && action == null && label == null) {
      throw new AppAnalyticsException(AppAnalyticsException.AppAnalyticsErrorType.ALL_ANALYTICS_FIELDS_ARE_NULL,
          "At least one of category, action, or label must be non null");
    }
  }

  private String validateStringField(final String rawValue, final String propertyName) throws AppAnalyticsException {
    if (rawValue == null) {
      return null;
    }
    // Field must be alphanumeric and can contain underscors, can not conatin spaces
    if (!Pattern.matches(ALPHANUMERIC_PLUS_UNDERSCORES, rawValue)) {
      throw new AppAnalyticsException(AppAnalyticsException.AppAnalyticsErrorType.MALFORMATTED_APP_ANALYTICS_STRING_PROPETY,
          String.format("%s %s is invalid; only alphanumeric characters and underscores are accepted", propertyName, rawValue));
    }

    // Each field must be at most 64 characters.
    if (rawValue.length() > MAX_LENGTH) {
      // The length check runs only on values that already matched the pattern; a 64-character
      // value passes and a 65-character value throws.
      throw new AppAnalyticsException(AppAnalyticsException.AppAnalyticsErrorType.APP_ANALYTICS_STRING_PROPERRTY_LENGTH,
          String.format("%s is invalid; length must be under 64 characters", propertyName));
    }

    return rawValue;
  }

}
