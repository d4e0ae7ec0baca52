package com.talvario.drivewell.types;

/**
 * Feedback Source can be defined to identify the action that asked the user to send
 * feedback.
 */
public enum FeedbackSource {
    /**
     * Constants have no explicit values, so name() and ordinal() change if one is renamed or
     * reordered.
     */
    HELP,
    RATING,
    TAG_INSTALL,
    TRIAL_EXPIRED,
    FEEDBACK_POPUP
}
