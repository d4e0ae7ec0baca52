/*
 * Defines the two vehicle kinds, converts between them and integer codes, and parcels a value by
 * its ordinal.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum VehicleType implements Parcelable {
    CAR,
    MOTORCYCLE;

    /**
     * Only code 1 gives MOTORCYCLE; 0 and any other value, such as -1 or 7, fall back to CAR.
     */
    public static VehicleType getVehicleType(int vehicleTypeCode) {
        switch (vehicleTypeCode) {
            case 1:
                return VehicleType.MOTORCYCLE;
            case 0:
            default:
                return VehicleType.CAR;

        }
    }

    public static int getVehicleTypeCode(VehicleType vehicleType) {
        // A null type maps to 0, the same code as CAR.
        if (vehicleType == null) return 0;
        switch (vehicleType) {
            case MOTORCYCLE:
                return 1;
            case CAR:
            default:
                return 0;

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel form is the ordinal, so reordering or inserting constants changes how parcels
        // are read back. It currently matches getVehicleTypeCode, because CAR is 0 and MOTORCYCLE
        // is 1.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<VehicleType> CREATOR = new Parcelable.Creator<VehicleType>() {
        public VehicleType createFromParcel(Parcel in) {
            return VehicleType.values()[in.readInt()];
        }

        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };
}
