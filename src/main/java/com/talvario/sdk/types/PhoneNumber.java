package com.talvario.sdk.types;

/**
 * A contact's phone number with its type (ContactsContract.CommonDataKinds.Phone.TYPE).
 */
public class PhoneNumber {
    public final String number;
    public final int type;

    public PhoneNumber(String number, int type) {
        this.number = number;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhoneNumber)) {
            return false;
        }
        PhoneNumber that = (PhoneNumber) o;
        return type == that.type && (number != null ? number.equals(that.number) : that.number == null);
    }

    @Override
    public int hashCode() {
        return 31 * (number != null ? number.hashCode() : 0) + type;
    }

    @Override
    public String toString() {
        return number;
    }
}
