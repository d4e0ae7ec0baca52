/*
 * Gson model of a user's premium score with its distance, discount, model, jurisdiction,
 * eligibility and trip count, followed by unannotated per-category figures. getRoundedDiscount
 * turns the fractional discount into a whole percentage, and toString shows the key figures.
 */
package com.talvario.drivewell.managers.models;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserScore {


    @SerializedName("user_id")
    public long shortUserId;

    @SerializedName("premium_score")
    public long premiumScore;

    @SerializedName("premium_score_distance_km")
    public double premScoreDistanceKm;

    @SerializedName("premium_score_lambda")
    public double premScoreLambda;

    @SerializedName("premium_score_discount")
    public double premScoreDiscount;

    @SerializedName("premium_score_start_date")
    public String premScoreStartDate;

    @SerializedName("premium_score_end_date")
    public String premScoreEndDate;

    @SerializedName("premium_score_model_name")
    public String premScoreModelName;

    @SerializedName("premium_score_model_version")
    public String premScoreModelVersion;

    @SerializedName("premium_score_jurisdiction")
    public String premScoreJurisdiction;

    @SerializedName("premium_score_eligibility")
    public List<String> premScoreEligibility;

    @SerializedName("premium_score_trips")
    public int premScoreTrips;

    @SerializedName("registration_date")
    public String regDate;

    public double score;
    public double km;
    public String date;
    public int trips;
    public double accel;
    public double brake;
    public double distraction;
    public double turn;
    public double speeding;

    public int getRoundedDiscount() {
        // A discount of 0.125 becomes 12.5 and rounds to 13; 0.124 gives 12.
        return (int)Math.round(premScoreDiscount * 100);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // The discount is printed as the raw fraction to one decimal, and the distance comes from
        // km with six decimals through %f.
        return String.format("{shortUserId='%d', premiumScore='%d', premScoreDiscount='%.1f', distance='%f', trips='%d'}",
                    shortUserId, premiumScore, premScoreDiscount, km, trips);
    }
}
