package com.talvario.sdk.types;

/**
 * Keys are the integers mapped from server responses. They must stay unique, since fromKey returns
 * the first match.
 */
public enum AppServerErrorCode {
	/**
	 * account or phone is already registered
	 */
	ALREADY_REGISTERED(1),

	TOO_MANY_REQUESTS(2),

	/**
	 * account does not exist
	 */
	ACCOUNT_NOT_FOUND(3),

	AUTH_CODE_EXPIRED(4),

	/**
	 * user enters wrong authentication code
	 */
	WRONG_AUTH_CODE(5),

	FACEBOOK_REQUEST_400(6),

	UNIQUENESS_FAILURE(7),

	BAD_REQUEST(8),

	UNIMPLEMENTED(9),

	NOT_AUTHORIZED(10),

	NOT_SUPPORTED(11),

	INTERNAL_ERROR(12),

	EMAIL_BOUNCE(13),

	EMAIL_COMPLAINT(14),

	REQUEST_QUOTE_400(15),

	TORNADO_ERROR(16),

	FACEBOOK_REQUEST_500(17),

	REQUEST_QUOTE_500(18),

	INVALID_REG_TOKEN(19),

	GET_PROFILE_500(20),

	UPDATE_PROFILE_NOT_AUTHORIZED(21),

	REMOTE_SERVER_ERROR(22),

	IMPACT_NOT_FOUND(23),

	/**
	 * you have already activated a tag on your device
	 */
	ALREADY_ACTIVATED(24),

	/**
	 * you used the wrong enrollment code
	 */
	INVALID_ENROLLMENT(25),

	/**
	 * you can not activate a tag for a different app
	 */
	WRONG_APP(26),

	/**
	 * your trial has expired
	 */
	TRIAL_EXPIRED(27),

	/**
	 * you have a tag which belongs to another car on your device
	 */
	NOT_YOUR_TAG(28),

	/**
	 * tag not found
	 */
	UNKNOWN_TAG(29),

	/**
	 * policy is not unique
	 */
	POLICY_NOT_UNIQUE(30),

	/**
	 * Keys need not be consecutive, because fromKey scans every constant.
	 */
	INSUFFICIENT_BALANCE(70);

	public final int key;

	AppServerErrorCode(int key) {
		this.key = key;
	}

	public int getKey() {
		return key;
	}

	/**
	 * This is a linear scan over all constants. An unknown key yields null, so callers must handle
	 * a null code.
	 */
	public static AppServerErrorCode fromKey(int key) {
		for (AppServerErrorCode c : values()) {
			if (c.getKey() == key) {
				return c;
			}
		}
		return null;  // no match
	}

}
