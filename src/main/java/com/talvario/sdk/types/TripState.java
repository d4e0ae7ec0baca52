package com.talvario.sdk.types;

/**
 * Where a trip stands between recording and scored results. The trips table keeps the codes of
 * {@link #getCode}: 0 is COMPLETE (queries select completed drives with "state=0", and a
 * missing state is stored as 0).
 */
public enum TripState {
    RECORDING,
    WAITING_FOR_UPLOAD,
    WAITING_FOR_RESULTS,
    COMPLETE,
    ERROR;

    /**
     * Unknown codes give ERROR.
     */
    public static TripState getDriveState(int code) {
        switch (code) {
            case 0:
                return COMPLETE;
            case 1:
                return RECORDING;
            case 2:
                return WAITING_FOR_UPLOAD;
            case 3:
                return WAITING_FOR_RESULTS;
            default:
                return ERROR;
        }
    }

    /**
     * A null state gives 0 (COMPLETE).
     */
    public static int getCode(TripState state) {
        if (state == null) {
            return 0;
        }
        switch (state) {
            case RECORDING:
                return 1;
            case WAITING_FOR_UPLOAD:
                return 2;
            case WAITING_FOR_RESULTS:
                return 3;
            case ERROR:
                return 4;
            case COMPLETE:
            default:
                return 0;
        }
    }
}
