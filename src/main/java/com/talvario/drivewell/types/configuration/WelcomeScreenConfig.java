/*
 * Welcome screen section with a single nullable flag read from "has_login_button". toString prints
 * null when the flag is unset.
 */
package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

public class WelcomeScreenConfig extends ConfigurableContainer {

    @SerializedName("has_login_button")
    public Boolean hasLoginButton;


    @Override
    public String toString() {
        return String.format("{has_login_button:%1$s}", hasLoginButton);
    }
}
