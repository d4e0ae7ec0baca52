package com.talvario.sdk.types;

/**
 * The constants are lower case because the server sends "male" and "female".
 */
public enum Gender {
    male,
    female
}
