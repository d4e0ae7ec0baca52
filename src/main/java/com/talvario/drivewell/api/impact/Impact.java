/*
 * Holds one crash record that Gson fills from JSON and that can be passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, including the nested ImpactLocation. The nullable verified flag is packed into a
 * single byte. Equality and hashing use only id, so records with the same id count as one in sets
 * and maps.
 */
package com.talvario.drivewell.api.impact;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.joda.time.DateTime;

public class Impact implements Parcelable {

    @SerializedName("id")
    public long id;
    @SerializedName("user_id")
    public long userId;
    @SerializedName("intensity")
    public int intensity;
    @SerializedName("crash_datetime")
    public String dateTime;
    @SerializedName("crash_location")
    public ImpactLocation location;
    @SerializedName("cmt_verified")
    public Boolean verified;
    @SerializedName("cmt_verified_datetime")
    public String verifiedDateTime;
    @SerializedName("device_id")
    public String deviceId;
    
    public Impact(long id, long userId, int intensity, String dateTime, ImpactLocation location, Boolean verified, String verifiedDateTime, String deviceId) {
        this.id = id;
        this.userId = userId;
        this.intensity = intensity;
        this.dateTime = dateTime;
        this.location = location;
        this.verified = verified;
        this.verifiedDateTime = verifiedDateTime;
        this.deviceId = deviceId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving one read shifts every
     * later field.
     */
    public Impact(Parcel in) {
        this.id = in.readLong();
        this.userId = in.readLong();
        this.intensity = in.readInt();
        this.dateTime = in.readString();
        this.location = in.readParcelable(ImpactLocation.class.getClassLoader());
        // Decodes the byte as 0 to null, 1 to true, and any other value (2 is written) to false.
        byte verifiedByte = in.readByte();
        this.verified = verifiedByte == 0 ? null :
                verifiedByte == 1;
        this.verifiedDateTime = in.readString();
        this.deviceId = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class check, so a subclass instance is never equal to an Impact; two
        // records with the same id but different intensity are equal.
        if (o == null || Impact.class != o.getClass()) return false;
        Impact impact = (Impact) o;
        return id == impact.id;
    }

    public String getDateTime() {
        return dateTime;
    }
    
    /**
     * Returns null when dateTime is missing or Joda cannot parse it, because every exception from
     * parsing is swallowed.
     */
    @Nullable
    public DateTime getTimeStampAsDateTime(){
        DateTime dateTime = null;
        try {
            dateTime = DateTime.parse(getDateTime());
        }
        catch (Exception e){
        }
        return dateTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getId() {
        return id;
    }

    public int getIntensity() {
        return intensity;
    }

    public ImpactLocation getLocation() {
        return location;
    }

    public Boolean getVerified() {
        return verified;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeLong(userId);
        parcel.writeInt(intensity);
        parcel.writeString(dateTime);
        // The nested location is read back with ImpactLocation's class loader in the Parcel
        // constructor.
        parcel.writeParcelable(location, i);
        // Encodes null as 0, true as 1 and false as 2 so the reader can restore all three states.
        parcel.writeByte((byte) (verified == null ? 0 : verified ? 1 : 2));
        parcel.writeString(verifiedDateTime);
        parcel.writeString(deviceId);
    }

    public static final Creator<Impact> CREATOR = new Creator<Impact>() {
        @Override
        public Impact createFromParcel(Parcel in) {
            return new Impact(in);
        }

        @Override
        public Impact[] newArray(int size) {
            return new Impact[size];
        }
    };
}
