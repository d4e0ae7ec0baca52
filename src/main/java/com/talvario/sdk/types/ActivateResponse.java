package com.talvario.sdk.types;

/**
 * Answer of activate: signs the user in like a login and carries the profile.
 */
public class ActivateResponse extends LoginRegisterResponse<Profile> {
}
