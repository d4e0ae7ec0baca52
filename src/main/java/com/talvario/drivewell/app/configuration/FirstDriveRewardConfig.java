/*
 * Gson-mapped payload: JSON "action" fills dialogAction, whose values the three constants name,
 * and "retry_expiration" gives a number of minutes.
 */
package com.talvario.drivewell.app.configuration;

import com.google.gson.annotations.SerializedName;

/** 
 * POJO-like object to communicate the FirstDriveReward status.
 */
public class FirstDriveRewardConfig {
    public static final String SHOW_REWARDS = "rewards";
    public static final String SHOW_TRIP = "trip";
    public static final String DISMISS = "dismiss";

    @SerializedName("action")
    public String dialogAction;

    @SerializedName("retry_expiration")
    public int retryExpirationMinutes;
}
