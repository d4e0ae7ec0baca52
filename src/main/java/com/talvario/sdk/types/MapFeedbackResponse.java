package com.talvario.sdk.types;

/**
 * Answer of email_support when it carries map feedback.
 */
public class MapFeedbackResponse extends AppServerResponse {
}
