package com.talvario.sdk.types;

/**
 * Answer of login_step2 (the PIN sent by login_step1): signs the user in (user id, session id)
 * and carries the profile.
 */
public class AuthPinResponse<T extends CoreProfile> extends LoginRegisterResponse<T> {
}
