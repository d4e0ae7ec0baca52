package com.talvario.sdk.types;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of get_leaderboard: one category per ranking (e.g. overall, by region), each with its
 * top users and the user's own rank. The boxed fields are null when the server leaves them out.
 */
public class Leaderboard extends AppServerResponse {
    public List<Category> categories;

    /**
     * One ranking. Serializable, because a category is handed to the detail screen in its
     * arguments.
     */
    public static class Category implements Serializable {
        public String title;
        /**
         * Number of ranked users.
         */
        public Integer count;
        /**
         * Whether the number of ranked users may be shown.
         */
        public Boolean displayCount;
        public List<TopUser> topUsers;
        public UserRank userRank;

        @Override
        public String toString() {
            return "Category{title='" + title + "', count=" + count + ", displayCount=" + displayCount
                    + ", topUsers=" + topUsers + ", userRank=" + userRank + '}';
        }
    }

    /**
     * A user at the top of a ranking.
     */
    public static class TopUser implements Serializable {
        public Integer rank;
        public String name;
        public Double score;
        /**
         * Kilometres driven.
         */
        public Float distance;
        public String description;
        public String photoUrl;
        public List<Badge> badges;
        /**
         * Set (true) only for the signed-in user's own entry.
         */
        public Boolean isYou;

        @Override
        public String toString() {
            return "TopUser{rank=" + rank + ", name='" + name + "', score=" + score + ", distance=" + distance
                    + ", isYou=" + isYou + '}';
        }
    }

    /**
     * The signed-in user's place in a ranking; rank 0 or null means not ranked.
     */
    public static class UserRank implements Serializable {
        public Integer rank;
        public String name;
        public Double score;
        /**
         * Kilometres driven.
         */
        public Float distance;
        public String description;

        @Override
        public String toString() {
            return "UserRank{rank=" + rank + ", name='" + name + "', score=" + score + ", distance=" + distance
                    + ", description='" + description + "'}";
        }
    }

    @Override
    public String toString() {
        return "Leaderboard{categories=" + categories + "} " + super.toString();
    }
}
