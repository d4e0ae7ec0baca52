/*
 * Builds a user's profile from a list of name/value profile fields. Recognised names, matched
 * case-insensitively, are copied into typed properties, and the raw list is kept for id lookups.
 * Identity is the short user id alone: equals and hashCode both use it, so two profiles with
 * different details but the same id are equal in sets and maps. alreadyConnected needs both a
 * non-empty mobile number and a successfully parsed registration date.
 */
package com.talvario.drivewell.managers.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupUserProfile {

    public String username;

    public String email;

    public String mobile;

    public String firstName;

    public String lastName;

    public int shortUserId;

    public Date registrationDate;

    public List<ProfileField> profileFields;

    public GroupUserProfile() {
    }

    /**
     * A later field with the same name overwrites an earlier one, and names outside the six
     * handled here stay only in profileFields. A null list, or a field with a null name, throws
     * NullPointerException.
     */
    public GroupUserProfile(List<ProfileField> profileFields, int shortUserId) {

        this.shortUserId = shortUserId;
        this.profileFields = profileFields;

        for (ProfileField field : profileFields) {
            if (field.fieldName.equalsIgnoreCase("username"))
                this.username = field.fieldValue;
            else if (field.fieldName.equalsIgnoreCase("email"))
                this.email = field.fieldValue;
            else if (field.fieldName.equalsIgnoreCase("mobile"))
                this.mobile = field.fieldValue;
            else if (field.fieldName.equalsIgnoreCase("first_name"))
                this.firstName = field.fieldValue;
            else if (field.fieldName.equalsIgnoreCase("last_name"))
                this.lastName = field.fieldValue;
            else if (field.fieldName.equalsIgnoreCase("registration_date")) {
                // The text must carry every part of the pattern down to milliseconds, and it is
                // read in the default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                try {
                    this.registrationDate = dateFormat.parse(field.fieldValue);
                } catch (ParseException e) {
                    // an unparseable date leaves registrationDate unset
                }
            }

        }
    }

    private boolean hasRegistered() {
        return registrationDate != null;
    }

    public boolean alreadyConnected() {
        return hasPhoneNumber() && hasRegistered();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GroupUserProfile)) {
            return false;
        }

        GroupUserProfile profile = (GroupUserProfile) other;
        return profile.shortUserId == this.shortUserId;
    }

    public String firstName() {
        return firstName != null ? firstName : "";
    }

    public String fullName() {
        // Nulls are not replaced here, so a missing last name appends the text null after the
        // space.
        return firstName + " " + lastName;
    }

    /**
     * Returns the id of the first field whose name matches case-insensitively, or null when none
     * does or the name is absent.
     */
    public Integer getFieldId(String fieldName){
        for(ProfileField profileField : profileFields){
            if(profileField.fieldName.equalsIgnoreCase(fieldName)){
                return profileField.id;
            }
        }
        return null;
    }

    public List<ProfileField> getProfileFields() {
        return profileFields;
    }

    public boolean hasPhoneNumber() {
        return  mobile != null && !mobile.isEmpty();
    }

    public boolean hasValidFullname() {
        // True only when both name fields were set by the constructor or directly.
        return firstName != null & lastName != null;
    }

    @Override
    public int hashCode() {
        return this.shortUserId;
    }

    public String phoneNumber() {
        return mobile;
    }

    public void setPhoneNumber(String text) {
        mobile = text;
    }

    public int shortUserId() {
        return shortUserId;
    }
}
