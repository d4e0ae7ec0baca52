/*
 * Collects registration and activation details as plain strings and carries them across Android
 * components as a Parcelable. An instance can be filled by the six-argument constructor, by with*
 * calls chained on a new instance, or by direct writes to the public fields. writeToParcel and the
 * private Parcel constructor share one fixed sequence of eight strings. CREATOR, which getCreator
 * also returns, connects the two.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class RegisterAndActivateRequest implements Parcelable {

    public String username;

    public String email;
    public String enrollmentCode;
    public String birthDate;
    public String groupId;
    public String policyNumber;
    public String policyIndex;
    public String accountId;

    /**
     * Android calls createFromParcel to rebuild an instance from the output of writeToParcel.
     */
    public static final Creator<RegisterAndActivateRequest> CREATOR = new Creator<RegisterAndActivateRequest>() {
        @Override
        public RegisterAndActivateRequest createFromParcel(Parcel in) {
            return new RegisterAndActivateRequest(in);
        }

        @Override
        public RegisterAndActivateRequest[] newArray(int size) {
            return new RegisterAndActivateRequest[size];
        }
    };

    /**
     * Returns the same static CREATOR on every call.
     */
    public static final Creator<RegisterAndActivateRequest> getCreator() {
        return CREATOR;
    }

    /**
     * All fields start null until set through the with* methods or direct assignment.
     */
    public RegisterAndActivateRequest() {
    }

    /**
     * Reads the eight strings in the same order writeToParcel writes them. Keep the two methods in
     * step.
     */
    private RegisterAndActivateRequest(Parcel in) {
        email = in.readString();
        enrollmentCode = in.readString();
        birthDate = in.readString();
        groupId = in.readString();
        policyNumber = in.readString();
        policyIndex = in.readString();
        username = in.readString();
        accountId = in.readString();
    }

    public String getEmail() {
        return email;
    }

    /**
     * birthDate and accountId stay null here; set them afterwards with withBirthdate and
     * withAccountId.
     */
    public RegisterAndActivateRequest(String email, String username, String enrollmentCode, String groupId, String policyNumber, String policyIndex) {
        this.email = email;
        this.username = username;
        this.enrollmentCode = enrollmentCode;
        this.groupId = groupId;
        this.policyNumber = policyNumber;
        this.policyIndex = policyIndex;
    }

    /**
     * Each with* method changes this instance and returns it, so calls chain, as in new
     * RegisterAndActivateRequest().withEmail(e).withUsername(u). groupId, policyNumber and
     * policyIndex have no such method.
     */
    public RegisterAndActivateRequest withEmail(String email) {
        this.email = email;
        return this;
    }

    public RegisterAndActivateRequest withUsername(String username) {
        this.username = username;
        return this;
    }

    public RegisterAndActivateRequest withEnrollmentCode(String enrollmentCode) {
        this.enrollmentCode = enrollmentCode;
        return this;
    }

    public RegisterAndActivateRequest withBirthdate(String  birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    public RegisterAndActivateRequest withAccountId(String  accountId) {
        this.accountId = accountId;
        return this;
    }

    @Override
    public String toString() {
        // Prints only email, enrollmentCode and birthDate. username, groupId, the policy fields
        // and accountId are left out.
        return "RegisterAndActivateRequest{" +
                "email='" + email + '\'' +
                ", enrollmentCode='" + enrollmentCode + '\'' +
                ", birthDate='" + birthDate + '\'' +
                '}';
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Writes email first and username near the end, not in declaration order. The private
        // constructor must read the same sequence.
        dest.writeString(email);
        dest.writeString(enrollmentCode);
        dest.writeString(birthDate);
        dest.writeString(groupId);
        dest.writeString(policyNumber);
        dest.writeString(policyIndex);
        dest.writeString(username);
        dest.writeString(accountId);
    }
}
