/*
 * Holds impact feature settings that Gson maps from JSON keys. Boxed fields stay null when the
 * JSON omits their key. The retry list and showImpactId keep their initializers when their keys
 * are absent, because Gson builds the object through the no-arg constructor. The getters and
 * setters expose the fields unchanged, and the only derived value is whether retrying is on.
 */
package com.talvario.drivewell.api.impact;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ImpactConfig {
    
    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("min_intensity")
    public Integer intensityThreshold;
    @SerializedName("notifications_enabled")
    public Boolean notificationsEnabled;
    @SerializedName("more_menu_enabled")
    public Boolean isMoreMenuEnabled;
    /**
     * Read from the expiration_mins key; the code here applies no unit conversion.
     */
    @SerializedName("expiration_mins")
    public Integer expiration;
    
    @SerializedName("show_impact_id")
    public boolean showImpactId = false;
    
    @SerializedName("retry_intervals_mins")
    public ArrayList<Integer> retryIntervalList = new ArrayList<>();

    public Boolean getEnabled() {
        return enabled;
    }

    public Integer getExpiration() {
        return expiration;
    }

    public Integer getIntensityThreshold() {
        return intensityThreshold;
    }

    public Boolean getIsMoreMenuEnabled() {
        return isMoreMenuEnabled;
    }

    public Boolean getNotificationsEnabled() {
        return notificationsEnabled;
    }

    public ArrayList<Integer> getRetryIntervalList() {
        return retryIntervalList;
    }

    public boolean getShowImpactId() {
        return showImpactId;
    }

    /**
     * Retrying counts as on whenever at least one interval is listed; the interval values
     * themselves are not checked.
     */
    public boolean isRetryEnabled() {
        return !retryIntervalList.isEmpty();
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setExpiration(Integer expiration) {
        this.expiration = expiration;
    }

    public void setIntensityThreshold(Integer intensityThreshold) {
        this.intensityThreshold = intensityThreshold;
    }

    public void setIsMoreMenuEnabled(Boolean isMoreMenuEnabled) {
        this.isMoreMenuEnabled = isMoreMenuEnabled;
    }

    public void setNotificationsEnabled(Boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
    
    /**
     * Leaves the five boxed settings null, with showImpactId false and an empty retry list.
     */
    public ImpactConfig(){ }
    
    /**
     * The primitive arguments are autoboxed, so none of these five fields is null. The retry list
     * stays empty, so isRetryEnabled returns false.
     */
    public ImpactConfig(boolean enabled, int intensityThreshold, int expiration, boolean notificationsEnabled, boolean isMoreMenuEnabled){
        this.enabled = enabled;
        this.intensityThreshold = intensityThreshold;
        this.expiration = expiration;
        this.notificationsEnabled = notificationsEnabled;
        this.isMoreMenuEnabled = isMoreMenuEnabled;
    }
}
