/*
 * Holds one server badge: handle, progress, text, claim date and an optional date whose presence
 * alone marks it achieved. The transient title, summary and achieved URL are left out of Java
 * serialization and are not copied by the copy constructor. compareTo, equals and hashCode let
 * badges be sorted and compared.
 */
package com.talvario.sdk.types;

import java.io.Serializable;
import java.util.Date;

/**
 * This is badge info straight from the server.
 *
 */
public class Badge implements Comparable, Serializable {
    public static String TAG = "Badge";

    public final String handle;
    public final int progress;
    public final Date date;  // can be null
    public final String text;

    public final String claimDate;
    // we represent acheived by setting date non-null

    public transient String achievedUrl;
    public transient String summary;
    public transient String title;

    public Badge(String handle, int progress, Date date, String text, String claimDate) {
        this.handle = handle;
        this.progress = progress;
        this.date = date;
        this.text = text;
        this.claimDate = claimDate;
    }

    /**
     * Copy constructor
     */
    public Badge(Badge b) {
        this.handle = b.handle;
        this.progress = b.progress;
        // Copies the Date, so changing one badge's date object cannot alter the other.
        this.date = b.date != null ? new Date(b.date.getTime()) : null;
        this.text = b.text;
        this.claimDate = b.claimDate;
    }

    public boolean isAchieved() {
        return date != null;
    }

    /**
     * Orders by date, with undated badges first
     */
    @Override
    public int compareTo(Object another) {
        // The cast requires a Badge argument; any other type throws ClassCastException.
        Badge b = (Badge) another;
        // Undated badges sort first, then dated ones in ascending date order: an undated badge,
        // then an earlier dated one, then a later one.
        if (date == null && b.date == null) {
            return 0;
        }
        if (date == null) {
            return -1;
        }
        if (b.date == null) {
            return 1;
        }
        return date.compareTo(b.date);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Badge.class != o.getClass()) return false;

        Badge badge = (Badge) o;

        if (progress != badge.progress) return false;
        if (handle != null ? !handle.equals(badge.handle) : badge.handle != null) return false;
        // Only whether date is set is compared, not its value, and claimDate is ignored; hashCode
        // mirrors this with a 1 or 0, so the two methods stay consistent.
        if (date != null ? badge.date == null : badge.date != null) return false;
        return text != null ? text.equals(badge.text) : badge.text == null;

    }

    @Override
    public int hashCode() {
        int result = handle != null ? handle.hashCode() : 0;
        result = 31 * result + progress;
        result = 31 * result + (date != null ? 1 : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Badge{" +
                "handle='" + handle + '\'' +
                ", progress=" + progress +
                ", date=" + date +
                ", text='" + text + '\'' +
                ", summary='" + summary + '\'' +
                ", achievedUrl='" + achievedUrl + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
