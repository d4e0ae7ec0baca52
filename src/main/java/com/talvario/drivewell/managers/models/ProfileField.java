/*
 * One name/value profile entry with its access type, inheriting the user id, record id and links
 * from BaseUserIdWithLinks.
 */
package com.talvario.drivewell.managers.models;

import com.google.gson.annotations.SerializedName;

public class ProfileField extends BaseUserIdWithLinks{

    @SerializedName("field_name")
    public String fieldName;

    @SerializedName("field_value")
    public String fieldValue;

    @SerializedName("access_type")
    public String accessType;


}
