/*
 * Holds one vehicle record (identity, descriptive fields, the linked tag and its coverage dates)
 * and moves it between Android components as a Parcel. The parcel constructor and writeToParcel
 * handle the same twenty fields in the same order, so the two must always be changed together, and
 * CREATOR hands Android the parcel constructor. The identity, tag and date fields are final and
 * set once, while the descriptive fields stay public and mutable. equals and hashCode both cover
 * every field, so two records are equal only when all values match.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.util.ParcelUtils;

import java.util.Date;

public class Vehicle implements Parcelable {
	public final long shortVehicleId;

	public String vehicleId;
	public String registration;
	public String vin;
	public String make;
	public String model;
	public String nickname;
	public float powerRatio;
	public VehicleType vehicleType; 
	public boolean allowAllDrivers;
	public long primaryDriverShortUserId;
	public int iconId;
	public String policyNumber;
	public String groupId;

	public final String tagMacAddress;
	public final Date tagLinkDate;
	public final boolean tagIsActive;
	public final Date effectiveDate;
	public final Date expirationDate;
	public final Date startRecordingDate;

	/**
	 * Parcelable constructor for {@link Vehicle}. See also {@link Parcelable}.
	 */
	public Vehicle(Parcel parcel) {
		// A Parcel carries no field names, so these reads must follow writeToParcel's order
		// exactly; moving one read shifts every later value into the wrong field.
		shortVehicleId = parcel.readLong();
		vehicleId = parcel.readString();
		registration = parcel.readString();
		vin = parcel.readString();
		make = parcel.readString();
		model = parcel.readString();
		nickname = parcel.readString();
		powerRatio = parcel.readFloat();
		// The VehicleType class loader lets the parcel resolve the enum's CREATOR; a null
		// vehicleType written by writeParcelable comes back as null.
		vehicleType = parcel.readParcelable(VehicleType.class.getClassLoader());
		// Booleans and Dates go through ParcelUtils helpers, and each read must pair with the
		// matching ParcelUtils write call in writeToParcel.
		allowAllDrivers = ParcelUtils.readBoolean(parcel);
		primaryDriverShortUserId = parcel.readLong();
		iconId = parcel.readInt();
		policyNumber = parcel.readString();
		groupId = parcel.readString();
		tagMacAddress = parcel.readString();
		tagLinkDate = ParcelUtils.readDate(parcel);
		tagIsActive = ParcelUtils.readBoolean(parcel);
		effectiveDate = ParcelUtils.readDate(parcel);
		expirationDate = ParcelUtils.readDate(parcel);
		startRecordingDate = ParcelUtils.readDate(parcel);
	}

	/**
	 * Constructor for {@link Vehicle}.
	 */
	public Vehicle(
			final long shortVehicleId,
			final String vehicleId,
			final String registration,
			final String vin,
			final String make,
			final String model,
			final String nickname,
			final float powerRatio,
			final VehicleType vehicleType,
			final boolean allowAllDrivers,
			final long primaryDriverShortUserId,
			final int iconId,
			final String policyNumber,
			final String groupId,
			final String tagMacAddress,
			final Date tagLinkDate,
			final boolean tagIsActive,
			final Date effectiveDate,
			final Date expirationDate,
			final Date startRecordingDate) {
		// Values are stored as passed, with no checks, and the Date objects are kept by reference.
		// Null strings, dates and vehicleType are accepted, and equals, hashCode and toString each
		// handle them.
		this.shortVehicleId = shortVehicleId;
		this.vehicleId = vehicleId;
		this.registration = registration;
		this.vin = vin;
		this.make = make;
		this.model = model;
		this.nickname = nickname;
		this.powerRatio = powerRatio;
		this.vehicleType = vehicleType;
		this.allowAllDrivers = allowAllDrivers;
		this.primaryDriverShortUserId = primaryDriverShortUserId;
		this.iconId = iconId;
		this.policyNumber = policyNumber;
		this.groupId = groupId;
		this.tagMacAddress = tagMacAddress;
		this.tagLinkDate = tagLinkDate;
		this.tagIsActive = tagIsActive;
		this.effectiveDate = effectiveDate;
		this.expirationDate = expirationDate;
		this.startRecordingDate = startRecordingDate;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing exact classes rather than using instanceof means a subclass instance never
		// equals a Vehicle, which keeps equals symmetric.
		if (o == null || Vehicle.class != o.getClass()) return false;

		Vehicle vehicle = (Vehicle) o;

		// Primitive fields are compared first because they are cheap; the result does not depend
		// on the order of the checks.
		if (shortVehicleId != vehicle.shortVehicleId) return false;
		// Float.compare treats NaN as equal to NaN and tells 0.0f apart from -0.0f, which matches
		// how hashCode treats powerRatio.
		if (Float.compare(vehicle.powerRatio, powerRatio) != 0) return false;
		if (allowAllDrivers != vehicle.allowAllDrivers) return false;
		if (primaryDriverShortUserId != vehicle.primaryDriverShortUserId) return false;
		if (iconId != vehicle.iconId) return false;
		if (tagIsActive != vehicle.tagIsActive) return false;
		if (vehicleId != null ? !vehicleId.equals(vehicle.vehicleId) : vehicle.vehicleId != null)
			return false;
		if (registration != null ? !registration.equals(vehicle.registration) : vehicle.registration != null)
			return false;
		if (vin != null ? !vin.equals(vehicle.vin) : vehicle.vin != null) return false;
		if (make != null ? !make.equals(vehicle.make) : vehicle.make != null) return false;
		if (model != null ? !model.equals(vehicle.model) : vehicle.model != null) return false;
		if (nickname != null ? !nickname.equals(vehicle.nickname) : vehicle.nickname != null)
			return false;
		// Reference comparison is enough for an enum because each constant is a single instance;
		// it also counts two nulls as equal.
		if (vehicleType != vehicle.vehicleType) return false;
		if (policyNumber != null ? !policyNumber.equals(vehicle.policyNumber) : vehicle.policyNumber != null)
			return false;
		if (groupId != null ? !groupId.equals(vehicle.groupId) : vehicle.groupId != null)
			return false;
		if (tagMacAddress != null ? !tagMacAddress.equals(vehicle.tagMacAddress) : vehicle.tagMacAddress != null)
			return false;
		if (tagLinkDate != null ? !tagLinkDate.equals(vehicle.tagLinkDate) : vehicle.tagLinkDate != null)
			return false;
		if (effectiveDate != null ? !effectiveDate.equals(vehicle.effectiveDate) : vehicle.effectiveDate != null)
			return false;
		if (expirationDate != null ? !expirationDate.equals(vehicle.expirationDate) : vehicle.expirationDate != null)
			return false;
		return startRecordingDate != null ? startRecordingDate.equals(vehicle.startRecordingDate) : vehicle.startRecordingDate == null;

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result;
		// A long is folded into an int by XORing its high and low halves. For example,
		// shortVehicleId 4294967301 (2^32 + 5) shifts down to 1, XORs to 4294967300, and the cast
		// keeps the low 32 bits, giving 4.
		result = (int) (shortVehicleId ^ (shortVehicleId >>> 32));
		// Each field multiplies the running value by 31 and adds its own hash, with null counting
		// as 0. Every field used by equals is included, so equal vehicles hash alike. Because most
		// of these fields are public and mutable, changing one changes the hash, so a Vehicle must
		// not be modified while it is a key in a HashMap or HashSet.
		result = 31 * result + (vehicleId != null ? vehicleId.hashCode() : 0);
		result = 31 * result + (registration != null ? registration.hashCode() : 0);
		result = 31 * result + (vin != null ? vin.hashCode() : 0);
		result = 31 * result + (make != null ? make.hashCode() : 0);
		result = 31 * result + (model != null ? model.hashCode() : 0);
		result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
		// The +0.0f test maps positive zero to 0, while -0.0f and NaN go through floatToIntBits,
		// so values that Float.compare calls equal get the same hash.
		result = 31 * result + (powerRatio != +0.0f ? Float.floatToIntBits(powerRatio) : 0);
		result = 31 * result + (vehicleType != null ? vehicleType.hashCode() : 0);
		result = 31 * result + (allowAllDrivers ? 1 : 0);
		result = 31 * result + (int) (primaryDriverShortUserId ^ (primaryDriverShortUserId >>> 32));
		result = 31 * result + iconId;
		result = 31 * result + (policyNumber != null ? policyNumber.hashCode() : 0);
		result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
		result = 31 * result + (tagMacAddress != null ? tagMacAddress.hashCode() : 0);
		result = 31 * result + (tagLinkDate != null ? tagLinkDate.hashCode() : 0);
		result = 31 * result + (tagIsActive ? 1 : 0);
		result = 31 * result + (effectiveDate != null ? effectiveDate.hashCode() : 0);
		result = 31 * result + (expirationDate != null ? expirationDate.hashCode() : 0);
		result = 31 * result + (startRecordingDate != null ? startRecordingDate.hashCode() : 0);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints every field, with nulls shown as the text null; string fields are quoted, while
		// numbers, dates and the enum are not.
		return "Vehicle{" +
				"shortVehicleId=" + shortVehicleId +
				", vehicleId='" + vehicleId + '\'' +
				", registration='" + registration + '\'' +
				", vin='" + vin + '\'' +
				", make='" + make + '\'' +
				", model='" + model + '\'' +
				", nickname='" + nickname + '\'' +
				", powerRatio=" + powerRatio +
				", vehicleType=" + vehicleType +
				", allowAllDrivers=" + allowAllDrivers +
				", primaryDriverShortUserId=" + primaryDriverShortUserId +
				", iconId=" + iconId +
				", policyNumber='" + policyNumber + '\'' +
				", groupId='" + groupId + '\'' +
				", tagMacAddress='" + tagMacAddress + '\'' +
				", tagLinkDate=" + tagLinkDate +
				", tagIsActive=" + tagIsActive +
				", effectiveDate=" + effectiveDate +
				", expirationDate=" + expirationDate +
				", startRecordingDate=" + startRecordingDate +
				'}';
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// 0 means the flattened form holds no file descriptors.
		return 0;
	}

	/** 
	 * Implement the Parcelable interface for writing to parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must stay identical to the reads in the parcel constructor.
		dest.writeLong(shortVehicleId);
		dest.writeString(vehicleId);
		dest.writeString(registration);
		dest.writeString(vin);
		dest.writeString(make);
		dest.writeString(model);
		dest.writeString(nickname);
		dest.writeFloat(powerRatio);
		dest.writeParcelable(vehicleType, flags);
		ParcelUtils.writeBoolean(dest, allowAllDrivers);
		dest.writeLong(primaryDriverShortUserId);
		dest.writeInt(iconId);
		dest.writeString(policyNumber);
		dest.writeString(groupId);
		dest.writeString(tagMacAddress);
		ParcelUtils.writeDate(dest, tagLinkDate);
		ParcelUtils.writeBoolean(dest, tagIsActive);
		ParcelUtils.writeDate(dest, effectiveDate);
		ParcelUtils.writeDate(dest, expirationDate);
		ParcelUtils.writeDate(dest, startRecordingDate);
	}

	/**
	 * Creator for {@link Vehicle}. See {@link Parcelable.Creator}.
	 */
	public static Parcelable.Creator<Vehicle> CREATOR = 
			new Parcelable.Creator<Vehicle>() {
		// Android calls this when unflattening, and all field reads are delegated to the parcel
		// constructor.
		public Vehicle createFromParcel(Parcel parcel) {
			return new Vehicle(parcel); 
		}

		public Vehicle[] newArray(int size) {
			return new Vehicle[size];
		}
	};


}
