/*
 * Two authentication state changes: becoming authenticated or being deregistered.
 */
package com.talvario.sdk.types;

public enum AuthStateChange {
	AUTHENTICATED,
	DEREGISTERED,
}
