/*
 * A deprecated vehicle record that also carries tag details (battery level, firmware version
 * parts, a connect time and a connection count) and can be parcelled. The parcel constructor and
 * writeToParcel handle the same fifteen fields in the same order, so they must change together,
 * and CREATOR exposes the parcel constructor to Android. No other constructor is declared, so
 * building an instance always needs a Parcel.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.util.ParcelUtils;

import java.util.Date;

@Deprecated
public class VehicleV1 implements Parcelable {
    public String tagMacAddress;
    public String registration;
    public String make;
    public String model;
    public String nickname;
    public String vin;
    public VehicleType vehicleType;
    /**
     * Boxed types let iconId and vehicleId hold null, unlike the int and long fields in Vehicle.
     */
    public Integer iconId;

    public Long vehicleId;
    public int batteryLevel;
    public int currentFirmwareMajor;
    public int currentFirmwareMinor;
    public int currentFirmwareBeta;
    public Date phoneConnectTime;
    public int countConnections;

    public VehicleV1(Parcel dest) {
        tagMacAddress = dest.readString();
        registration = dest.readString();
        make = dest.readString();
        model = dest.readString();
        nickname = dest.readString();
        vin = dest.readString();
        vehicleType = dest.readParcelable(VehicleType.class.getClassLoader());
        // ParcelUtils.readInteger and readLong must pair with the writeInteger and writeLong calls
        // in writeToParcel, which take these boxed fields.
        iconId = ParcelUtils.readInteger(dest);

        // Read order differs from declaration order: phoneConnectTime comes before batteryLevel,
        // matching the write side.
        vehicleId = ParcelUtils.readLong(dest);
        phoneConnectTime = ParcelUtils.readDate(dest);
        batteryLevel = dest.readInt();
        currentFirmwareMajor = dest.readInt();
        currentFirmwareMinor = dest.readInt();
        currentFirmwareBeta = dest.readInt();
        countConnections = dest.readInt();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints only the descriptive fields and omits vehicleId, the connect time, battery,
        // firmware and connection count; the prefix is Vehicle, not VehicleV1.
        return new StringBuilder()
                .append("Vehicle{tagMacAddress='")
                .append(tagMacAddress)
                .append('\'')
                .append(", make='")
                .append(make)
                .append('\'')
                .append(", model='")
                .append(model)
                .append('\'')
                .append(", nickname='")
                .append(nickname)
                .append('\'')
                .append(", vin='")
                .append(vin)
                .append('\'')
                .append(", registration='")
                .append(registration)
                .append('\'')
                .append(", vehicleType=")
                .append(vehicleType)
                .append(", iconId=")
                .append(iconId)
                .append('}')
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the exact order the parcel constructor reads; any change on one side must be
        // mirrored on the other.
        dest.writeString(tagMacAddress);
        dest.writeString(registration);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(nickname);
        dest.writeString(vin);
        dest.writeParcelable(vehicleType, flags);
        ParcelUtils.writeInteger(dest, iconId);

        ParcelUtils.writeLong(dest, vehicleId);
        dest.writeLong(phoneConnectTime != null ? phoneConnectTime.getTime() : 0);
        dest.writeInt(batteryLevel);
        dest.writeInt(currentFirmwareMajor);
        dest.writeInt(currentFirmwareMinor);
        dest.writeInt(currentFirmwareBeta);
        dest.writeInt(countConnections);
    }

    public static Parcelable.Creator<VehicleV1> CREATOR =
            new Parcelable.Creator<VehicleV1>() {
                public VehicleV1 createFromParcel(Parcel in) {
                    return new VehicleV1(in);
                }

                public VehicleV1[] newArray(int size) {
                    return new VehicleV1[size];
                }
            };
}
