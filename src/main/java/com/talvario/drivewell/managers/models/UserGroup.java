/*
 * Gson model linking a user to a group id with a creation date, plus the inherited ids and links.
 */
package com.talvario.drivewell.managers.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserGroup extends BaseUserIdWithLinks {


    @SerializedName("group_id")
    public Integer groupId;

    @SerializedName("created_date")
    public Date createdDate;

    public Date getCreatedDate() {
        return createdDate;
    }
}
