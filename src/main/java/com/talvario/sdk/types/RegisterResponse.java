package com.talvario.sdk.types;

/**
 * Answer of register: signs the new user in (user id, session id) and carries the profile.
 */
public class RegisterResponse<T extends CoreProfile> extends LoginRegisterResponse<T> {
}
