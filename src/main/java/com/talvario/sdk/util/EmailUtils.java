package com.talvario.sdk.util;

import android.util.Patterns;

/**
 * Email address checks shared by the sign-in, profile and contact screens.
 */
public final class EmailUtils {

    private EmailUtils() {
    }

    /**
     * True for a non-empty text that is one complete address, e.g. "name@example.com". Null, empty
     * or partial text such as "name@" is invalid; callers trim the text themselves.
     */
    public static boolean isValidEmail(CharSequence email) {
        if (email == null || email.length() == 0) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
