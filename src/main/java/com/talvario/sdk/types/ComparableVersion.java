package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An app version name that can be ordered, e.g. "3.10.2" after "3.9". The parts between '.' and
 * '-' are compared one by one: numbers by value, other parts case-insensitively as text, and a
 * number after text ("1.0" after "1.0-beta"). Missing parts count as 0, so "1.0" equals "1".
 * toString gives the version as it was written.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {
    public final String version;
    private final List<String> items;

    public ComparableVersion(String version) {
        this.version = version;
        this.items = parse(version);
    }

    private static List<String> parse(String version) {
        List<String> items = new ArrayList<>();
        if (version != null) {
            for (String item : version.trim().split("[.\\-]")) {
                items.add(isNumber(item) ? stripLeadingZeros(item) : item.toLowerCase(Locale.US));
            }
        }
        // trailing zeros do not change the version
        while (!items.isEmpty() && "0".equals(items.get(items.size() - 1))) {
            items.remove(items.size() - 1);
        }
        return items;
    }

    private static boolean isNumber(String item) {
        if (item.isEmpty()) {
            return false;
        }
        for (int i = 0; i < item.length(); i++) {
            if (!Character.isDigit(item.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String stripLeadingZeros(String number) {
        int i = 0;
        while (i < number.length() - 1 && number.charAt(i) == '0') {
            i++;
        }
        return number.substring(i);
    }

    private static int compareItems(String a, String b) {
        boolean aNumber = isNumber(a);
        boolean bNumber = isNumber(b);
        if (aNumber && bNumber) {
            // both without leading zeros, so the longer one is the larger number
            if (a.length() != b.length()) {
                return a.length() < b.length() ? -1 : 1;
            }
            return a.compareTo(b);
        }
        if (aNumber) {
            return 1;
        }
        if (bNumber) {
            return -1;
        }
        return a.compareTo(b);
    }

    @Override
    public int compareTo(ComparableVersion other) {
        int size = Math.max(items.size(), other.items.size());
        for (int i = 0; i < size; i++) {
            String a = i < items.size() ? items.get(i) : "0";
            String b = i < other.items.size() ? other.items.get(i) : "0";
            int result = compareItems(a, b);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComparableVersion && compareTo((ComparableVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
