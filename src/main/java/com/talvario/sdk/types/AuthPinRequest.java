/*
 * Request holding a PIN auth code plus optional identity details. The with methods and
 * setSharingWithFbAutoFriends each set one field and return the same object, so calls can be
 * chained, for example new AuthPinRequest(code).withEmail(e).withMobile(m).
 */
package com.talvario.sdk.types;

public class AuthPinRequest {
	public String authCode;
	public String email;
	public String zaId;
	/**
	 * Boxed, so it stays null until setSharingWithFbAutoFriends is called, which keeps unset apart
	 * from false.
	 */
	public Boolean sharing_with_fb_auto_friends;
	public String mobile;
	public String accountId;
	public String facebook_token;

	public AuthPinRequest() {}

	public AuthPinRequest(String authCode) {
		this.authCode = authCode;
	}

	public AuthPinRequest setSharingWithFbAutoFriends(boolean value) {
		this.sharing_with_fb_auto_friends = value;
		return this;
	}

	@Override
	public String toString() {
		return "AuthPinRequest{" +
				"authCode='" + authCode + '\'' +
				", email='" + email + '\'' +
				", zaId='" + zaId + '\'' +
				", accountId='" + accountId + '\'' +
				", facebook_token='" + facebook_token + '\'' +
				", sharing_with_fb_auto_friends=" + sharing_with_fb_auto_friends +
				'}';
	}

	public AuthPinRequest withAccountId(String accountId) {
		this.accountId = accountId;
		return this;
	}

	public AuthPinRequest withEmail(String email) {
		this.email = email;
		return this;
	}

	public AuthPinRequest withFacebookToken(String token) {
		this.facebook_token = token;
		return this;
	}

	public AuthPinRequest withMobile(String mobile) {
		this.mobile = mobile;
		return this;
	}

	public AuthPinRequest withZaId(String zaId) {
		this.zaId = zaId;
		return this;
	}
}
