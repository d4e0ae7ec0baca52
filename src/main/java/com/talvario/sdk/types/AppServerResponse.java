package com.talvario.sdk.types;

/**
 * This class holds things it is useful for a upper layer to know regarding the server response
 * like the actual http error code and error string, and setting some default things we want
 * rather than possibly having them ignored by caller.
 *
 */
public class AppServerResponse {
	/**
	 * Transient fields are left out of default serialization, so a deserialized response starts
	 * with httpCode 0.
	 */
	public transient int httpCode = 0;   // default for cached entry
	public transient String rawBody;
	@Deprecated
	public transient AppServerResponseException errorResult;  // only if we have returned an error

	// internal error handling, do not use in client app
	@Deprecated
	public transient boolean isSuccess = false;

	/**
	 * Counts 0 and 301 through 399 as cached, but not 300 itself.
	 */
	@Deprecated
	public boolean isCached() {
		// helper for hacky internal code
		return httpCode == 0 || (httpCode > 300 && httpCode < 400);
	}

	@Override
	public String toString() {
		return "AppServerResponse [httpCode=" + httpCode + ", isSuccess=" + isSuccess + ", rawBody=" + rawBody + ", errorResult="
						+ errorResult + "]";
	}
}
