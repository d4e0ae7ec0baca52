/*
 * Builds the Gson JSON form of a Profile by hand, mapping camelCase fields to snake_case keys.
 * Most fields are added only when non-null, so an unset value leaves its key out. email and
 * photo_url are added unconditionally, and allow_tag_linking_skip is written on every call. Only
 * the fields named below are written, so zaId, policyIndex, customerKey, gender and twScoring
 * never reach this JSON. The birth date is reduced to a calendar-day string.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileSerializer implements JsonSerializer<Profile> {
    @Override
    public JsonElement serialize(Profile profile, Type type, JsonSerializationContext context) {
        // A fresh object is built per call. The declared type and the context are not used, so no
        // nested value is handed back to Gson.
        JsonObject serialized = new JsonObject();

        String firstName = profile.firstName;
        if (firstName != null)
            serialized.addProperty("first_name", firstName);

        String lastName = profile.lastName;
        if (lastName != null)
            serialized.addProperty("last_name", lastName);

        String regToken = profile.regToken;
        if (regToken != null)
            serialized.addProperty("reg_token", regToken);

        String username = profile.username;
        if (username != null)
            serialized.addProperty("username", username);

        // Unlike the guarded fields, a null email is stored as JsonNull by addProperty, so the key
        // exists. Whether it shows in the text depends on the Gson instance's null setting.
        serialized.addProperty("email", profile.email);

        String mobile = profile.mobile;
        if (mobile != null)
            serialized.addProperty("mobile", mobile);

        String province = profile.province;
        if (province != null)
            serialized.addProperty("province", province);

        // As with email, a null photoUrl becomes a JsonNull entry rather than a missing key.
        serialized.addProperty("photo_url", profile.photoUrl);

        Boolean hasFacebook = profile.hasFacebook;
        if (hasFacebook != null) {
            serialized.addProperty("has_facebook", hasFacebook);
        }

        String primaryVehicleRegistration = profile.primaryVehicleRegistration;
        if (primaryVehicleRegistration != null) {
            serialized.addProperty("primary_vehicle_registration", primaryVehicleRegistration);
        }
        String primaryVehicleMake = profile.primaryVehicleMake;
        if (primaryVehicleMake != null) {
            serialized.addProperty("primary_vehicle_make", primaryVehicleMake);
        }
        String primaryVehicleFuel = profile.primaryVehicleFuel;
        if (primaryVehicleFuel != null) {
            serialized.addProperty("primary_vehicle_fuel", primaryVehicleFuel);
        }
        String primaryVehicleTransmission = profile.primaryVehicleTransmission;
        if (primaryVehicleTransmission != null) {
            serialized.addProperty("primary_vehicle_transmission", primaryVehicleTransmission);
        }
        // The boxed Float is written as a JSON number; for example, 1.6f becomes 1.6.
        Float primaryVehicleEngineCapacity = profile.primaryVehicleEngineCapacity;
        if (primaryVehicleEngineCapacity != null) {
            serialized.addProperty("primary_vehicle_engine_capacity", primaryVehicleEngineCapacity);
        }

        // tagUser is inherited from the base profile type. When it is null, tag_user is left out.
        Boolean tagUser = profile.tagUser;
        if (tagUser != null) {
            serialized.addProperty("tag_user", tagUser);
        }

        String namePrimary = profile.namePrimary;
        if (namePrimary != null)
            serialized.addProperty("name_primary", namePrimary);

        String nameSecondary = profile.nameSecondary;
        if (nameSecondary != null)
            serialized.addProperty("name_secondary", nameSecondary);

        String groupId = profile.groupId;
        if (groupId != null)
            serialized.addProperty("group_id", groupId);

        String policyNumber = profile.policyNumber;
        if (policyNumber != null)
            serialized.addProperty("policy_number", policyNumber);

        String facebookToken = profile.facebookToken;
        if (facebookToken != null)
            serialized.addProperty("facebook_token", facebookToken);

        String activationCode = profile.activationCode;
        if (activationCode != null)
            serialized.addProperty("activation_code", activationCode);

        String accountId = profile.accountId;
        if (accountId != null)
            serialized.addProperty("account_id", accountId);


        if (null != (facebookToken = profile.facebookToken))
            serialized.addProperty("facebook_token", facebookToken);
        Boolean sharingWithFbAutoFriends;
        if (null != (sharingWithFbAutoFriends = profile.sharingWithFbAutoFriends))
            serialized.addProperty("sharing_with_fb_auto_friends", sharingWithFbAutoFriends);

        // The field is primitive, so the key is present on every call; a freshly built Profile
        // gives false.
        serialized.addProperty("allow_tag_linking_skip", Boolean.valueOf(profile.allowTagLinkingSkip));

        String zip = profile.zip;
        if (zip != null)
            serialized.addProperty("zip", zip);

        String city = profile.city;
        if (city != null)
            serialized.addProperty("city", city);

        String user_state = profile.user_state;
        if (user_state != null)
            serialized.addProperty("user_state", user_state);

        // The pattern keeps only the day. The time of day is dropped, and the date is read in the
        // default time zone, so 1990-03-05 at 00:00 local becomes "1990-03-05". Locale.US keeps
        // the digits ASCII whatever the device locale is.
        Date bd = profile.birthDate;
        if (bd != null) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            serialized.addProperty("birth_date", dateFormat.format(bd));
        }

        String opaqueUserId = profile.opaqueUserId;
        if (opaqueUserId != null)
            serialized.addProperty("opaque_user_id", opaqueUserId);

        String enrollmentCode = profile.enrollmentCode;
        if (enrollmentCode != null)
            serialized.addProperty("enrollment_code", enrollmentCode);

        String driverLicense = profile.driverLicense;
        if (driverLicense != null)
            serialized.addProperty("driver_license", driverLicense);

        // Written as a JSON integer when set.
        Integer ageRange = profile.ageRange;
        if (ageRange != null) {
            serialized.addProperty("age_range", ageRange);
        }

        return serialized;
    }
}
