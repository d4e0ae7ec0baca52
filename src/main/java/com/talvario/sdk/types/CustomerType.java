package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of customer of the profile (customer_type). AccountManager keeps it in preferences as
 * the code of {@link #getCode}. Parceled by ordinal.
 */
public enum CustomerType implements Parcelable {
    VITALITYDRIVE;

    public static int getCode(CustomerType type) {
        return 0;
    }

    /**
     * Every code gives VITALITYDRIVE, the only type.
     */
    public static CustomerType getCustomerType(int code) {
        return VITALITYDRIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<CustomerType> CREATOR = new Creator<CustomerType>() {
        @Override
        public CustomerType createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public CustomerType[] newArray(int size) {
            return new CustomerType[size];
        }
    };
}
