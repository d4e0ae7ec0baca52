/*
 * A user's enrolment in a driving plan, which can travel as JSON through Gson and the TypeTokens,
 * or between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the same five values in the same order: id, user_id, driving_plan, start date, end date.
 * CREATOR is what the Android framework calls to rebuild instances from a Parcel.
 */
package com.talvario.drivewell.types.drivingPlans;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * this class is both gson-able and parcellable
 */
public class UserDrivingPlan implements SerializableToJSON, Parcelable {
    public static Type SERIALIZABLE_TYPE = new TypeToken<UserDrivingPlan>() {
    }.getType();

    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<UserDrivingPlan>>() {
    }.getType();

    public Integer id;
    public Integer user_id;
    public Integer driving_plan;
    public Date    start_date;
    public Date    end_date;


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
        Gson gson = GsonHelper.getGson();
        return gson.toJson(this, UserDrivingPlan.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag with each Integer, so a null id survives the round trip.
        dest.writeValue(this.id);
        dest.writeValue(this.user_id);
        dest.writeValue(this.driving_plan);
        // Dates are written as epoch milliseconds, with -1 standing for null; for example, a null
        // start_date writes -1 and is read back as null.
        dest.writeLong(start_date != null ? start_date.getTime() : -1);
        dest.writeLong(end_date != null ? end_date.getTime() : -1);
    }

    /**
     * No-argument constructor for instances whose fields are filled in afterwards, for example by
     * Gson.
     */
    public UserDrivingPlan() {
    }

    public UserDrivingPlan(Parcel in) {
        // The reads must follow writeToParcel's order exactly, because any shift assigns the wrong
        // value to every later field.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.user_id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.driving_plan = (Integer) in.readValue(Integer.class.getClassLoader());
        long temp = in.readLong();
        this.start_date = temp == -1
                ? null
                : new Date(temp);
        temp = in.readLong();
        this.end_date = temp == -1
                ? null
                : new Date(temp);
    }

    public static final Creator<UserDrivingPlan> CREATOR = new Creator<UserDrivingPlan>() {
        @Override
        public UserDrivingPlan createFromParcel(Parcel source) {
            return new UserDrivingPlan(source);
        }

        @Override
        public UserDrivingPlan[] newArray(int size) {
            return new UserDrivingPlan[size];
        }
    };
}
