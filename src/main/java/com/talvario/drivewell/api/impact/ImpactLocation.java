/*
 * Holds the position recorded with an impact, filled by Gson from short JSON keys. It is passed
 * through a Parcel as part of an Impact. writeToParcel and the Parcel constructor handle the
 * string timestamp followed by five floats in one fixed order.
 */
package com.talvario.drivewell.api.impact;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ImpactLocation implements Parcelable {
    @SerializedName("datetime")
    public String dateTime;
    @SerializedName("lat")
    public float latitude;
    @SerializedName("lon")
    public float longitude;
    @SerializedName("alt")
    public float altitude;
    @SerializedName("accy")
    public float accuracy;
    @SerializedName("hdg")
    public float heading;

    public ImpactLocation(String dateTime, float latitude, float longitude, float altitude, float accuracy, float heading) {
        this.dateTime = dateTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.heading = heading;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is dateTime, latitude, longitude, altitude, accuracy, heading. The
        // Parcel constructor must match this order.
        parcel.writeString(dateTime);
        parcel.writeFloat(latitude);
        parcel.writeFloat(longitude);
        parcel.writeFloat(altitude);
        parcel.writeFloat(accuracy);
        parcel.writeFloat(heading);
    }

    /**
     * Mirrors writeToParcel field for field. Swapping two float reads would silently exchange
     * their values, for example latitude with longitude.
     */
    public ImpactLocation(Parcel in) {
        this.dateTime = in.readString();
        this.latitude = in.readFloat();
        this.longitude = in.readFloat();
        this.altitude = in.readFloat();
        this.accuracy = in.readFloat();
        this.heading = in.readFloat();
    }

    /**
     * Android finds this CREATOR by reflection when Impact calls readParcelable.
     */
    public static final Creator<ImpactLocation> CREATOR = new Creator<ImpactLocation>() {
        @Override
        public ImpactLocation createFromParcel(Parcel in) {
            return new ImpactLocation(in);
        }

        @Override
        public ImpactLocation[] newArray(int size) {
            return new ImpactLocation[size];
        }
    };
}
