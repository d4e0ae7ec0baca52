/*
 * Pairs one user's id and links with that user's `StreakSet`, as read from JSON through the type
 * token; `toString()` nests the streak set's and link's own formats.
 */
package com.talvario.drivewell.types.groups;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UserStreaks {
    public static Type SERIALIZABLE_TYPE = new TypeToken<UserStreaks>() {
    }.getType();

    public Integer user_id;  //If Integer, can be null
    @SerializedName("_links")
    public Link links;
    public StreakSet streaks;

    @Override
    public String toString() {
        return String.format("{user_id = %s, streaks = %s, links = %s}", user_id, streaks, links);
    }

    public static class Link {

        @SerializedName("self")
        public String self;
        @SerializedName("user")
        public String user;

        @Override
        public String toString() {
            return String.format("{ self = '%s', user = '%s'}", self, user);
        }
    }

}
