/*
 * A single discount record parsed by Gson from JSON, with each field bound to its snake_case key.
 * getRoundedDiscount turns the fractional discount into a whole percentage capped at 100.
 */
package com.talvario.drivewell.discount;

import com.google.gson.annotations.SerializedName;

public class Discount {

    @SerializedName("created_date")
    public String createdDate;
    @SerializedName("last_modified_date")
    public String lastModifiedDate;
    @SerializedName("user_id")
    public long userId;
    @SerializedName("id")
    public long id;
    @SerializedName("custom_discount_key")
    public String customDiscountKey;
    @SerializedName("tracking_ratio")
    public double trackingRatio;
    @SerializedName("score_secondary")
    public double secondaryScore;
    @SerializedName("discount")
    public double discount;
    @SerializedName("score")
    public double score;

    public double getDiscount() {
        return discount;
    }

    /**
     * Scales the fraction to a percentage and rounds half up. For example, 0.125 gives round(12.5)
     * = 13, and 1.07 gives 107, which is then capped to 100. Only the top is capped; negative
     * values pass through.
     */
    public int getRoundedDiscount() {
        long roundedDiscount = Math.round(discount*100);
        return (int)Math.min(roundedDiscount, 100L);
    }

    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        return String.format("{id='%d', customDiscountKey='%s', createdDate='%s', lastModifiedDate='%s', " +
                        "discount='%f', score='%f', scoreSecondary='%f', trackingRation='%f', userId='%d'}",
                id, customDiscountKey, createdDate, lastModifiedDate, discount, score, secondaryScore, trackingRatio, userId);
    }
}
