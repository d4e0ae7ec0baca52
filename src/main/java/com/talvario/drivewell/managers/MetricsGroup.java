/*
 * Holds one metric type with its change and final value, plus a flag for whether the data belongs
 * to the first week. The fields are public, but only the change has a setter.
 */
package com.talvario.drivewell.managers;

public class MetricsGroup {
    public MetricType mDistractionType;
    public int mDistractionChange;
    public int mFinalDistractionVal;
    public boolean mIsFirstWeek;

    /**
     * Stores the arguments unchanged, and the type is not checked for null.
     */
    public MetricsGroup(MetricType distractionType, int mDistractionChange, int mFinalDistractionVal, boolean mIsFirstWeek) {
        this.mDistractionType = distractionType;
        this.mDistractionChange = mDistractionChange;
        this.mFinalDistractionVal = mFinalDistractionVal;
        this.mIsFirstWeek = mIsFirstWeek;
    }

    public int getDistractionChange() {
        return mDistractionChange;
    }


    public MetricType getDistractionType() {
        return mDistractionType;
    }

    public int getFinalDistractionVal() {
        return mFinalDistractionVal;
    }

    public boolean isFirstWeek() {
        return mIsFirstWeek;
    }

    /**
     * Only the change can be updated after construction, while the type, final value and
     * first-week flag keep their constructor values unless the public fields are written directly.
     */
    public void setDistractionChange(int distractionChange) {
        this.mDistractionChange = distractionChange;
    }

}
