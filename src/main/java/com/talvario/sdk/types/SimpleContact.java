package com.talvario.sdk.types;

import java.util.List;

/**
 * A contact from the phone's address book that can be invited. Two contacts are equal when they
 * have the same first email address, the address an invitation goes to; a contact built from a
 * typed address alone thus finds the checked contact with that address.
 */
public class SimpleContact {
    public final String displayName;
    public final String lookupKey;
    public final List<String> emails;
    public final List<PhoneNumber> phones;
    public final String photoUri;

    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones) {
        this(displayName, lookupKey, emails, phones, null);
    }

    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones, String photoUri) {
        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        this.photoUri = photoUri;
    }

    /**
     * The first email address, or null when the contact has none.
     */
    private String firstEmail() {
        return emails != null && !emails.isEmpty() ? emails.get(0) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleContact)) return false;
        SimpleContact that = (SimpleContact) o;
        String email = firstEmail();
        String thatEmail = that.firstEmail();
        if (email == null || thatEmail == null) {
            // without an address only the same address-book entry is the same contact
            return email == thatEmail && lookupKey != null && lookupKey.equals(that.lookupKey);
        }
        return email.equals(thatEmail);
    }

    @Override
    public int hashCode() {
        String email = firstEmail();
        if (email != null) {
            return email.hashCode();
        }
        return lookupKey != null ? lookupKey.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "SimpleContact{displayName='" + displayName + "', emails=" + emails + ", phones=" + phones + '}';
    }
}
