package com.talvario.sdk.types;

/**
 * Answer of email_support; only success or the error matters.
 */
public class EmailSupportResponse extends AppServerResponse {
}
