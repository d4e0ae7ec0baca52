package com.talvario.drivewell.types.groups;

import d.e.d.a.c_2;
import d.e.d.c.a_2;

import java.lang.reflect.Type;

/**
 * Streak values for one user, with links to the record itself and to the user.
 */
public class UserStreaks {
    public static Type SERIALIZABLE_TYPE = new a_2<UserStreaks>() {
    }.getType();

    public Integer user_id;  //If Integer, can be null
    @c_2("_links")
    public Link links;
    public StreakSet streaks;

    @Override
    public String toString() {
        // Null streaks or links print as "null".
        return String.format("{user_id = %s, streaks = %s, links = %s}", user_id, streaks, links);
    }

    public static class Link {

        @c_2("self")
        public String self;
        @c_2("user")
        public String user;

        @Override
        public String toString() {
            return String.format("{ self = '%s', user = '%s'}", self, user);
        }
    }

}
