/*
 * Gson-mapped last known position of a user; the fields are boxed, so any key absent from the JSON
 * stays null.
 */
package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

public class LastLocation {
    @SerializedName("user_id")
    public Integer userId;
    public String ts;
    @SerializedName("last_update_ts")
    public String lastUpdateTs;
    public Float lat;
    public Float lon;
    public Float acc;
    public Float alt;
    // field name is the serialized key
    public Float b;
    public Float sp;
}
