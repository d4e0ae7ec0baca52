package com.talvario.sdk.types;

/**
 * Whether the tag connection is authorised and encrypted: never, only when the tag requires it,
 * or always (a tag that cannot is refused).
 */
public enum TagEncryptionMode {
    NEVER,
    OPTIONAL,
    ALWAYS
}
