/*
 * Represents a user's label for one trip, holding the transport mode, a business flag with a note,
 * a version and links. It converts to JSON through the shared Gson instance and exposes type
 * tokens for parsing one label or a `ResultSegment` page of them.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class TripLabel implements SerializableToJSON {
    public static Type SERIALIZABLE_TYPE = new TypeToken<TripLabel>() {
    }.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<TripLabel>>() {
    }.getType();

    @SerializedName("_links")
    public Link links;
    public Integer version;
    public String id;
    public UserTransportationMode userTransportationMode;
    public Boolean business;
    public String businessNote;

    public TripLabel() {
    }

    /**
     * Builds a label to send; `version` and `links` stay null, and Gson omits null fields unless
     * the shared instance is set to serialize nulls.
     */
    public TripLabel(String id, UserTransportationMode userTransportationMode, Boolean business, String businessNote) {
        this.id = id;
        this.userTransportationMode = userTransportationMode;
        this.business = business;
        this.businessNote = businessNote;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, TripLabel.class);
    }

    /**
     * Used for logging; unlike the other models, this format includes the class name and
     * `version`.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TripLabel [version = ").append(version);
        sb.append(", id=").append(id);
        sb.append(", userTransportationMode=").append(userTransportationMode);
        sb.append(", business=").append(business);
        sb.append(", businessNote=").append(businessNote);
        sb.append(", links = ");
        sb.append(links).append("]");
        return sb.toString();
    }

    /**
     * Holds only the detail and self URLs; unlike Relationship's Link, it has no group or user
     * entries and no Bundle conversion.
     */
    static public class Link {
        @SerializedName("detail")
        public String detail;
        @SerializedName("self")
        public String self;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}", detail, self);
        }
    }

}
