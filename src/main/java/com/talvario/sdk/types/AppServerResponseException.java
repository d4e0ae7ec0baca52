/*
 * Carries a failed server reply: the HTTP status, passed to NetworkException, plus the parsed
 * error code, message, details and conflict info. toString reads httpCode from the parent class
 * and prints all five values.
 */
package com.talvario.sdk.types;

public class AppServerResponseException extends NetworkException {
	public final String errorMessage;
	public final String errorDetails;
	public final AppServerErrorInfo errorInfo;
	public final AppServerErrorCode errorCode;

	public AppServerResponseException(int httpCode, AppServerErrorCode errorCode, AppServerErrorInfo errorInfo, String errorMessage, String errorDetails) {
		super(httpCode);
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
		this.errorMessage = errorMessage;
		this.errorDetails = errorDetails;
	}

	@Override
	public String toString() {
		return "AppServerResponseException{" +
				"errorCode=" + errorCode +
				", errorMessage='" + errorMessage + '\'' +
				", errorDetails='" + errorDetails + '\'' +
				", errorInfo='" + errorInfo + '\'' +
				", httpCode=" + httpCode +
				'}';
	}
}
