/*
 * Records a raw-mode decision for a drive, with the percentage, random number and threshold behind
 * it, and prints itself as JSON-style text.
 */
package com.talvario.sdk.tuple;

public class RawModeTuple extends Tuple {
    public final boolean rawMode;
    public final float rawModePercentage;
    public final String driveId;
    public final Long randomNumber;
    public final Long rawModeThreshold;

    public RawModeTuple(boolean isRawMode, float rawModePercentage, String driveId, Long randomNumber, Long rawModeThreshold) {
        this.rawMode = isRawMode;
        this.rawModePercentage = rawModePercentage;
        this.driveId = driveId;
        this.randomNumber = randomNumber;
        this.rawModeThreshold = rawModeThreshold;
    }

    @Override
    public String toString() {
        // rawMode and driveId are quoted and the numbers are not. Example: true, "d1", 12.5f, 7L,
        // 50L print as {"raw_mode":"true", "drive_id":"d1", "raw_mode_percentage":12.5,
        // "random_number":7, "raw_mode_threshold":50}.
        return "{"
                + "\"raw_mode\":"
                + "\"" + rawMode + "\", "
                + "\"drive_id\":"
                + "\"" + driveId + "\", "
                + "\"raw_mode_percentage\":"
                + rawModePercentage + ", "
                + "\"random_number\":"
                + randomNumber + ", "
                + "\"raw_mode_threshold\":"
                + rawModeThreshold
                + "}";
    }
}
