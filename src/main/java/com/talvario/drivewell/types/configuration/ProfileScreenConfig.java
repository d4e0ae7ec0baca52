/*
 * Profile screen section with one nullable flag from "show_badges", which stays null when the key
 * is absent or null.
 */
package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

public class ProfileScreenConfig extends ConfigurableContainer {

    @SerializedName("show_badges")
    public Boolean showBadges;


    @Override
    public String toString() {
        return String.format("{show_badges:%1$s}", showBadges);
    }
}
