/*
 * Holds a user's profile, adding personal, policy, vehicle and social fields to CoreProfile, and
 * moves it between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * walk the fields in one fixed sequence, so a field added, removed or moved in one must be matched
 * in the other, or every later value is read into the wrong field. CREATOR is the entry point
 * Android uses to rebuild instances. toString builds a log line whose field set depends on whether
 * a vehicle make is present. ProfileSerializer in the same package builds the JSON form
 * separately.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.util.ParcelUtils;

import java.util.Date;

public class Profile extends CoreProfile implements Parcelable {

    public String lastName;
    public String namePrimary;
    public String nameSecondary;
    public String groupId;
    public String policyNumber;
    public String policyIndex;
    public String enrollmentCode;

    public String zaId;

    public String mobile;

    public String province;

    public String photoUrl;

    /**
     * Boxed so that null can mean unset; ProfileSerializer leaves has_facebook out of the JSON in
     * that case.
     */
    public Boolean hasFacebook;
    public String primaryVehicleRegistration;
    public String primaryVehicleMake;
    public String primaryVehicleFuel;
    public String primaryVehicleTransmission;
    /**
     * Boxed Float, so null means no capacity is known; the serializer then omits the key.
     */
    public Float primaryVehicleEngineCapacity;

    public String facebookToken;

    public String zip;
    public String city;
    public String user_state;
    public Date birthDate;

    public String opaqueUserId;
    public Gender gender;

    public Boolean sharingWithFbAutoFriends;

    /**
     * Primitive, so it is never null. The serializer writes it on every call, and it is parceled
     * with the same ParcelUtils helper as the Boolean flags.
     */
    public boolean allowTagLinkingSkip = false;

    /**
     * Although deprecated, it is still written to and read from the parcel, so removing it means
     * changing both parcel methods together.
     */
    @Deprecated
    public String customerMode;
    public String customerKey;
    public CustomerType customerType;

    public Boolean twScoring;

    public String handleSuffix;

    public String driverLicense;

    public String activationCode;

    /**
     * Nullable Integer, parceled through ParcelUtils.writeInteger and left out of the JSON when
     * null.
     */
    public Integer ageRange;


    /**
     * Leaves every object field null and allowTagLinkingSkip false.
     */
    public Profile() {
    }

    @Override
    public String toString() {
        // Two layouts. With a vehicle make set, the line lists make, fuel, transmission and engine
        // capacity. Without one, it lists twScoring, groupId, customerKey, policyNumber and
        // policyIndex instead. For example, a profile with primaryVehicleMake "X" and groupId "G"
        // prints make=X but no groupId.
        if (primaryVehicleMake!=null) {
            return "Profile [username=" + username + ", firstName=" + firstName + ", lastName=" + lastName
                    + ", gender=" + gender + ", zaId=" + zaId + ", email=" + email + ", mobile=" + mobile
                    + ", zip=" + zip + ", city=" + city + ", user_state=" + user_state
                    + ", birthDate=" + birthDate + ", opaqueUserId=" + opaqueUserId + ", province=" + province
                    + ", hasFacebook=" + hasFacebook + ", expirationDate=" + expirationDate + ", startRecordingDate=" + startRecordingDate
                    + ", registrationDate=" + registrationDate + ", freezeScoreDate = " + freezeScoreDate
                    + ", isSuccess=" + isSuccess + ", isCached=" + isCached() + ", photoUrl=" + photoUrl
                    + ", make=" + primaryVehicleMake + ", fuel=" + primaryVehicleFuel
                    + ", trans=" + primaryVehicleTransmission
                    + ", cap=" + primaryVehicleEngineCapacity
                    + ", facebookToken=" + facebookToken + ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends
                    + ", getDriveRecordingSchedule=" + getDriveRecordingSchedule + "]";
        } else {
            return "Profile [username=" + username + ", firstName=" + firstName + ", lastName=" + lastName
                    + ", gender=" + gender + ", zaId=" + zaId + ", email=" + email + ", mobile=" + mobile
                    + ", zip=" + zip + ", city=" + city + ", user_state=" + user_state
                    + ", birthDate=" + birthDate + ", opaqueUserId=" + opaqueUserId + ", province=" + province
                    + ", hasFacebook=" + hasFacebook + ", expirationDate=" + expirationDate + ", startRecordingDate=" + startRecordingDate
                    + ", registrationDate=" + registrationDate + ", freezeScoreDate = " + freezeScoreDate
                    + ", isSuccess=" + isSuccess + ", isCached=" + isCached() + ", photoUrl=" + photoUrl
                    + ", twScoring=" + twScoring
                    + ", facebookToken=" + facebookToken + ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends
                    + ", groupId=" + groupId + ", customerKey=" + customerKey + ", policyNumber=" + policyNumber
                    + ", policyIndex=" + policyIndex
                    + ", getDriveRecordingSchedule=" + getDriveRecordingSchedule + "]";
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flag mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the parcel layout that Profile(Parcel) reads back. username, firstName,
        // regToken and email are inherited fields, not declared in this class.
        parcel.writeString(username);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(namePrimary);
        parcel.writeString(nameSecondary);
        parcel.writeString(groupId);
        parcel.writeString(policyNumber);
        parcel.writeString(policyIndex);
        parcel.writeString(enrollmentCode);
        parcel.writeString(zaId);
        parcel.writeString(regToken);
        parcel.writeString(email);
        parcel.writeString(mobile);
        parcel.writeString(province);
        parcel.writeString(photoUrl);
        parcel.writeString(facebookToken);
        parcel.writeString(zip);
        parcel.writeString(city);
        parcel.writeString(user_state);
        parcel.writeString(opaqueUserId);
        parcel.writeString(opaqueUserId);

        // Gender is packed into one int: -1 for null, 1 for male, and 0 for any other value.
        if (gender == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(gender == Gender.male ? 1 : 0);
        }

        // Six dates in a fixed order. All except birthDate are inherited. Each one must be read
        // back with ParcelUtils.readDate at the same position.
        ParcelUtils.writeDate(parcel, registrationDate);
        ParcelUtils.writeDate(parcel, effectiveDate);
        ParcelUtils.writeDate(parcel, expirationDate);
        ParcelUtils.writeDate(parcel, startRecordingDate);
        ParcelUtils.writeDate(parcel, birthDate);

        ParcelUtils.writeDate(parcel, freezeScoreDate);

        parcel.writeString(handleSuffix);

        parcel.writeString(customerMode);
        parcel.writeString(customerKey);
        // customerType is written as a nested Parcelable with the caller's flags. The reader
        // resolves it through CustomerType's class loader.
        parcel.writeParcelable(customerType, i);
        // These flags go through ParcelUtils, so the reader must call ParcelUtils.readBoolean for
        // them in exactly this order.
        ParcelUtils.writeBoolean(parcel, tagUser);
        ParcelUtils.writeBoolean(parcel,twScoring);
        ParcelUtils.writeBoolean(parcel, sharingWithFbAutoFriends);
        ParcelUtils.writeBoolean(parcel, getDriveRecordingSchedule);
        ParcelUtils.writeBoolean(parcel, allowTagLinkingSkip);
        parcel.writeString(accountId);
        parcel.writeLong(shortUserId);

        parcel.writeString(driverLicense);
        parcel.writeString(activationCode);
        ParcelUtils.writeInteger(parcel, ageRange);
    }

    public Profile(Parcel parcel) {
        username = parcel.readString();
        firstName = parcel.readString();
        lastName = parcel.readString();
        namePrimary = parcel.readString();
        nameSecondary = parcel.readString();
        groupId = parcel.readString();
        policyNumber = parcel.readString();
        policyIndex = parcel.readString();
        enrollmentCode = parcel.readString();
        zaId = parcel.readString();
        regToken = parcel.readString();
        email = parcel.readString();
        mobile = parcel.readString();
        province = parcel.readString();
        photoUrl = parcel.readString();
        facebookToken = parcel.readString();
        zip = parcel.readString();
        city = parcel.readString();
        user_state = parcel.readString();
        opaqueUserId = parcel.readString();
        // opaqueUserId is written twice by writeToParcel
        opaqueUserId = parcel.readString();
        // Only -1 and 1 are tested. A stored 1 gives male, -1 restores null, and 0 or any other
        // int gives female.
        final int genderInt = parcel.readInt();
        if (genderInt == -1) {
            gender = null;
        } else {
            gender = genderInt == 1 ? Gender.male : Gender.female;
        }
        registrationDate = ParcelUtils.readDate(parcel);
        effectiveDate = ParcelUtils.readDate(parcel);
        expirationDate = ParcelUtils.readDate(parcel);
        startRecordingDate = ParcelUtils.readDate(parcel);
        birthDate = ParcelUtils.readDate(parcel);
        freezeScoreDate = ParcelUtils.readDate(parcel);

        handleSuffix = parcel.readString();

        customerMode = parcel.readString();
        customerKey = parcel.readString();
        customerType = parcel.readParcelable(CustomerType.class.getClassLoader());

        tagUser = ParcelUtils.readBoolean(parcel);
        twScoring = ParcelUtils.readBoolean(parcel);
        sharingWithFbAutoFriends = ParcelUtils.readBoolean(parcel);
        getDriveRecordingSchedule = ParcelUtils.readBoolean(parcel);
        allowTagLinkingSkip = ParcelUtils.readBoolean(parcel);
        accountId = parcel.readString();
        shortUserId = parcel.readLong();

        driverLicense = parcel.readString();
        activationCode = parcel.readString();
        // Last value read. A field appended to writeToParcel must be read after this line.
        ageRange = ParcelUtils.readInteger(parcel);
    }

    /**
     * Android calls createFromParcel to unparcel a Profile and newArray to size arrays of them.
     * Both simply delegate.
     */
    public static Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel parcel) {
            return new Profile(parcel);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
