/*
 * Supplies the built-in analytics screens, each constant carrying a fixed category string that
 * getCategory returns. Every string uses only lowercase letters and underscores and is under 64
 * characters, so AppAnalyticsEvent accepts it.
 */
package com.talvario.sdk.types;

public enum AppAnalyticsScreenDefault implements AppAnalyticsScreen {
  OVERVIEW("cmt_overview"),
  TRIPLIST("cmt_triplist"),
  TRIP_DETAILS("cmt_tripdetails"),
  LEADERBOARDS("cmt_leaderboards"),
  STREAKS("cmt_streaks"),
  TRENDS("cmt_trends"),
  ACHIEVEMENTS("cmt_achievements"),
  FAMILY("cmt_family"),
  DISCOUNT("cmt_discount"),
  REWARDS("cmt_rewards"),
  REGISTRATION("cmt_registration"),
  LOCATION_PERMISSION("cmt_location_permission"),
  HELP("cmt_help"),
  SETTINGS("cmt_settings"),
  TIPS("cmt_tips"),
  TERMS("cmt_terms");

  public final String category;

  private AppAnalyticsScreenDefault(final String category) {
    this.category = category;
  }

  @Override
  public String getCategory() {
    return category;
  }

}
