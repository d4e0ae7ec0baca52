/*
 * Holds one friend entry: id, name, email, score, rank, gender, photo link, ehash and badge list.
 * All of these are set once in the constructor, and toString prints every field.
 */
package com.talvario.sdk.types;

import java.util.List;

public class AppFriend {
    public final int friendId;
    public final String name;
    /**
     * AppFriends collects these emails to match contacts, so a friend with a null email can never
     * be matched.
     */
    public final String email;
    public final float score;
    public final int rank;
    public final Gender gender;
    public final String photoUrl;
    public final String ehash;
    /**
     * The list is stored by reference, so later changes made by its owner show through this field.
     */
    public final List<Badge> badges;

    public AppFriend(int friendId, String name, String email, float score, int rank,
                     Gender gender, String photoUrl, String ehash, List<Badge> badges) {
        this.friendId = friendId;
        this.name = name;
        this.email = email;
        this.score = score;
        this.rank = rank;
        this.gender = gender;
        this.photoUrl = photoUrl;
        this.ehash = ehash;
        this.badges = badges;
    }

    @Override
    public String toString() {
        return "AppFriend{" +
                "friendId=" + friendId +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", score=" + score +
                ", rank=" + rank +
                ", gender=" + gender +
                ", photoUrl='" + photoUrl + '\'' +
                ", ehash='" + ehash + '\'' +
                ", badges=" + badges +
                '}';
    }
}
