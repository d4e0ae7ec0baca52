/*
 * Immutable holder for a reward program's settings: the score-threshold and reward-amount levels,
 * the unit those amounts are in, the program's start and end dates, an interval in days and a
 * minimum distance in kilometres. Values come either from the constructor or from Gson reading the
 * snake_case keys given in each @SerializedName. Nothing here computes a reward, and toString only
 * renders the fields for logging.
 */
package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class RewardSettings {

    /**
     * Read from "reward_levels". The list is stored as given, so a null or empty list is passed
     * through unchanged.
     */
    @SerializedName("reward_levels")
    public final List<RewardLevels> rewardLevels;
    @SerializedName("reward_units")
    public final String rewardUnits;
    @SerializedName("program_start_date_time")
    public final Date programStartDateTime;
    @SerializedName("program_end_date_time")
    public final Date programEndDateTime;
    @SerializedName("reward_interval_days")
    public final int rewardIntervalDays;
    @SerializedName("minimum_distance_km")
    public final int minimumDistanceKM;

    /**
     * Assigns all six final fields in declaration order and does not check any argument.
     */
    public RewardSettings(List<RewardLevels> rewardLevels, String rewardUnits, Date programStartDateTime, Date programEndDateTime, int rewardIntervalDays, int minimumDistanceKM) {
        this.rewardLevels = rewardLevels;
        this.rewardUnits = rewardUnits;
        this.programStartDateTime = programStartDateTime;
        this.programEndDateTime = programEndDateTime;
        this.rewardIntervalDays = rewardIntervalDays;
        this.minimumDistanceKM = minimumDistanceKM;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RewardSettings{");
        sb.append("rewardLevels=").append(rewardLevels);
        sb.append(", rewardUnits='").append(rewardUnits).append('\'');
        sb.append(", programStartDateTime=").append(programStartDateTime);
        sb.append(", programEndDateTime=").append(programEndDateTime);
        sb.append(", rewardIntervalDays=").append(rewardIntervalDays);
        sb.append(", minimumDistanceKM=").append(minimumDistanceKM);
        sb.append('}');
        return sb.toString();
    }

    /**
     * One reward level, pairing the score threshold from "score_threshold" with the amount from
     * "reward_amount".
     */
    public class RewardLevels {

        @SerializedName("score_threshold")
        public final float scoreThreshold;
        @SerializedName("reward_amount")
        public final float rewardAmount;

        public RewardLevels(float scoreThreshold, float rewardAmount) {
            this.scoreThreshold = scoreThreshold;
            this.rewardAmount = rewardAmount;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("RewardLevels{");
            sb.append("scoreThreshold=").append(scoreThreshold);
            sb.append(", rewardAmount=").append(rewardAmount);
            sb.append('}');
            return sb.toString();
        }
    }
}
