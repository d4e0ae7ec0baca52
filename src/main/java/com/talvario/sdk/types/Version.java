/*
 * Holds a four-part version (major, minor, beta, appId) as public short fields and carries it
 * across Android process boundaries through Parcelable. writeToParcel and the private Parcel
 * constructor, which is reached only through CREATOR, must handle the same four fields in the same
 * order. equals, hashCode and toString all cover those same four fields.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Version implements Parcelable {
    public short major; //Major version number.
    public short minor; //Minor version number.
    public short beta;  //Beta version number.
    public short appId; //App id.

    /**
     * Copy constructor: other must be non-null, and all four primitive fields are copied by value.
     */
    public Version(Version other) {
        major = other.major;
        minor = other.minor;
        beta = other.beta;
        appId = other.appId;
    }

    public Version(short major, short minor, short beta, short appId) {
        this.major = major;
        this.minor = minor;
        this.beta = beta;
        this.appId = appId;
    }

    /**
     * writeToParcel widened each short to an int, so narrowing back loses nothing: -3 is written
     * as the int -3 and read back as the short -3.
     */
    private Version(final Parcel p) {
        major = (short) p.readInt();
        minor = (short) p.readInt();
        beta = (short) p.readInt();
        appId = (short) p.readInt();
    }

    public static final Parcelable.Creator<Version> CREATOR =
            new Parcelable.Creator<Version>() {

                @Override
                public Version createFromParcel(final Parcel p) {
                    return new Version(p);
                }

                @Override
                public Version[] newArray(final int size) {
                    return new Version[size];
                }
            };

    public static Parcelable.Creator<Version> getCreator() {
        return CREATOR;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // Compares exact classes, so an instance of a subclass never equals a plain Version, even
        // when all four fields are identical.
        if (other == null || Version.class != other.getClass())
            return false;

        Version version = (Version) other;

        if (major != version.major)
            return false;
        if (minor != version.minor)
            return false;
        if (beta != version.beta)
            return false;
        if (appId != version.appId)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, beta, appId);
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder("Version [");
        b.append("major=").append(major);
        b.append(", minor=").append(minor);
        b.append(", beta=").append(beta);
        b.append(", appid=").append(appId);
        b.append("]");
        return b.toString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, final int flags) {
        // The order here must match the private Parcel constructor: major, minor, beta, appId.
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(beta);
        dest.writeInt(appId);
    }
}
