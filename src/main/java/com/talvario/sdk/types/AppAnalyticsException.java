package com.talvario.sdk.types;

public class AppAnalyticsException extends Exception {

  public String mMessage = null;
  /**
   * Creates a new exception which contains the error type and the message.
   * @param errorCode code corresponding to the exception
   * @param message   the detail message. The detail message is saved for
   *                  later retrieval by the {@link #getAppAnalyticsExceptionMessage()} method.
   */
  public AppAnalyticsException(AppAnalyticsErrorType errorCode, String message) {
    // The superclass message is prefixed with the error type name, for example
    // "ALL_ANALYTICS_FIELDS_ARE_NULL: ...". errorCode must not be null.
    super(errorCode.toString() + ": " + message);
    mMessage = message;
  }

  /**
   * Error codes for exceptions thrown this SDK
   */
  public enum AppAnalyticsErrorType {
    MALFORMATTED_APP_ANALYTICS_STRING_PROPETY,
    APP_ANALYTICS_STRING_PROPERRTY_LENGTH,
    ALL_ANALYTICS_FIELDS_ARE_NULL,
    INTERNAL_SDK_ERROR
  }

  /**
   * Returns the message without the error type prefix.
   */
  public String getAppAnalyticsExceptionMessage() {
    return mMessage;
  }

}
