/*
 * Holds one named profile value for a user, with its access level and its server links.
 * MemberProfile keys these by field_name, reads field_value, and creates or updates them through
 * GroupManager.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ProfileField implements Selectable{

    public Integer id;

    public Integer user_id;

    @Override
    public int getId() {
        return id;
    }

    public String field_name;

    /**
     * MemberProfile passes these constants to the server as field_name strings via name().
     */
    public enum DEFAULT_FIELDS_NAMES {
        email, first_name, last_name, mobile, gender, province, photo_url, username, user_state, city, zip, birth_date;
    }
    /**
     * Stored in access_type as the constant's name string.
     */
    public enum ACCESS_TYPE {PRIVATE, PUBLIC, FAMILY};

    public String field_value;

    public String access_type;

    @SerializedName("_links")
    public Link links;
    static public class Link {
        @SerializedName("detail")
        public String detail;

        public String self;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}",
                    detail,  self);
        }
    }

    @Override
    public String getSelfUrl() {
        if (links != null) {
            if (links.detail != null) {
                return links.detail;
            } else if (links.self != null) {
                return links.self;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("{id = %s, user_id = %s, field_name = '%s', field_value = '%s', access_type = '%s', _links = %s}",
                id,
                user_id,
                field_name,
                field_value,
                access_type,
                links);
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, ProfileField.class);
    }

    public static Type SERIALIZABLE_TYPE = new TypeToken<ProfileField>(){}.getType();


    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    /**
     * Used to parse paginated lists of fields, such as a member's profile_fields link.
     */
    public static Type RESULTSEGMENT_TYPE =
            new TypeToken<ResultSegment<ProfileField>>() {
            }.getType();
}
