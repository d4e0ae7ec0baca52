/*
 * Holds display and redemption switches for a reward card, which Gson maps from snake_case keys,
 * plus a points multiplier and a list of redeemable reward types. Every field is boxed or an
 * array, so any key missing from the JSON stays null. setDefaults then fills each null from a
 * default config and leaves every value that was set untouched. Call setDefaults after a config is
 * loaded and before any field is unboxed, since unboxing a remaining null throws
 * NullPointerException.
 */
package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

public class RewardCardConfig {

    @SerializedName("show_currency_symbol")
    public Boolean showCurrencySymbol;

    @SerializedName("round_reward_to_whole")
    public Boolean roundToWhole;

    @SerializedName("show_progress_bar")
    public Boolean showProgressBar;

    @SerializedName("show_improvement_goal")
    public Boolean showImprovementGoal;

    @SerializedName("show_rewards_as_points")
    public Boolean showRewardsAsPoints;

    @SerializedName("currency_to_points_multiplier")
    public Integer currencyToPointsMultiplier;

    @SerializedName("hide_progress_bar_before_effective_date")
    public Boolean hideProgressBarBeforeEffectiveDate;

    @SerializedName("hide_improvement_goal_before_effective_date")
    public Boolean hideImprovementGoalBeforeEffectiveDate;

    @SerializedName("redeem_rewards_after_effective_date")
    public Boolean redeemRewardsAfterEffectiveDate;

    /**
     * The field name differs from the JSON key redeemable_reward_types; the array may be null or
     * empty.
     */
    @SerializedName("redeemable_reward_types")
    public String[] allowedRewardTypes;

    /**
     * The JSON key names a reward type while the field names a category; only the key in the
     * annotation matters for mapping.
     */
    @SerializedName("should_hide_empty_redeemable_reward_type")
    public Boolean shouldHideEmptyRedeemableRewardCategory;

    /**
     * The parameters run in a different order from the fields, with showRewardsAsPoints and the
     * int multiplier last. Because the int is boxed on assignment, a constructed config never has
     * a null multiplier, while every other field here may still be passed as null.
     */
    public RewardCardConfig(Boolean showCurrencySymbol, Boolean roundToWhole, Boolean showProgressBar, Boolean showImprovementGoal, Boolean hideProgressBarBeforeEffectiveDate, Boolean hideImprovementGoalBeforeEffectiveDate, Boolean redeemRewardsAfterEffectiveDate, String[] allowedRewardTypes, Boolean shouldHideEmptyRedeemableRewardCategory, Boolean showRewardsAsPoints, int currencyToPointsMultiplier) {
        this.showCurrencySymbol = showCurrencySymbol;
        this.roundToWhole = roundToWhole;
        this.showProgressBar = showProgressBar;
        this.showImprovementGoal = showImprovementGoal;
        this.showRewardsAsPoints = showRewardsAsPoints;
        this.currencyToPointsMultiplier = currencyToPointsMultiplier;
        this.hideProgressBarBeforeEffectiveDate = hideProgressBarBeforeEffectiveDate;
        this.hideImprovementGoalBeforeEffectiveDate = hideImprovementGoalBeforeEffectiveDate;
        this.redeemRewardsAfterEffectiveDate = redeemRewardsAfterEffectiveDate;
        this.allowedRewardTypes = allowedRewardTypes;
        this.shouldHideEmptyRedeemableRewardCategory = shouldHideEmptyRedeemableRewardCategory;
    }

    /**
     * Copies a default into each field only when that field is null. An explicit false or 0 stays
     * as it is; for example, roundToWhole set to false with a default of true remains false. Nulls
     * in the default carry across unchanged. allowedRewardTypes takes the default's array
     * reference, not a copy. A null defaultRewardCardConfig throws NullPointerException at the
     * first null field; if no field is null, it is never dereferenced.
     */
    public void setDefaults(RewardCardConfig defaultRewardCardConfig) {
        if (showCurrencySymbol == null) {
            showCurrencySymbol = defaultRewardCardConfig.showCurrencySymbol;
        }
        if (roundToWhole == null) {
            roundToWhole = defaultRewardCardConfig.roundToWhole;
        }
        if (showProgressBar == null) {
            showProgressBar = defaultRewardCardConfig.showProgressBar;
        }
        if (showImprovementGoal == null) {
            showImprovementGoal = defaultRewardCardConfig.showImprovementGoal;
        }
        if (showRewardsAsPoints == null) {
            showRewardsAsPoints = defaultRewardCardConfig.showRewardsAsPoints;
        }
        if (currencyToPointsMultiplier == null) {
            currencyToPointsMultiplier = defaultRewardCardConfig.currencyToPointsMultiplier;
        }
        if (redeemRewardsAfterEffectiveDate == null) {
            redeemRewardsAfterEffectiveDate = defaultRewardCardConfig.redeemRewardsAfterEffectiveDate;
        }
        if (hideProgressBarBeforeEffectiveDate == null) {
            hideProgressBarBeforeEffectiveDate = defaultRewardCardConfig.hideProgressBarBeforeEffectiveDate;
        }
        if (hideImprovementGoalBeforeEffectiveDate == null) {
            hideImprovementGoalBeforeEffectiveDate = defaultRewardCardConfig.hideImprovementGoalBeforeEffectiveDate;
        }
        if (allowedRewardTypes == null) {
            allowedRewardTypes = defaultRewardCardConfig.allowedRewardTypes;
        }
        if (shouldHideEmptyRedeemableRewardCategory == null) {
            shouldHideEmptyRedeemableRewardCategory = defaultRewardCardConfig.shouldHideEmptyRedeemableRewardCategory;
        }
    }
}
