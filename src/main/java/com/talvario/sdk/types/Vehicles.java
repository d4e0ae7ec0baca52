/*
 * Carries a server response's list of Vehicle records and parcels it as a whole. writeToParcel
 * flattens the list with writeList, and the parcel constructor rebuilds it into a fresh ArrayList
 * using Vehicle's class loader, so each element is recreated through Vehicle.CREATOR.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Vehicles extends AppServerResponse implements Parcelable {
    public final List<Vehicle> vehicles;

    /**
     * Constructor for {@link Vehicles}.
     */
    public Vehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    /**
     * Leaves vehicles null, so toString prints null and writeToParcel passes null to writeList.
     */
    public Vehicles() {
        vehicles = null;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("VehicleList [vehicles=")
                .append(vehicles)
                .append("]")
                .toString();
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(vehicles);
    }

    /**
     * Parcelable constructor for {@link Vehicles}. See also {@link Parcelable}.
     */
    public Vehicles(Parcel parcel) {
        // The list is created here and filled in place, so after unparcelling vehicles is never
        // null, though it may be empty.
        vehicles = new ArrayList<Vehicle>();
        // The class loader lets Parcel find the Vehicle class and its CREATOR for each element.
        parcel.readList(vehicles, Vehicle.class.getClassLoader());
    }

    /**
     * Creator for {@link Vehicles}. See {@link Parcelable.Creator}.
     */
    public static Parcelable.Creator<Vehicles> CREATOR =
            new Parcelable.Creator<Vehicles>() {
                public Vehicles createFromParcel(Parcel parcel) {
                    return new Vehicles(parcel);
                }

                public Vehicles[] newArray(int size) {
                    return new Vehicles[size];
                }
            };

}
