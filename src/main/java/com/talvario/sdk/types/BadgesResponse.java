/*
 * Server response carrying a list of badges, whose equality is defined by the list contents.
 * equals treats two null lists as equal and one null list as unequal. Otherwise it compares the
 * lengths, then each pair of badges in order using Badge.equals.
 */
package com.talvario.sdk.types;

import java.util.Iterator;
import java.util.List;

public class BadgesResponse extends AppServerResponse {
    public static String TAG = "BadgesResponse";
    public List<Badge> badges;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BadgesResponse that = (BadgesResponse) o;

        if (that.badges == null & this.badges == null) {
            return  true; // both are null
        }
        if ((that.badges == null) || (this.badges == null)) {
            return false;
        }
        // Equal sizes are required before the loop, so thatIT.next() never runs past the end of
        // the other list.
        if ((that.badges != null) && (this.badges != null) && (that.badges.size() != this.badges.size()))  {
            return false;  // different length lists
        }

        // compare equality of each item in list
        Iterator<Badge> thisIT = this.badges.iterator();
        Iterator<Badge> thatIT  = that.badges.iterator();
        while (thisIT.hasNext()) {
            Badge thisBadge = thisIT.next();
            Badge thatBadge = thatIT.next();
            if (!thisBadge.equals(thatBadge)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "BadgesResponse{" +
                "badges=" + badges +
                "} " + super.toString();
    }
}
