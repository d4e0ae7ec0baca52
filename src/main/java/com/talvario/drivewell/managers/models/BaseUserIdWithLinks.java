/*
 * Gson-mapped base model holding a user id, a record id and self/detail link strings. Its three
 * SerializableToJSON methods all use the runtime class, so a subclass such as ProfileField is
 * typed and serialized with its own fields included.
 */
package com.talvario.drivewell.managers.models;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class BaseUserIdWithLinks<T> implements SerializableToJSON {

    @SerializedName("user_id")
    public Integer userId;

    @SerializedName("id")
    public Integer id;

    @SerializedName("_links")
    public Link links;

    public static class Link {
        @SerializedName("self")
        public String self;

        @SerializedName("detail")
        public String detail;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}",
                    detail, self);
        }
    }

    @Override
    public Type getResultSegmentType() {
        // For a ProfileField instance this yields the type ResultSegment<ProfileField>.
        return TypeToken.getParameterized(ResultSegment.class, getClass()).getType();
    }

    @Override
    public Type getSerializableType(){
        return getClass();
    }

    @Override
    public String toJSONString(){
        return GsonHelper.getGson().toJson(this, getClass());
    }
}
