/*
 * Holds one country for phone input: its two-letter region code, display name and numeric calling
 * code. It is Parcelable so it can travel as an Intent extra: writeToParcel and the private Parcel
 * constructor must handle the same three fields in the same order, and CREATOR rebuilds instances
 * from that stream. Equality and hashing cover all three fields.
 */
package com.talvario.drivewell.widgets.input_phone_number;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Country implements Parcelable {
    public String iso2;
    public String name;
    public int countryCode;

    public Country(String iso2, String name, int countryCode) {
        this.iso2 = iso2;
        this.name = name;
        this.countryCode = countryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || Country.class != obj.getClass()) return false;
        Country country = (Country) obj;
        // Two countries match only if region code, name and calling code all match, so the same
        // region with a different display name is a different value.
        return countryCode == country.countryCode && Objects.equals(iso2, country.iso2) && Objects.equals(name, country.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(iso2, name, countryCode);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.iso2);
        dest.writeString(this.name);
        dest.writeInt(this.countryCode);
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them (two strings, then the int);
     * changing one side without the other corrupts the values read back.
     */
    private Country(Parcel in) {
        this.iso2 = in.readString();
        this.name = in.readString();
        this.countryCode = in.readInt();
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
