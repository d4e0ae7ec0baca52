/*
 * Defines the screen and event identifiers the app reports to analytics. Each constant carries the
 * string that AppAnalyticsScreen's getCategory returns, so callers pass a constant and whoever
 * consumes the interface reads its string. The string is fixed when the constant is built and can
 * also be read through the public final field.
 */
package com.talvario.drivewell.types;

import com.talvario.sdk.types.AppAnalyticsScreen;

public enum AppAnalyticsScreenDw implements AppAnalyticsScreen {
    INVITE_CONTACTS("cmt_invite_contacts"),
    ADD_FRIEND("cmt_add_friend"),
    VIEW_DAILY_SUMMARY("cmt_daily"),
    VIEW_WEEKLY_SUMMARY("cmt_weekly"),
    MOTION_PERMISSION("cmt_motion_permission"),
    MOTION_LOCKOUT("cmt_motion_lockout"),
    LOCATION_LOCKOUT("cmt_location_lockout"),
    BLUETOOTH_LOCKOUT("cmt_bluetooth_lockout"),
    COMBO_LOCKOUT("cmt_combo_lockout"),
    RESTRICTION_LOCKOUT("cmt_restriction_lockout"),
    CMT_FAQ("cmt_faq"),
    MORE_MENU("cmt_more"),
    DASHBOARD("cmt_dashboard"),
    PROFILE("cmt_profile"),
    LINK_TAG_SUCCESS("cmt_link_tag_success"),

    /**
     * The strings from here on do not start with cmt_. getCategory returns each string exactly as
     * written, so renaming a constant keeps its category, while editing a string changes the
     * category it yields.
     */
    COMPLETED_REGISTRATION("completed_registration"),
    INTERACTIVE_MODE("entered_interactive_mode"),
    NEXT_RISK_EVENT("next_risk_event_checked"),
    REQUESTED_MOTION_PERMISSION("requested_motion_permission"),
    ALLOWED_MOTION_PERMISSION("allowed_motion_permission"),
    REFUSED_MOTION_PERMISSION("refused_motion_permission"),
    REQUESTED_LOCATION_PERMISSION("requested_location_permission"),
    ALLOWED_LOCATION_PERMISSION("allowed_location_permission"),
    REFUSED_LOCATION_PERMISSION("refused_location_permission"),
    API30_LOCATION_POPUP_SHOWN("api30_location_popup_shown"),
    API30_LOCATION_YES("api30_location_yes"),
    API30_LOCATION_NO("api30_location_no"),

    VIEW_DISTRACTION_SUMMARY("cmt_distraction_summary"),
    VEHICLES_LIST("cmt_vehicles"),
    TAG_LINK("cmt_tag_linking"),
    /**
     * TAG_LINK_SUCCESS and LINK_TAG_SUCCESS are separate constants with different strings
     * (cmt_tag_success and cmt_link_tag_success), so they yield different categories.
     */
    TAG_LINK_SUCCESS("cmt_tag_success"),
    VEHICLE_DETAILS("cmt_vehicle_detail"),
    VIEW_INVITE_DRIVERS_MORE("invite_drivers_more"),
    VIEW_INVITE_DRIVERS_ONBOARDING("invite_drivers_onboarding"),
    VIEW_IMPACT_DETECTED("cmt_impact_detected"),
    VIEW_IMPACT_RESPONSE_YES("cmt_impact_response_yes"),
    VIEW_IMPACT_RESPONSE_NO("cmt_impact_response_no"),

    // in app rating
    RATING_POPUP_SHOWN("enjoying_popup_shown"),
    TAPPED_POSITIVE_RATING("enjoying_tapped_positive"),
    TAPPED_NEUTRAL_RATING("enjoying_tapped_neutral"),
    TAPPED_NEGATIVE_RATING("enjoying_tapped_negative"),
    DISMISS_RATING_POPUP("enjoying_tapped_dismiss"),

    // in app rating invite
    RATING_INVITE_POPUP_SHOWN("rating_popup_shown"),
    RATING_INVITE_RESPONSE_YES("rating_popup_yes"),
    RATING_INVITE_RESPONSE_NO("rating_popup_no"),

    // in app feedback popup
    FEEDBACK_POPUP_SHOWN("feedback_popup_shown"),
    FEEDBACK_RESPONSE_YES("feedback_popup_yes"),
    FEEDBACK_RESPONSE_NO("feedback_popup_no"),

    // tag disclosures
    TAG_DISCLOSURE("cmt_tag_disclosure");

    /**
     * Set once per constant in the constructor; being final, it cannot be reassigned.
     */
    public final String category;

    AppAnalyticsScreenDw(String category) {
        this.category = category;
    }

    /**
     * Satisfies AppAnalyticsScreen by returning the string passed to this constant's constructor.
     */
    @Override
    public String getCategory() {
        return category;
    }
}
